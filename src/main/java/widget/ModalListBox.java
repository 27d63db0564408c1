/*
 * A box drawn over the current screen that holds an ItemList: it is sized from the layout font and
 * the screen, centred and brought to the front when added, passes focus to its list, and can dim
 * the screen behind it. Closing goes through the current screen's hideModal.
 */
package widget;

import platform.Graphics;
import platform.Options;
import game.GameHandler;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;
import ui.list.ItemList;

/**
 * A screen element displayed on top of the current screen.
 */
public class ModalListBox extends BorderedPanel {

    private static Logger log8 = Log.getLogger("ModalListBox");

    protected ItemList list;
    private boolean closed = false;

    public ModalListBox() {
        super(0, 0, maxWidth(), maxHeight());
        list = new ItemList(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        setPadding(5, 5);
        addChild(list);
        debugColor = 0xFFFF0000;
    }

    public void markClosed() {
        this.closed = true;
    }

    public void close() {
        log8.debug("close()");
        // Once markClosed has run, close does nothing.
        if (closed) return;
        if (parent != null) {
            // The current screen takes this box down, and only when the box has a parent.
            GameHandler.getInstance().getCurrentScreen().hideModal();
        }
    }

    // always stays fully opaque
    public void setOpacity(int a) {
        super.setOpacity(255);
    }

    public void applySize(int w, int h) {
        super.applySize(w, h);
        // A short list shrinks the box to the list plus padding above and below: 60 pixels of
        // items with padding 5 give 70.
        if (list.getItemsHeight() < maxHeight()) {
            setHeight(list.getItemsHeight() + getPaddingY() + getPaddingY());
        }
    }

    protected void layout() {
        super.layout();
        center();
    }

    public UiComponent requestFocus() {
        log8.debug("focus()");
        // Focus is passed on to the list, and the list's result is returned.
        return list.requestFocus();
    }

    protected static int maxWidth() {
        int width = (Options.getLayoutFont().stringWidth("M") * 20);
        // 20 widths of "M", or the screen width minus 4 in compact mode or on a narrower screen;
        // e.g. an "M" 6 wide gives 120, but a 100-wide screen gives 96.
        if (Options.isCompact() || repainter.getWidth() < width) return repainter.getWidth() - 4;
        else return width;
    }

    protected static int maxHeight() {
        int height = (Options.getLayoutFont().getHeight() * 25);
        if (Options.isCompact() || repainter.getHeight() < height) return repainter.getHeight() - 4;
        else return height;
    }

    public void onAdded() {
        super.onAdded();
        log8.debug("addedToParent()");
        bringToFront();
        center();

        list.requestFocus();
        if (!list.isVisible()) list.show();
    }

    public void renderContent(Graphics g) {
        if (!isVisible()) return;
        if (canvas.isDimmed()) {
            // darken the whole screen behind the box, before the box is drawn
            g.setClip(0, 0, repainter.getWidth(), repainter.getHeight());
            g.fillRect(0x99000000, 0, 0, repainter.getWidth(), repainter.getHeight());
        }
        super.renderContent(g);
    }
}
