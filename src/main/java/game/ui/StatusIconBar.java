/*
 * Draws a row of status icons for the Player it observes and resizes itself whenever that player
 * reports a change. setStatus moves the listener from the previous player to the new one and needs
 * a non-null player; rendering and change handling both read the player, so setStatus must come
 * before either. Icons and width are decided by the same five checks in the same order.
 */
package game.ui;

import core.Listener;
import core.ListenerList;

import platform.Graphics;

import game.Player;

public class StatusIconBar extends UiComponent implements Listener {
    private Player status;

    public StatusIconBar() {
    }

    public void setStatus(Player player) {
        // Detaching from the old player keeps changes of a replaced player from resizing this bar.
        if (this.status != null) {
            this.status.removeListener(this);
        }
        this.status = player;
        player.addListener(this);
    }

    public void renderContent(Graphics g) {
        int opacity = getEffectiveOpacity();
        int color = getEffectiveColor();
        int ix = x;
        int iy = y;
        // Each drawn icon moves the next one right by this blended spacing, e.g. with only
        // poisoned and slowed active they sit at x and x + spacing.
        final int ip = blendColor(canvas.iconSpacing());
        // status icons are drawn left to right, one per active state
        if (status.isHastedFlag()) {
            g.drawStatusIcon(1,
                             ix, iy,
                             opacity, color);
            ix += ip;
        }
        if (status.isPoisonedFlag()) {
            g.drawStatusIcon(0,
                             ix, iy,
                             opacity, color);
            ix += ip;
        }
        if (status.isAlerted()) {
            g.drawStatusIcon(3,
                             ix, iy,
                             opacity, color);
            ix += ip;
        }
        // This icon shows when effect 9 is absent.
        if (!status.hasStatus(9)) {
            g.drawStatusIcon(2,
                             ix, iy,
                             opacity, color);
            ix += ip;
        }
        if (status.isSlowed()) {
            g.drawStatusIcon(4,
                             ix, iy,
                             opacity, color);
            ix += ip;
        }
    }

    /**
     * Width is one spacing per state that renderContent draws an icon for.
     */
    public void onChanged(ListenerList src, Object key) {
        int w = 0;
        int ip = canvas.iconSpacing();
        if (status.isHastedFlag()) {
            w += ip;
        }
        if (status.isPoisonedFlag()) {
            w += ip;
        }
        if (status.isAlerted()) {
            w += ip;
        }            
        if (!status.hasStatus(9)) {
            w += ip;
        }
        if (status.isSlowed()) {
            w += ip;
        }
        // Three active states give a width of three spacings; height comes from the canvas bar
        // height.
        this.setSize(w, blendColor(canvas.barHeight()));
    }
}
