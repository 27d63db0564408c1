package ui;

import core.Position;
import platform.Font;
import game.GameCommand;
import game.GameHandler;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;
import ui.layout.BoxLayout;
import ui.list.ItemList;
import ui.list.ListItem;
import ui.list.View;
import widget.TextBox;

/** Menu that displays a list of options, and the selected item. */
public class MenuUI extends GameUI {

    /**
     * Menu screen with a title at the top, a list of items and an optional description box.
     */
    private static Logger log = Log.getLogger("MenuUI");

    /** The label at the top of the menu */
    private TextBox titleLabel;
    /** the menu itself */
    private ItemList menuList;
    /** the display menu list help */
    private TextBox descriptionLabel;

    private BoxLayout rootPanel = new BoxLayout(1);

    public MenuUI(String label, GameHandler game, boolean showHelp) {
        super(game);

        // All three widgets go into rootPanel in order, so the title appears above the list and
        // the description below it.
        this.addChild(rootPanel);

        titleLabel = new TextBox(0, 0, Integer.MAX_VALUE, Font.TITLE);
        titleLabel.setPadding(4, 8);
        titleLabel.lock();
        titleLabel.setColors(Colour.LIGHTGREY.argb, Colour.WHITE.argb,
                Colour.LIGHTGREY.argb);
        // The title keeps room for two lines.
        titleLabel.setLines(2);
        titleLabel.setText(label, Colour.DARKGREY);
        rootPanel.addLast(titleLabel);

        menuList = createMenuList(0, 0, Integer.MAX_VALUE,
                Integer.MAX_VALUE);

        // The list starts with a scroll offset of 1, not 0.
        menuList.setItemSpacing(1);

        rootPanel.addLast(menuList);

        descriptionLabel = new TextBox(0, 0, Integer.MAX_VALUE, Font.BODY);
        descriptionLabel.setPadding(4, 4);
        descriptionLabel.setVisible(showHelp);
        rootPanel.addLast(descriptionLabel);
        setBackground(0xFF333333);
    }

    protected final void updateDescriptionLabel() {
        // The text is replaced only while the label is visible, so a menu built with showHelp
        // false never fetches a description.
        if (descriptionLabel.isVisible()) {
            descriptionLabel.clearText();
            descriptionLabel.setText(getDescription(), Colour.WHITE);
        }
    }

    public void clearDescription() {
        // This makes the label visible; it does not clear its text.
        descriptionLabel.show();
    }

    public void refresh() {
        updateDescriptionLabel();
        super.refresh();
    }

    public void applySize(int minw, int minh) {
        super.applySize(minw, minh);
    }

    protected ItemList createMenuList(int x, int y, int width, int height) {
        return new ItemList(x, y, width, height);
    }

    /**
     * Give the focus to the menu list
     */
    public UiComponent requestFocus() {
        return menuList.requestFocus();
    }

    public void onShow() {
        // Selecting the first item in an empty list is skipped; focus still moves to the list.
        if (!menuList.isEmpty()) {
            selectFirst();
        }
        menuList.requestFocus();
        super.onShow();
    }

    protected void layout() {
        super.layout();
    }

    protected final void setTitle(final String label) {
        titleLabel.clearText();
        titleLabel.setText(label, Colour.DARKGREY);
    }

    /**
     * Build a text view to display an item in the menu
     */
    protected View createItem(String item, Object data) {
        return new ListItem(surface, item, false, false, false);
    }

    public View addItemFirst(String element) {
        return addItemFirstWithData(element, null);
    }

    public View addItemFirstWithData(String element, Object data) {
        View choice = createItem(element, data);
        // Data is set after createItem, so a subclass view gets it either way.
        choice.setData(data);
        menuList.prependItem(choice);
        markDirty();
        return choice;
    }

    public View addItem(String element) {
        return addItemWithData(element, null);
    }

    public View addItemWithData(String element, Object data) {
        View choice = createItem(element, data);
        choice.setData(data);
        menuList.appendItem(choice);
        markDirty();
        return choice;
    }

    public void addItems(String[] items) {
        for (int i = 0; i < items.length; i++) {
            addItem(items[i]);
        }
    }

    /**
     * Get the text of the item which is currently selected, or null if there
     * is no selection
     */
    public String getSelectedText() {
        // Null when nothing is selected; callers that use the text must check for null.
        if (!!menuList.hasSelection()) {
            return menuList.getSelectedItem().getLabel();
        }
        return null;
    }

    /**
     * Get the data of the item which is currently selected
     */
    public Object getSelectedData() {
        View v = menuList.getSelectedItem();
        if (v != null) {
            return v.getData();
        }
        return null;
    }

    /**
     * Get the index of the selected item
     */
    public int getSelectedIndex() {
        return menuList.getSelectedIndex();
    }

    public void clearItems() {
        menuList.clear();
        markDirty();
    }

    public void selectFirst() {
        menuList.reset();
        markDirty();
    }

    public void scrollToEnd() {
        menuList.selectIndex(menuList.size() - 1);
    }

    public void selectIndex(int i) {
        menuList.selectIndex(i);
        markDirty();
    }

    /**
     * a tap on the title label exits the menu
     */
    public boolean handleGesture(Position start, Position end, long duration,
            boolean dragging) {

        // The title counts only while attached, since showMenuList removes it.
        if (titleLabel.hasParent()
                && titleLabel.contains(start) && !dragging) {
            dispatchCommand(GameCommand.EXIT);
            return true;
        }
        return super.handleGesture(start, end, duration, dragging);
    }

    public int handleCommand(GameCommand command) {
        log.debug("handleCommand() " + command);
        // Without touch, left means back and right means select, when the list has rows.
        // GainLevelMenu is not closed by these commands, which go to the superclass instead.
        if (command == GameCommand.EXIT || command == GameCommand.MENU
                || (command == GameCommand.MOVE_LEFT && !surface.isTouch())) {
            if (!(this instanceof GainLevelMenu)) {
                if (game.isGameActive()) {
                    game.showMap();
                } else {
                    game.showGameMenu();
                }
                return 0;
            }
        } else if (command == GameCommand.MOVE_CENTER || (command ==
                GameCommand.MOVE_RIGHT && !surface.isTouch() && !menuList
                .isEmpty())) {
            return onSelect();
        }
        return super.handleCommand(command);
    }

    protected int onSelect() {
        Object data = getSelectedData();
        // Items whose data is a GameCommand run it as if it had been entered; other data does
        // nothing.
        if (data != null && data instanceof GameCommand) {
            return handleCommand((GameCommand) data);
        } else {
            return 0;
        }
    }

    /**
     * The number of items in the menu list
     */
    public final int getItemCount() {
        return menuList.size();
    }

    public final boolean hasNoSelection() {
        return !menuList.hasSelection();
    }

    /**
     * Sets the spacing between the items of the list
     */
    public final void setItemSpacing(final int spacing) {
        menuList.setItemSpacing(spacing);
    }

    /**
     * Removes the title so only the list is shown.
     */
    public void showMenuList() {
        rootPanel.removeChild(titleLabel);
    }

    public String toString() {
        return getName();
    }

    public String getName() {
        return "MENUUI";
    }

    public String getScreenName() {
        return "MENU";
    }

    public String getMenuGroup() {
        return "GLOBAL";
    }
}
