/*
 * Binds an ActionButton to one quick slot index of the player and serves as the target of
 * inventory selection. A tap inside uses the slot's item after equipping it, or opens inventory
 * selection for an empty slot; a press held past 1000 removes the item from the player's quick
 * slots and reopens selection. When an item is picked, apply stores it at this slot's index and
 * shows it, and canApply limits the choice to usable hand-held items or containers.
 */
package game.ui;

import core.Position;

import game.GameHandler;
import game.Item;
import game.Player;

import logging.Log;
import logging.Logger;

import ui.ItemAction;

public class QuickSlot extends ActionButton implements ItemAction {
    private static Logger log7 = Log.getLogger("QuickSlot");

    private int slotIndex;

    public QuickSlot(int width, int height, int num) {
        super(width, height);
        this.slotIndex = num;
    }

    public boolean handleGesture(Position pos1, Position pos2, 
                                 long duration, boolean off) {
        release();
        if (contains(pos1) && contains(pos2)) {
            if (!off) {
                log7.debug("handlePointerReleased()");
                GameHandler game = GameHandler.getInstance();
                if (item != null) {
                    Player status = game.getPlayer();
                    status.equipItem(this.item);
                    game.onPlayerActed(status.useItem(game, item));
                    markDirty();
                } else {
                    game.showInventorySelection(this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Any press inside with off false is consumed, even a short one that changes nothing.
     */
    public boolean handleTimedEvent(Position pos, long duration, boolean off) {
        if (contains(pos) && !off) {
            if (item != null && duration > 1000) {
                GameHandler game = GameHandler.getInstance();
                Player status = game.getPlayer();
                status.getQuickSlots().removeItem(item);
                game.showInventorySelection(this);
            }
            return true;
        }
        return false;
    }

    public int apply(Item item) {
        GameHandler.getInstance().getPlayer().getQuickSlots().equipAt(item, slotIndex);
        setItem(item);
        return 0;
    }

    public boolean canApply(Item item) {
        return GameHandler.getInstance().getPlayer().canUse(item) 
            && (item.isHandHeld() || item.isContainer());
    }
}
