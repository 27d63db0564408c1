/*
 * Wraps a TextView in a bordered panel: the TextView is the only child, and the text, colour,
 * line, wrap, spacing, alignment and lock setters forward to it. filled is set so the
 * two-pixel-inset fill is drawn behind the text, and toString appends the editor's description.
 */
package widget;

import platform.Font;
import platform.Graphics;
import logging.Log;
import logging.Logger;
import ui.text.TextView;

/**
 * A padded editable TextView with a bordered background.
 */
public class TextBox extends BorderedPanel {

    private static Logger log = Log.getLogger("Textbox");

    private TextView editor;

    public TextBox(int x, int y, int width, Font font) {
        super(x, y, width, 2147483646);
        editor = new TextView(0, 0, Integer.MAX_VALUE, font);
        addChild(editor);
        filled = true;
        debugColor = 0xFFFF00FF;
    }

    public void applySize(int w, int h) {
        super.applySize(w, h);
    }

    public void finishEditing() {
        editor.finishLayout();
    }

    public final void clearText() {
        editor.clear();
    }

    public void setEnabled(boolean b) {
    }

    public void setColor(ui.Colour color) {
        editor.setColor(color);
    }

    public void setLines(int lines) {
        editor.setLines(lines);
    }

    public void setWrap(boolean wrap) {
        editor.setWrap(wrap);
    }

    public void lock() {
        editor.lock();
    }

    public void setSpacing(int spacing) {
        editor.setSpacing(spacing);
    }

    public final void setText(String t, ui.Colour color) {
        editor.setText(t, color);
    }

    public final void setAlignment(int i) {
        editor.setAlignment(i);
    }

    public void renderContent(Graphics g) {
        // A hidden box draws neither border nor fill.
        if (!isVisible()) return;
        super.renderContent(g);
    }

    public String toString() {
        return super.toString()+" "+editor.toString();
    }
}
