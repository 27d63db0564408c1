/*
 * Base panel that draws up to three layers in order: a one-pixel border with open corners, an
 * inner rectangle inset by one pixel, and, when filled is set, a fill rectangle inset by two. Each
 * colour first goes through applyAlpha with the effective opacity, and a layer whose result is 0
 * is skipped. Subclasses draw over these layers after calling renderContent.
 */
package widget;

import core.DwellerUtils;
import platform.Graphics;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;

public class BorderedPanel extends UiComponent {

    private static Logger log = Log.getLogger("Box");

    protected int fillColor = 0xFF333333;
    protected int borderColor = 0xFF666666;
    protected int innerColor = 0xFF222222;
    protected boolean filled = true;

    public BorderedPanel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void setColors(int fill, int border, int inner) {
        fillColor = fill;
        borderColor = border;
        innerColor = inner;
    }

    public final void setFillColor(int color) {
        this.fillColor = color;
    }

    public final void setBorderColor(int color) {
        this.borderColor = color;
    }

    public final void setInnerColor(int color) {
        this.innerColor = color;
    }

    public void renderContent(Graphics g) {

        int alpha = getEffectiveOpacity();
        if (alpha == 0) return;

        int h = getHeight();
        int w = getWidth();
        int border = DwellerUtils.applyAlpha(alpha, borderColor);
        int inner = DwellerUtils.applyAlpha(alpha, innerColor);
        int fill = DwellerUtils.applyAlpha(alpha, fillColor);

        if (border != 0) {
            // four lines, leaving the corners open
            g.drawLine(border, x + 1, y, x + w - 2, y);
            g.drawLine(border, x, y + 1, x, y + 1 + h - 3);
            g.drawLine(border, x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(border, x + w - 1, y + 1, x + w - 1, y + 1 + h - 3);
        }
        if (inner != 0) {
            g.fillRect(inner, x + 1, y + 1, w - 2, h - 2);
        }
        if (filled && (fill != 0)) {
            // Example: w 10 and h 6 give an 8x4 inner rectangle at (x+1, y+1) and a 6x2 fill at
            // (x+2, y+2).
            g.fillRect(fill, x + 2, y + 2, w - 4, h - 4);
        }
    }

    public void setFilled(boolean v) {
        filled = v;
    }
}
