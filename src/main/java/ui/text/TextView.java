/*
 * Holds all added text as one markup string and turns it into rows for layout and drawing. Each
 * setText appends a colour token and the value. finishLayout then splits the string into tokens
 * and packs them into rows no wider than the inner width, carrying the last colour token onto each
 * new row. applySize wraps again at the offered width, may shrink to the widest row, and sets the
 * height from the row count, the line limit and the padding. renderContent walks the same rows,
 * aligning each one and switching colour at colour tokens.
 */
package ui.text;

import core.DwellerUtils;
import game.ui.UiComponent;
import platform.Font;
import platform.Graphics;
import ui.Colour;

import java.util.Vector;

/**
 * Text wrapped to the component's width and drawn with a font. Texts may hold markup: {i:N}
 * draws item icon N, {m:N} monster sprite N, {c:RRGGBB} switches the colour and {c} goes back to
 * the view's own; '\n' breaks the line.
 */
public class TextView extends UiComponent {

    /** Alignments. */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int CENTER = 2;

    private final Font font;
    /**
     * Grows with every setText and print; only clear empties it.
     */
    private final StringBuffer text = new StringBuffer();
    private int color = Colour.WHITE.argb;
    private int alignment = LEFT;
    private int spacing = 0;
    private int lines = 0;
    private boolean locked = false;
    /**
     * Each element is a Vector of token strings for one row, rebuilt whenever the text or the
     * width changes.
     */
    private Vector rows = new Vector();

    public TextView(int x, int y, int width, Font font) {
        super(x, y, width, 2147483646);
        this.font = font;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        markDirty();
    }

    public void setColor(Colour colour) {
        this.color = colour.argb;
        markDirty();
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        repainter.invalidate();
    }

    /** At most this many lines are shown; 0 shows all. */
    public void setLines(int lines) {
        this.lines = lines;
        repainter.invalidate();
    }

    /** Has no effect: rows always break at spaces to fit the width. */
    public void setWrap(boolean wrap) {
    }

    /** Keeps the room of all its lines, however short the text. */
    public void lock() {
        locked = true;
        repainter.invalidate();
    }

    /** Adds the text in the given colour. */
    public void setText(String value, Colour colour) {
        if (value == null) {
            return;
        }
        // The colour is written in hex without alpha, so opaque white becomes {c:ffffff}; drawing
        // forces alpha back to 0xFF.
        text.append("{c:").append(Integer.toHexString(colour.argb & 0xFFFFFF)).append('}').append(value);
        finishLayout();
    }

    /** Adds the text in the view's colour. */
    public void print(String value) {
        setText(value, new Colour(color));
    }

    public void clear() {
        text.setLength(0);
        finishLayout();
    }

    /** Wraps the text again at the current width. */
    public void finishLayout() {
        // A width of 0 or less wraps without limit; padding is taken off both sides.
        rows = wrap(text.toString(), width > 0 ? width - getPaddingX() - getPaddingX() : Integer.MAX_VALUE);
        repainter.invalidate();
        markDirty();
    }

    public void applySize(int w, int h) {
        super.applySize(w, h);
        // Either stretch preference takes the offered width before wrapping.
        if (prefWidth == 2147483646 || prefWidth == Integer.MAX_VALUE) {
            width = w;
        }
        rows = wrap(text.toString(), width - getPaddingX() - getPaddingX());
        if (prefWidth == 2147483646) {
            // Shrinks to its widest row.
            int widest = 0;
            for (int i = 0; i < rows.size(); i++) {
                widest = Math.max(widest, rowWidth((Vector) rows.elementAt(i)));
            }
            // With a widest row of 90, padding 4 and 120 offered, the width becomes min(120, 98) =
            // 98.
            width = Math.min(w, widest + getPaddingX() + getPaddingX());
        }
        int count = rows.size();
        if (lines > 0) {
            count = locked ? lines : Math.min(count, lines);
        }
        height = count * lineHeight() + getPaddingY() + getPaddingY();
    }

    private int lineHeight() {
        // Rows are tall enough for text or an icon, whichever is taller, plus the spacing.
        return Math.max(font.getHeight(), canvas.getIconHeight()) + spacing;
    }

    /** The width of one markup token, or of plain text. */
    private int widthOf(String token) {
        if (token.startsWith("{i:")) {
            return canvas.getIconWidth();
        } else if (token.startsWith("{m:")) {
            return canvas.getEntityWidth();
        } else if (token.startsWith("{c")) {
            // Colour tokens take up no width.
            return 0;
        }
        return font.stringWidth(token);
    }

