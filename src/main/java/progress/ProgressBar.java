/*
 * Draws a horizontal bar inside a bordered panel: after BorderedPanel draws the border and inner
 * layer, barColor covers the share of the inner width that current holds of total, fillColor
 * covers the rest, and an optional current/total label is centred on top.
 */
package progress;

import util.ColorUtil;
import core.DwellerUtils;
import platform.Font;
import platform.Graphics;
import widget.BorderedPanel;

public class ProgressBar extends BorderedPanel {

    protected int total = 1;
    protected int current = 0;
    private boolean showLabel = false;
    private int barColor = 0xFF9C0EB3;

    public ProgressBar(int x, int y, int width, int height) {
        super(x, y, width, height);
        // With the panel's own fill switched off, the bar and the remainder drawn in renderContent
        // fill the inner area instead.
        setFilled(false);
    }

    public void enableLabel() {
        showLabel = true;
    }

    public void disableLabel() {
        showLabel = false;
    }

    public void setBarColor(int c) {
        barColor = c;
        markDirty();
    }

    public void setCurrent(int c) {
        current = c;
        markDirty();
    }

    public void setTotal(int c) {
        total = c;
        markDirty();
    }

    public void renderContent(Graphics g) {
        int alpha = getEffectiveOpacity();
        if (alpha == 0) {
            return;
        }

        if (!isVisible()) {
            return;
        }
        // A zero total skips everything, so the division for the bar length never sees zero.
        if (total == 0) {
            return;
        }
        super.renderContent(g);
        // bar length: current / total of the inner width, computed in fixed point
        int totalSize = ColorUtil.toFixed(total);
        int amount = ColorUtil.toInt(ColorUtil.mul(ColorUtil.div(ColorUtil.min(totalSize, ColorUtil.toFixed(current)), totalSize), ColorUtil.toFixed(getWidth() - 4)));

        int innerOffset = 2;
        int startX = x + innerOffset;

        int yOffset = getHeight() - innerOffset * 2;
        g.fillRect(barColor, startX, y + innerOffset, amount, yOffset);
        // This is the part of the inner width the bar leaves over after the 2-pixel inset on each
        // side; e.g. width 54 and amount 20 give 54 - 2 - 2 - 20 = 30 pixels of fillColor.
        int rem = getWidth() - innerOffset - innerOffset - amount;
        if (rem > 0) {
            g.fillRect(DwellerUtils.applyAlpha(alpha, fillColor), x + innerOffset + amount, y + innerOffset, rem, yOffset);
        }

        if (showLabel) {
            String s = new StringBuffer().append(current).append("/").append(total).toString();
            int x1 = Font.DEFAULT.stringWidth(s);
            int x2 = x + (getWidth() - x1) / 2;
            g.drawString(s, -1, x2, y, Font.DEFAULT, alpha);
        }
    }
}
