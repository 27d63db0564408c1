/*
 * Shows a creature's items and abilities as a two-level menu: a root list of category headers with
 * counts, and a page listing the entries of one chosen category. The mode field picks which of
 * four pages is shown, and refresh() redraws the current one. collectItems is the one filter
 * behind both levels, so a header's count is the number of entries its page lists at that moment.
 * Confirming an entry opens an ItemMenuScreen that carries this screen's owner, trader and pending
 * ItemAction, with this screen as its return target. Back and exit commands walk from a category
 * page to its root, then to the map or a set return screen.
 */
package ui;

import core.Localiser;
import game.Creature;
import game.GameCommand;
import game.GameHandler;
import game.Inventory;
import game.Item;
import game.Entity;
import game.Equipment;
import game.Player;
import logging.Log;
import logging.Logger;
import ui.list.InventoryListItem;
import ui.list.ListItem;
import ui.list.View;
import java.util.Enumeration;
import java.util.Vector;

public class InventoryScreen extends MenuUI {

    private static Logger log = Log.getLogger("InventoryUI");

    /**
     * Key of the item category last opened, which refresh() reopens while mode is 1; each key is
     * also passed to Localiser for display.
     */
    private String category = "ITEMCATEGORY_ALL";
    /**
     * Item categories offered on the inventory root, in display order; a category with no matching
     * items gets no row.
     */
    private static final String[] ITEM_CATEGORIES = {
            "ITEMCATEGORY_ALL", "ITEMCATEGORY_EQUIPPED", "ITEMCATEGORY_UNEQUIPPED", "ITEMCATEGORY_MELEE",
            "ITEMCATEGORY_MISSILE", "ITEMCATEGORY_ARMOUR", "ITEMCATEGORY_MAGIC",
            "ITEMCATEGORY_JEWELLERY", "ITEMCATEGORY_FOOD", "ITEMCATEGORY_MISC"
    };

    /**
     * Ability category last opened, which refresh() reopens while mode is 3.
     */
    private String abilityCategory = "ABILITYCATEGORY_OFFENSE";
    private static final String[] ABILITY_CATEGORIES = {"ABILITYCATEGORY_OFFENSE", "ABILITYCATEGORY_DEFENSE",
            "ABILITYCATEGORY_PASSIVE"};

    /**
     * Current page: 0 item root, 1 item category, 2 ability root, 3 ability category. Each show
     * method sets it, and refresh, goBack, handleCommand and the is... queries branch on it.
     */
    private int mode = 0;
    /**
     * Pending action handed to each ItemMenuScreen opened from here; it is cleared when this
     * screen exits to its return screen or, during trade, to the map.
     */
    private ItemAction itemAction;

    /**
     * Other party in a trade, or null when just browsing. When set, the special item is hidden,
     * type code 17 is left out of MISC, backing out of a root page goes to the map, and the
     * description shows money instead of weight.
     */
    private Creature trader = null;
    private Creature owner;
    /**
     * Screen shown on exit when set; it takes priority over every other exit branch.
     */
    private GameUI returnScreen;

    public InventoryScreen(GameHandler game, Creature owner) {
        super("", game, true);
        // Assigned before initialize(), because refresh() filters this creature's inventory.
        this.owner = owner;

        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        refresh();
    }

    /**
     * Redraws the page for the current mode, reopening the stored category on category pages, then
     * updates the description label; a mode outside 0 to 3 draws nothing but still updates the
     * label.
     */
    public void refresh() {
        if (mode == 0) {
            showInventory();
        } else if (mode == 1) {
            showItemCategory(category);
        } else if (mode == 2) {
            showAbilities();
        } else if (mode == 3) {
            showAbilityCategory(abilityCategory);
        }
        updateDescriptionLabel();
    }

    @Override
    public void show() {
        super.show();
        log.debug("show()");

        clearDescription();
        refresh();
    }

    public final void setItemAction(ItemAction itemAction) {
        this.itemAction = itemAction;
    }

    public final void setReturnScreen(GameUI returnScreen) {
        this.returnScreen = returnScreen;
    }

    public final void setTrader(Creature trader) {
        this.trader = trader;
        clearDescription();
    }

    public void showInventory() {
        mode = 0;

        // The title names the owner because the listed creature need not be the player, as
        // getDescription's owner check shows.
        setTitle(Localiser.get("TITLE_INVENTORY") + " - " + owner.describe());
        selectFirst();

        addCategoryHeaders(ITEM_CATEGORIES);
    }

