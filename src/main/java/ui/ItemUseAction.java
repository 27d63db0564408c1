/*
 * Applies one fixed item to another item the player chooses, keeping the target's quick-slot and
 * equipped state around the change. apply() takes the target out of the quick slots and off the
 * equipment, splits a single unit off a stack so only that unit is affected, and calls
 * applyItemToCreature. Afterwards it calls useItem on that unit if the target was equipped, and
 * useItems with the saved slot index if it sat in a quick slot. canApply accepts every target.
 */
package ui;

import game.GameHandler;
import game.Item;
import game.Player;

public class ItemUseAction implements ItemAction {
    private Item item;

    public ItemUseAction(Item item) {
        this.item = item;
    }

    public int apply(Item target) {
        GameHandler game = GameHandler.getInstance();
        Player player = game.getPlayer();
        boolean wasInInventory = player.isInQuickSlots(target);
        int index = player.getQuickSlots().removeItem(target);
        boolean wasEquipped = player.isItemEquipped(target);
        if(wasEquipped)
            player.unequipItem(target);

        Item temp;
        if(target.getLevel() > 1 && !target.isContainer()) {
            temp = player.getInventory().splitStack(target, 1);
        } else {
            temp = target;
        }
        int result = player.applyItemToCreature(game, this.item, temp);
        if(wasEquipped) {
            player.useItem(game, temp);
        }
        if(wasInInventory)
            player.useItems(target, index);
        return result;
    }

    public boolean canApply(Item target) {
        return true;
    }
}
