/*
 * Builds the option menu for one item, its full description lines followed by the actions that fit
 * the situation, and performs the action whose row is confirmed. show() tells three situations
 * apart: a pending ItemAction offers only Select; an item the player owns offers use, quick-slot
 * and drop options, or sell options when there is a shop; and an item owned by another creature
 * offers buy options. Actions are recognised by comparing the selected row's text with the static
 * localised labels, so show() and handleCommand must build and test the same strings. Trades go
 * through buyQuantity, where the creature passed as shop pays and receives the goods and the owner
 * receives the gold.
 */
package ui;

import core.DwellerUtils;
import core.Localiser;
import game.ActionType;
import game.Creature;
import game.Entity;
import game.GameCommand;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;
import logging.Log;
import logging.Logger;

public class ItemMenuScreen extends MenuUI {

    private static Logger log = Log.getLogger("ItemMenuUI");

    /**
     * Localised labels shared by every instance and reloaded on each initialize(); handleCommand
     * identifies the chosen action by matching row text against them.
     */
    public static String menuDropOne;
    public static String menuDropAll;
    public static String menuDrop;
    public static String menuUse;
    public static String menuUseAll;
    public static String menuUseUntilFullHealth;
    public static String menuActivate;
    public static String menuRemove;
    public static String menuExamine;
    public static String menuSelect;
    public static String menuBack;
    public static String menuBuy;
    public static String menuBuyOne;
    public static String menuSell;
    public static String menuSellOne;
    public static String menuBuyAll;
    public static String menuBuyMax;
    public static String menuSellAll;
    public static String menuSellAllButOne;
    public static String menuNoMoney;
    public static String menuAddToQuickslot;
    public static String menuRemoveFromQuickslot;

    private Item item;
    private Creature owner;
    /**
     * Counterpart in a trade, or null; in buyQuantity it pays and receives the goods, whichever
     * creature it is.
     */
    private Creature shop;
    /**
     * Where every exit goes; show() falls back to the map when none was given.
     */
    private GameUI returnScreen;

    private ItemAction itemAction;

    public ItemMenuScreen(GameHandler game, Item item, Creature owner, Creature shop) {
        super(item.getDisplayName(false), game, false);
        this.item = item;
        this.owner = owner;
        this.shop = shop;

        initialize();
    }

    public final void setItemAction(ItemAction itemAction) {
        this.itemAction = itemAction;
    }

    public void setReturnScreen(GameUI returnScreen) {
        this.returnScreen = returnScreen;
    }

    @Override
    public void initialize() {
        super.initialize();

        menuDropOne = Localiser.get("MENU_DROPONE");
        menuDropAll = Localiser.get("MENU_DROPALL");
        menuDrop = Localiser.get("MENU_DROP");
        menuUse = Localiser.get("MENU_USE");
        menuUseAll = Localiser.get("MENU_USEALL");
        menuUseUntilFullHealth = Localiser.get("MENU_USEUNTILFULLHEALTH");
        menuActivate = Localiser.get("MENU_ACTIVATE");
        menuRemove = Localiser.get("MENU_REMOVE");
        menuExamine = Localiser.get("MENU_EXAMINE");
        menuSelect = Localiser.get("MENU_SELECT");
        menuBack = Localiser.get("MENU_BACK");
        menuBuy = Localiser.get("MENU_BUY");
        menuBuyOne = Localiser.get("MENU_BUYONE");
        menuSell = Localiser.get("MENU_SELL");
        menuSellOne = Localiser.get("MENU_SELLONE");
        menuBuyAll = Localiser.get("MENU_BUYALL");
        menuBuyMax = Localiser.get("MENU_BUYMAX");
        menuSellAll = Localiser.get("MENU_SELLALL");
        menuSellAllButOne = Localiser.get("MENU_SELLALLBUTONE");
        menuNoMoney = Localiser.get("MENU_NOMONEY");
        menuAddToQuickslot = Localiser.get("MENU_ADDTOQUICKSLOT");
        menuRemoveFromQuickslot = Localiser.get("MENU_REMOVEFROMQUICKSLOT");
    }

    public void dismiss() {
        super.dismiss();
    }