    /**
     * Ability pages return to the item root; item pages stay where they are and are only redrawn,
     * which picks up items added or removed in the meantime.
     */
    public void goBack() {
        if (mode == 2 || mode == 3) {
            showInventory();
        } else {
            refresh();
        }
    }

    public void showAbilities() {
        mode = 2;

        setTitle(Localiser.get("TITLE_ABILITIES"));
        selectFirst();

        addCategoryHeaders(ABILITY_CATEGORIES);
    }

    /**
     * Rebuilds the list with one header row per category that has at least one match; the row's
     * data is the category key, which handleCommand later passes to showItemCategory or
     * showAbilityCategory. For example, three matching food items give a row titled with the
     * localised food name followed by " (3)".
     */
    private void addCategoryHeaders(String[] categories) {
        clearItems();
        for (int i = 0; i < categories.length; i++) {
            Vector vector = collectItems(categories[i]);
            // Empty categories get no row, so a root page never offers a category with nothing in
            // it.
            if (vector.isEmpty()) {
                continue;
            }
            String title = Localiser.get(categories[i]) + " (" + vector.size() + ")";
            addItem(title).setData(categories[i]);
        }
    }

    // Subcategory values are the item type codes returned by getSize()
    public void showSubcategory(int subcategory) {
        selectFirst();

        switch (subcategory) {
            case 8:
                showItemCategory("ITEMCATEGORY_AMMO");
                break;

            case 9:
                showItemCategory("ITEMCATEGORY_MELEE");
                break;

            case 10:
                showItemCategory("ITEMCATEGORY_RANGEDWEAPON");
                break;

            case 11:
                showItemCategory("ITEMCATEGORY_SHIELD");
                break;

            case 12:
                showItemCategory("ITEMCATEGORY_BOOTS");
                break;

            case 13:
                showItemCategory("ITEMCATEGORY_CLOAK");
                break;

            case 14:
                showItemCategory("ITEMCATEGORY_HELMET");
                break;

            case 15:
                showItemCategory("ITEMCATEGORY_CHEST");
                break;

            case 16:
                showItemCategory("ITEMCATEGORY_RING");
                break;

            case 19:
                showItemCategory("ITEMCATEGORY_BOOK");
                break;

            case 20:
                showItemCategory("ITEMCATEGORY_TRINKET");
                break;

            case 25:
                showItemCategory("ITEMCATEGORY_AMULET");
                break;

            // Codes with no case of their own, such as 17, 18 or 24, fall back to the full item
            // list.
            default:
                showItemCategory("ITEMCATEGORY_ALL");
        }
    }

    /**
     * Keeps the cursor row only when already on an item page, so redrawing the same list after an
     * item was used stays near the old row; arriving from a root page starts at row 0.
     */
    private void showItemCategory(String category) {
        int selected = 0;
        // mode has to be read here, before it is overwritten below.
        if (mode == 1) {
            selected = getSelectedIndex();
        }

        mode = 1;

        addCategoryEntries(category);

        this.category = category;

        // Just make sure that selection is still 'in bounds'
        if (selected > getItemCount() - 1) {
            // Clamp to the last row: with row 4 selected and only three entries left, row 2 is
            // selected; an empty list gives -1.
            selected = getItemCount() - 1;
        }
        selectIndex(selected);

        // The category part of the title is upper-cased, after the localised inventory title.
        String title = Localiser.get("TITLE_INVENTORY") + " - " + Localiser.get(category).toUpperCase();
        setTitle(title);
    }

    /**
     * Ability pages always start at the first row, unlike item pages, which try to keep the old
     * row.
     */
    private void showAbilityCategory(String category) {
        mode = 3;

        addCategoryEntries(category);

        this.abilityCategory = category;

        selectFirst();

        String title = Localiser.get("TITLE_ABILITIES") + " - " + Localiser.get(category).toUpperCase();
        setTitle(title);
    }

    /**
     * Each entry gets an empty title and the Item as its data; createItem turns rows keyed by an
     * Item into InventoryListItem views.
     */
    private final void addCategoryEntries(String category) {
        clearItems();
        Enumeration e = collectItems(category).elements();
        while (e.hasMoreElements()) {
            addItemWithData("", (Item) e.nextElement());
        }
    }

