/*
 * An experience bar: each tick copies the player's XP within the current level into current and
 * the XP needed for that level into total, and rendering adds nine divider lines over the
 * ProgressBar drawing.
 */
package progress;

import core.DwellerUtils;
import platform.Font;
import platform.Graphics;
import game.Player;

public class SegmentedBar extends ProgressBar {

    private Player player;

    public SegmentedBar(int x, int y, int width, boolean withLabel) {
        super(x, y, width, withLabel ? Font.DEFAULT.getHeight() : 6);
        if (withLabel) enableLabel();
        else disableLabel();
    }

    public void setPlayer(Player pl) {
        player = pl;
    }

    protected void onTick(long time) {
        if (player == null) return;
        int curr = player.xpAboveCurrentLevel();
        int next = player.xpNeededForCurrentLevel();
        // The setters run only on a change, so markDirty is not called every tick.
        if (curr != current) setCurrent(curr);
        if (next != total) setTotal(next);
    }

    public void renderContent(Graphics g) {
        int alpha = getEffectiveOpacity();
        // As in ProgressBar, a hidden bar or a total of 0 draws nothing, dividers included.
        if (alpha == 0 || !isVisible() || total == 0) return;
        super.renderContent(g);
        // Integer division leaves any remainder to the last segment: width 105 gives dividers at
        // x+10 to x+90 and a 15-pixel last segment.
        int segmentWidth = getWidth() / 10;
        int lineHeight = getHeight() - 2;
        for (int i1 = 1; i1 < 10; i1++) {
            int x0 = x + i1 * segmentWidth;
            g.drawLine(DwellerUtils.applyAlpha(alpha, borderColor), x0, y + 1, x0, y + 1 + lineHeight);
        }
    }
}