    public void show() {
        if (returnScreen == null) {
            returnScreen = game.getMap();
        }
        // Rows are rebuilt on every show, so returning here reflects the item's current stack and
        // state.
        clearItems();

        Player player = game.getPlayer();
        // The player's equipped item with the same type code is passed on so the description can
        // compare the two.
        Item oldItem = player.getEquipment().getItemOfType(item.getSize());
        // Each description line becomes its own row, above the action rows.
        addItems(DwellerUtils.split(EntityInfoMenu.describeFullItem(item, oldItem, player), '\n'));

        // The item's level serves as its stack quantity in this class; the unit price stays 0
        // without a shop.
        int quantity = item.getLevel();
        int price = 0;
        if (shop != null) {
            price = item.damageAgainst(shop);
        }

        // A pending action replaces all normal options; if canApply rejects the item, only the
        // description remains.
        if (itemAction != null) {
            if (itemAction.canApply(item)) {
                addItem(menuSelect);
            }

        } else if (owner == player && !item.isHeavy()) {
            // Only owned items for which isHeavy() is false reach this branch; without a shop they
            // get use, quick-slot and drop options.
            if (shop == null) {
                // Can the player use/wield/activate the item?
                if (player.canUse(item)) {
                    if (player.isItemEquipped(item)) {
                        if (item.isSolid())
                            addItem(menuRemove);
                        if (item.hasUnfinishedEffect(ActionType.USE) || item.isHandHeld())
                            addItem(menuUse);
                    } else if (!item.isKey()) {
                        addItem(menuUse);
                    }

                    if (item.isMap()) {
                        addItem(menuUseAll);
                        if (item.getEffectList().allows(ActionType.EAT))
                            addItem(menuUseUntilFullHealth);
                    }

                    if (player.getQuickSlots().isEquipped(item)) {
                        addItem(menuRemoveFromQuickslot);
                    } else if (player.getQuickSlots().hasEmptySlot()) {
                        if (item.isHandHeld()
                                || item.isContainer()) addItem(menuAddToQuickslot);
                    }

                } else {
                    // Show why it can't be used
                    addItem(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));
                }

                // Add the drop options if the item allows it
                if (item.isNotPassive()) {
                    // A stack of more than one offers dropping a single unit or the whole stack.
                    if (quantity > 1) {
                        addItem(menuDropOne);
                        addItem(menuDropAll);
                    } else {
                        addItem(menuDrop);
                    }
                }

            } else if (item.isSellable()) {
                if (quantity > 1) {
                    addItem(menuSellOne + " - " + price + " " + Localiser.get("GOLD"));
                    // Selling an equipped stack of three or more keeps one back: 3 units at price
                    // 4 offer sell all but one for 8 gold. An equipped pair is offered in full.
                    if (owner.isItemEquipped(item) && quantity > 2) {
                        addItem(menuSellAllButOne + " - " + (price * (quantity - 1)) + " " + Localiser.get("GOLD"));
                    } else {
                        addItem(menuSellAll + " - " + (price * quantity) + " " + Localiser.get("GOLD"));
                    }
                } else {
                    addItem(menuSell + " - " + price + " " + Localiser.get("GOLD"));
                }
            }

        } else if (shop != null) {
            // Buying from another owner: the shop's own gold and carrying room decide which option
            // is offered.
            int gold = shop.getGoldCount();
            if (!shop.canUse(item)) {
                // The shop can't take that item
                addItem(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));

            } else if (!shop.getInventory().canCarry(item)) {
                addItem(Localiser.format("ACTION_BUY_INVENTORYFULL", item.getTitledName(false)));

            } else if (shop.isTrader() && gold >= price) {
                // If merchant can trade, add buy option
                if (quantity > 1) {
                    addItem(menuBuyOne + " - " + price + " " + Localiser.get("GOLD"));
                    // The whole stack is offered if affordable, otherwise as many units as the
                    // gold covers: with 25 gold, price 10 and a stack of 5, the cost of 50 is too
                    // high, so buy max offers 2 units for 20.
                    if ((price * quantity) <= gold) {
                        addItem(menuBuyAll + " - " + (price * quantity) + " " + Localiser.get("GOLD"));
                    } else {
                        int q = (gold / price);
                        addItem(menuBuyMax + " (" + q + ")" + " - " + (price * q) + " " + Localiser.get("GOLD"));
                    }
                } else {
                    addItem(menuBuy + " - " + price + " " + Localiser.get("GOLD"));
                }

            } else {
                // Also shown when the shop is not a trader; confirming it opens the exchange
                // screen.
                addItem(menuNoMoney);
            }