    /**
     * Returns a new Vector of the owner's items that belong to the given category; an unknown key
     * yields an empty vector. ALL, EQUIPPED and UNEQUIPPED scan the whole inventory with their own
     * tests, while the other item and ability categories collect by type code.
     */
    private final Vector collectItems(String category) {
        // player is only compared with trader: when the player is the trader, the EQUIPPED and
        // UNEQUIPPED tests fail, no later branch matches, and both come back empty, so their
        // headers are hidden.
        Player player = game.getPlayer();
        Inventory inventory = owner.getInventory();
        Equipment equipment = owner.getEquipment();
        // The special item appears only when there is no trader, and in ALL and UNEQUIPPED it then
        // skips the ranged and equipped tests.
        Item special = inventory.findSpecial();
        Vector filtered = new Vector();

        if (category.equals("ITEMCATEGORY_ALL")) {
            Enumeration en = inventory.elements();
            while (en.hasMoreElements()) {
                Item item = (Item) en.nextElement();
                // Items whose isRanged() is true are left out, except the special item when there
                // is no trader.
                if ((!item.isRanged() && item != special)
                        || (item == special && trader == null)) {
                    filtered.addElement(item);
                }
            }

        } else if (category.equals("ITEMCATEGORY_EQUIPPED") && trader != player) {
            Enumeration en = inventory.elements();
            while (en.hasMoreElements()) {
                Item item = (Item) en.nextElement();
                if (equipment.isEquipped(item) && !item.isRanged()) {
                    filtered.addElement(item);
                }
            }

        } else if (category.equals("ITEMCATEGORY_UNEQUIPPED") && trader != player) {
            Enumeration en = inventory.elements();
            while (en.hasMoreElements()) {
                Item item = (Item) en.nextElement();
                if ((!equipment.isEquipped(item) && !item.isRanged() && item != special)
                        || (item == special && trader == null)) {
                    filtered.addElement(item);
                }
            }

        } else if (category.equals("ITEMCATEGORY_MELEE")) {
            collectItemsOfType(9, filtered);

        } else if (category.equals("ITEMCATEGORY_MISSILE")) {
            // Type 10 entries are listed before type 8 entries; the order of the calls sets the
            // display order.
            collectItemsOfType(10, filtered);
            collectItemsOfType(8, filtered);

        } else if (category.equals("ITEMCATEGORY_RANGEDWEAPON")) {
            collectItemsOfType(10, filtered);

        } else if (category.equals("ITEMCATEGORY_AMMO")) {
            collectItemsOfType(8, filtered);

        } else if (category.equals("ITEMCATEGORY_ARMOUR")) {
            // Five type codes are merged; the entries appear grouped by code in this order, not in
            // inventory order.
            collectItemsOfType(15, filtered);
            collectItemsOfType(14, filtered);
            collectItemsOfType(12, filtered);
            collectItemsOfType(11, filtered);
            collectItemsOfType(13, filtered);

        } else if (category.equals("ITEMCATEGORY_CHEST")) {
            collectItemsOfType(15, filtered);

        } else if (category.equals("ITEMCATEGORY_HELMET")) {
            collectItemsOfType(14, filtered);

        } else if (category.equals("ITEMCATEGORY_BOOTS")) {
            collectItemsOfType(12, filtered);

        } else if (category.equals("ITEMCATEGORY_SHIELD")) {
            collectItemsOfType(11, filtered);

        } else if (category.equals("ITEMCATEGORY_CLOAK")) {
            collectItemsOfType(13, filtered);

        } else if (category.equals("ITEMCATEGORY_MAGIC")) {
            collectItemsOfType(18, filtered);
            collectItemsOfType(19, filtered);
            collectItemsOfType(20, filtered);

        } else if (category.equals("ITEMCATEGORY_BOOK")) {
            collectItemsOfType(19, filtered);

        } else if (category.equals("ITEMCATEGORY_TRINKET")) {
            collectItemsOfType(20, filtered);

        } else if (category.equals("ITEMCATEGORY_JEWELLERY")) {
            collectItemsOfType(16, filtered);
            collectItemsOfType(25, filtered);

        } else if (category.equals("ITEMCATEGORY_RING")) {
            collectItemsOfType(16, filtered);

        } else if (category.equals("ITEMCATEGORY_AMULET")) {
            collectItemsOfType(25, filtered);

        } else if (category.equals("ITEMCATEGORY_FOOD")) {
            collectItemsOfType(24, filtered);

        } else if (category.equals("ITEMCATEGORY_MISC")) {
            collectItemsOfType(29, filtered);

            // Type 17 entries are listed only outside trade.
            if (trader == null) {
                collectItemsOfType(17, filtered);
            }

        } else if (category.equals("ABILITYCATEGORY_OFFENSE")) {
            collectItemsOfType(22, filtered);

        } else if (category.equals("ABILITYCATEGORY_DEFENSE")) {
            collectItemsOfType(23, filtered);

        } else if (category.equals("ABILITYCATEGORY_PASSIVE")) {
            collectItemsOfType(27, filtered);
        }

        return filtered;
    }