    /**
     * Splits the text into tokens: markup, words with their trailing space, and line breaks.
     */
    private static Vector tokens(String s) {
        Vector out = new Vector();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end;
            // Markup runs up to and including the first '}' after it.
            if (c == '{' && s.indexOf('}', i) > i) {
                end = s.indexOf('}', i) + 1;
            } else if (c == '\n') {
                end = i + 1;
            } else {
                end = i;
                // A word stops before a space, a line break or '{' and then takes its trailing
                // spaces, so "go  on" becomes "go  " and "on".
                while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n' && s.charAt(end) != '{') {
                    end++;
                }
                while (end < s.length() && s.charAt(end) == ' ') {
                    end++;
                }
            }
            out.addElement(s.substring(i, end));
            i = end;
        }
        return out;
    }

    /** Rows of tokens that each fit the width; a colour carries on to the next row. */
    private Vector wrap(String s, int maxWidth) {
        Vector result = new Vector();
        Vector row = new Vector();
        int used = 0;
        String colour = null;
        Vector all = tokens(s);
        for (int i = 0; i < all.size(); i++) {
            String token = (String) all.elementAt(i);
            // A line break always ends the row, even an empty one.
            if (token.equals("\n")) {
                result.addElement(row);
                row = new Vector();
                used = 0;
                if (colour != null) {
                    row.addElement(colour);
                }
                continue;
            }
            int w = widthOf(token);
            // A break happens only when something is already on the row, so a token wider than
            // maxWidth still gets a row of its own.
            if (used > 0 && used + w > maxWidth) {
                result.addElement(row);
                row = new Vector();
                used = 0;
                // The new row begins with the colour that was in effect where the text broke.
                if (colour != null) {
                    row.addElement(colour);
                }
            }
            if (token.startsWith("{c")) {
                colour = token;
            }
            row.addElement(token);
            used += w;
        }
        // Because setText always adds a colour token, text ending in a line break leaves a last
        // row holding only that token, which is kept.
        if (row.size() > 0) {
            result.addElement(row);
        }
        return result;
    }

    private int rowWidth(Vector row) {
        int w = 0;
        for (int i = 0; i < row.size(); i++) {
            w += widthOf((String) row.elementAt(i));
        }
        return w;
    }

    public void renderContent(Graphics g) {
        int opacity = getEffectiveOpacity();
        // A fully transparent view draws nothing.
        if (opacity == 0) {
            return;
        }
        int inner = width - getPaddingX() - getPaddingX();
        int lineHeight = lineHeight();
        // At most lines rows are drawn, even when a locked view reserves more room.
        int shown = lines > 0 ? Math.min(lines, rows.size()) : rows.size();
        int current = color;
        for (int r = 0; r < shown; r++) {
            Vector row = (Vector) rows.elementAt(r);
            int rx = x + getPaddingX();
            if (alignment == CENTER) {
                // Centring splits the slack: an inner width of 100 and a row of 60 start the row
                // 20 in.
                rx += (inner - rowWidth(row)) / 2;
            } else if (alignment == RIGHT) {
                rx += inner - rowWidth(row);
            }
            int ry = y + getPaddingY() + r * lineHeight;
            for (int i = 0; i < row.size(); i++) {
                String token = (String) row.elementAt(i);
                if (token.equals("{c}")) {
                    current = color;
                } else if (token.startsWith("{c:")) {
                    // Colour tokens are forced opaque, and {c} returns to the view's own colour.
                    current = 0xFF000000 | DwellerUtils.parseHex(token.substring(3, token.length() - 1));
                } else if (token.startsWith("{i:")) {
                    // Icons and sprites are tinted with the effective colour, not the current text
                    // colour.
                    g.drawImageScaled((short) Integer.parseInt(token.substring(3, token.length() - 1)), rx, ry, getEffectiveColor(), opacity);
                } else if (token.startsWith("{m:")) {
                    g.drawSprite(Integer.parseInt(token.substring(3, token.length() - 1)), rx, ry, getEffectiveColor(), opacity);
                } else {
                    g.drawString(token, current, rx, ry, font, opacity);
                }
                // Advancing with the same widthOf used in wrap keeps drawing in step with the
                // measured rows.
                rx += widthOf(token);
            }
        }
    }

    public String toString() {
        return text.toString();
    }
}
