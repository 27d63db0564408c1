/*
 * Builds a menu for one item, headed by its name, with rows to equip it, examine it or go back;
 * onChoice then acts on the data of the chosen row.
 */
package ui.menu;

import core.Localiser;
import game.GameHandler;
import game.Item;

/**
 * Offered after picking up an item that fits an empty equipment slot: equip it or look at it.
 */
public class ItemMenu extends BaseMenu {

    /**
     * Rows are told apart by reference with ==, so the data passed to onChoice must be these same
     * objects.
     */
    private static final Integer EQUIP = new Integer(0);
    private static final Integer EXAMINE = new Integer(1);

    private final Item item;

    private ItemMenu(Item item) {
        this.item = item;
    }

    public static BaseMenu create(Item item) {
        ItemMenu menu = new ItemMenu(item);
        menu.addItem(item.getTitledName(false));
        menu.addChoice(Localiser.get("MENU_EQUIP"), EQUIP);
        menu.addChoice(Localiser.get("MENU_EXAMINE"), EXAMINE);
        menu.addChoice(Localiser.get("MENU_BACK"), null);
        return menu;
    }

    protected void onChoice(Object data) {
        GameHandler game = GameHandler.getInstance();
        if (data == EQUIP) {
            // The player equips the item, and what equipItem returns is passed on to
            // onPlayerActed.
            game.onPlayerActed(game.getPlayer().equipItem(item));
        } else if (data == EXAMINE) {
            game.showEntityInfo(item, game.getCurrentScreen());
        }
    }
}