    /**
     * Appends to items every inventory entry whose getSize() equals size, in inventory order;
     * items may already hold entries from earlier calls, and each call walks the whole inventory.
     */
    private final void collectItemsOfType(int size, Vector items) {
        Enumeration e = owner.getInventory().elements();
        while (e.hasMoreElements()) {
            Entity entity = (Item) e.nextElement();
            if (entity.getSize() == size) {
                items.addElement(entity);
            }
        }
    }

    /**
     * Both root pages count, so INVENTORY closes the screen to the map from either of them.
     */
    public final boolean isAtRoot() {
        return isAbilityRoot() || isInventoryRoot();
    }

    public final boolean isInventoryRoot() {
        return (mode == 0);
    }

    public final boolean isAbilityRoot() {
        return (mode == 2);
    }

    public final boolean isItemCategory() {
        return (mode == 1);
    }

    public final boolean isAbilityCategory() {
        return (mode == 3);
    }

    /**
     * INVENTORY steps up one level, from a category page to its root and from a root page to the
     * map. MOVE_CENTER, or MOVE_RIGHT on a surface without horizontal navigation, opens the
     * selected row; EXIT, or MOVE_LEFT likewise, steps back. Each command handled here returns 0,
     * and the rest go to MenuUI.
     */
    public int handleCommand(GameCommand command) {
        if (command == GameCommand.INVENTORY) {
            if (isAtRoot()) {
                game.showMap();
            } else if (isItemCategory()) {
                showInventory();
            } else if (isAbilityCategory()) {
                showAbilities();
            }
            return 0;

        } else if (command == GameCommand.MOVE_CENTER
                || (command == GameCommand.MOVE_RIGHT && !surface.hasHorizontalNavigation())) {
            // An empty list has no row to open.
            if (getSelectedData() == null) {
                return 0;
            }
            // On root pages the row data is the category key set by addCategoryHeaders; on
            // category pages it is the Item set by addCategoryEntries.
            if (isInventoryRoot()) {
                showItemCategory((String) getSelectedData());
            } else if (isAbilityRoot()) {
                showAbilityCategory((String) getSelectedData());
            } else {
                if (!hasNoSelection()) {
                    // The menu gets the pending action and this screen as its return target, so
                    // leaving the menu comes back here, where show() redraws the list.
                    ItemMenuScreen menu = new ItemMenuScreen(game, (Item) getSelectedData(), owner, trader);
                    menu.setItemAction(itemAction);
                    menu.setReturnScreen(this);
                    game.showScreen(menu);
                }
            }
            return 0;

        } else if (command == GameCommand.EXIT
                || (command == GameCommand.MOVE_LEFT && !surface.hasHorizontalNavigation())) {
            // The pending action is dropped so it does not carry over into a later visit.
            if (returnScreen != null) {
                itemAction = null;
                game.showScreen(returnScreen);

            } else if (trader != null && isAtRoot()) {
                // During trade, backing out of a root page ends at the map.
                itemAction = null;
                game.showMap();

            } else if (isAbilityCategory()) {
                showAbilities();

            } else if (isItemCategory()) {
                showInventory();

            } else {
                return super.handleCommand(command);
            }
            return 0;

        } else {
            return super.handleCommand(command);
        }
    }

    /**
     * Rows keyed by an Item get an InventoryListItem that is given owner and trader; header rows
     * get a plain ListItem.
     */
    protected View createItem(String title, Object key) {
        if (key instanceof Item) {
            return new InventoryListItem(surface, title, owner, trader);
        }
        return new ListItem(surface, title, false, false, false);
    }

    /**
     * During trade this is the money label; on item pages of the player's own inventory it is the
     * carried weight against the player's limit, such as the localised carrying word followed by
     * 42/100; otherwise it is empty, as on ability pages.
     */
    protected String getDescription() {
        Creature player = game.getPlayer();
        if (trader != null) {
            return getMoneyLabel();
        }
        if ((isInventoryRoot() || isItemCategory()) && owner == player) {
            return Localiser.get("CARRYING") + " " + owner.getInventory().totalWeight()
                    + "/" + player.getCarryLimit();
        }
        return "";
    }


    /**
     * Picking an item for an action starts at the inventory's root.
     */
    public final void enableSelection() {
        showInventory();
    }

    /**
     * Browsing keeps the page that was open.
     */
    public final void disableSelection() {
        refresh();
    }
}