            if (shop.isTrader()) {
                clearDescription();
            }
        }

        super.show();
    }

    protected String getDescription() {
        return getMoneyLabel();
    }

    /**
     * Price and quantity are recomputed from the item's current state, the same way show() built
     * the labels.
     */
    public int handleCommand(GameCommand command) {
        GameMap map = game.getWorld();
        Player player = game.getPlayer();
        int result = 0;
        int quantity = item.getLevel();

        int price = 0;
        if (shop != null) {
            price = item.damageAgainst(shop);
        }

        // Every way out goes to returnScreen.
        if (command == GameCommand.INVENTORY
                || (command == GameCommand.MOVE_LEFT && !surface.hasHorizontalNavigation())
                || command == GameCommand.EXIT) {
            game.showScreen(returnScreen);
            return 0;

        } else if (command == GameCommand.MOVE_CENTER
                || (command == GameCommand.MOVE_RIGHT && !surface.hasHorizontalNavigation())) {
            // Text of the selected row; fixed labels are compared whole, while priced labels are
            // matched by prefix because their gold amount varies.
            String action = getSelectedText();

            // DROPALL and DROP both drop the whole item; DROPONE passes a count of 1.
            if (action.compareTo(menuDropAll) == 0
                    || action.compareTo(menuDrop) == 0) {
                game.showMap();
                result = player.dropItem(map, item);

            } else if (action.compareTo(menuDropOne) == 0) {
                game.showMap();
                result = player.dropItem(map, item, 1);

            } else if (action.compareTo(menuUse) == 0) {
                game.showMap();
                result = player.useItem(game, item);
            } else if (action.compareTo(menuUseAll) == 0) {
                game.showMap();
                // Repeats use until the stack level reaches 0 or the item leaves the inventory;
                // result keeps the value of the last call.
                while (item.getLevel() > 0
                        && player.getInventory().contains((Entity) item)) {
                    result = player.useItem(game, item);
                }
            } else if (action.compareTo(menuUseUntilFullHealth) == 0) {
                game.showMap();
                // Works like use all, but also stops once the player's energy is full.
                while (!player.getEnergy().isFull()
                        && item.getLevel() > 0
                        && player.getInventory().contains((Entity) item)) {
                    result = player.useItem(game, item);
                }

            } else if (action.compareTo(menuAddToQuickslot) == 0) {
                game.showMap();
                if (player.hasFreeQuickSlot()) {
                    result = player.useItem(item);
                }

            } else if (action.compareTo(menuRemoveFromQuickslot) == 0) {
                game.showMap();
                player.forgetItem(item);

            } else if (action.compareTo(menuRemove) == 0) {
                game.showMap();
                result = player.unequipItem(item);

            } else if (action.compareTo(menuExamine) == 0) {
                game.showEntityInfo(item, this);

            } else if (action.compareTo(menuNoMoney) == 0) {
                game.showExchange(owner, shop);

            } else if (action.startsWith(menuSellAllButOne)) {
                // Tested before the other sell labels; it sells one unit fewer than the stack.
                buyQuantity(item, price, quantity - 1);

            } else if (action.startsWith(menuBuyAll + " - ")
                    || action.startsWith(menuSellAll + " - ")) {
                // The " - " suffix stops a label that is a prefix of another, for example a buy
                // label inside a buy all label, from matching the longer row; buy all is tested
                // before single buy.
                buyQuantity(item, price, quantity);

            } else if (action.startsWith(menuBuyMax)) {
                // Recomputes the affordable count from the shop's current gold, as show() did for
                // the label.
                int q = (shop.getGoldCount() / price);
                buyQuantity(item, price, q);

            } else if (action.startsWith(menuBuy + " - ")
                    || action.startsWith(menuBuyOne + " - ")
                    || action.startsWith(menuSell + " - ")
                    || action.startsWith(menuSellOne + " - ")) {
                buyQuantity(item, price, 1);

            } else if (action.compareTo(menuSelect) == 0) {
                // The pending action runs once and is then cleared so it cannot fire twice.
                game.showMap();
                if(itemAction != null) {
                    result = itemAction.apply(item);
                    itemAction = null;
                }
            }

        } else {
            return super.handleCommand(command);
        }

        return result;
    }

    /**
     * Moves quantity units from owner to shop at unitPrice each: shop pays, owner is paid, and the
     * units leave owner's inventory for shop's, so 2 units at 10 move 20 gold. Too little gold
     * changes nothing and returns to returnScreen, while no room in shop's inventory shows the map
     * instead.
     */
    private void buyQuantity(Item item, int unitPrice, int quantity) {

        int total = unitPrice * quantity;

        if (total > shop.getGoldCount()) {
            shop.say(Localiser.format("ACTION_BUY_NOTENOUGHMONEY", item.getTitledName(false)));

        } else if (!shop.getInventory().canCarry(item)) {
            shop.say(Localiser.format("ACTION_BUY_INVENTORYFULL", item.getTitledName(false)));
            game.showMap();
            return;

        } else {
            owner.addGold(total);
            shop.addGold(-total);

            // Unequips only when the whole stack is sold, so after a partial sale the rest stays
            // equipped.
            if (owner.isItemEquipped(item)) {
                if (item.getLevel() == quantity) {
                    owner.unequipItem(item);
                }
            }
            // Gold changes hands before the items; removeAmount splits off the sold part, and that
            // part is what shop receives.
            Item part = owner.getInventory().removeAmount(item, quantity);
            shop.getInventory().addItem(part);
        }

        game.showScreen(returnScreen);
    }


}
