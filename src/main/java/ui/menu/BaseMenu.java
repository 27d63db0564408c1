package ui.menu;

import core.Localiser;
import game.GameCommand;
import game.GameHandler;
import game.ui.UiComponent;
import platform.KeyEvent;
import ui.GameUI;
import ui.list.ListItem;
import ui.list.View;
import widget.ModalListBox;

import java.util.Enumeration;

/**
 * A modal list of choices. A row may carry a GameCommand: choosing it closes the menu and hands
 * the command to the current screen. A row without one only closes the menu.
 */
public class BaseMenu extends ModalListBox {

    public BaseMenu() {
    }

    /** A row that only shows its text. */
    public void addItem(String text) {
        // The data is the text itself, and choose() treats String data as no choice, so selecting
        // this row does nothing.
        ListItem row = new ListItem(UiComponent.canvas, text, true, false, true);
        row.setData(text);
        list.appendItem(row);
    }

    public void addItemWithAction(String text, GameCommand command) {
        addChoice(text, command);
    }

    /** A row that runs onChoice(data) when chosen. */
    protected final void addChoice(String text, Object data) {
        // data must not be a String, or choosing the row does nothing. With null data, choosing
        // only closes the menu.
        ListItem row = new ListItem(UiComponent.canvas, text, true, false, false);
        row.setData(data);
        list.appendItem(row);
    }

    public boolean handleKey(KeyEvent event) {
        // Tries each GLOBAL command bound to the key until one is handled.
        for (Enumeration e = GameCommand.getCommandsFor(event.keyCode, "GLOBAL").elements(); e.hasMoreElements();) {
            if (handleCommand((GameCommand) e.nextElement())) {
                return true;
            }
        }
        // Always true, so no key reaches other handlers while the menu is open.
        return true;
    }

    /** MOVE_CENTER, from a key or a tap on a row, chooses the selected row; EXIT or MENU closes. */
    public boolean handleCommand(GameCommand command) {
        if (command == GameCommand.MOVE_CENTER) {
            choose();
        } else if (command == GameCommand.EXIT || command == GameCommand.MENU) {
            close();
        } else {
            return false;
        }
        return true;
    }

    /** Closes the menu and runs the command of the selected row. */
    private void choose() {
        // Null when the list is empty or nothing is selected; the menu then stays open.
        View row = list.getSelectedItem();
        if (row == null) {
            return;
        }
        Object data = row.getData();
        if (data instanceof String) {
            // a plain text row is not a choice
            return;
        }
        // The menu closes before the choice runs. null data, as on Back rows, does nothing more in
        // onChoice.
        close();
        onChoice(data);
    }

    /**
     * Runs the choice a row carries; here a GameCommand for the current screen.
     */
    protected void onChoice(Object data) {
        if (data instanceof GameCommand) {
            GameUI screen = GameHandler.getInstance().getCurrentScreen();
            screen.dispatchCommand((GameCommand) data);
        }
    }

    /**
     * The main menu: from the title screen (or over the map when fromTitle is false) a new game,
     * continue, settings, about, donate, send log and quit; the debug menu in debug mode.
     */
    public static BaseMenu createMainMenu(GameHandler game, boolean fromTitle) {
        BaseMenu menu = new BaseMenu();
        if (game.isGameActive()) {
            // From the title screen, Continue sends EXIT. Over the map it has no command, so it
            // only closes the menu.
            menu.addItemWithAction(Localiser.get("MENU_CONTINUE"), fromTitle ? GameCommand.EXIT : null);
        }
        menu.addItemWithAction(Localiser.get("MENU_NEWGAME"), GameCommand.RESERVED_12);
        menu.addItemWithAction(Localiser.get("MENU_SETTINGS"), GameCommand.RESERVED_2);
        menu.addItemWithAction(Localiser.get("MENU_ABOUT"), GameCommand.RESERVED_9);
        if (fromTitle) {
            menu.addItemWithAction(Localiser.get("MENU_DONATE"), GameCommand.RESERVED_8);
        }
        menu.addItemWithAction(Localiser.get("MENU_SENDLOG"), GameCommand.RESERVED_7);
        if (game.getPlatform().isDebugMode()) {
            menu.addItemWithAction(Localiser.get("MENU_DEBUG"), GameCommand.RESERVED_10);
        }
        menu.addItemWithAction(Localiser.get("MENU_QUIT"), GameCommand.RESERVED_3);
        return menu;
    }

    /**
     * The screens that can be opened from the map.
     */
    public static BaseMenu createListMenu(GameHandler game) {
        BaseMenu menu = new BaseMenu();
        menu.addItemWithAction(Localiser.get("MENU_INVENTORY"), GameCommand.INVENTORY);
        menu.addItemWithAction(Localiser.get("MENU_EQUIPMENT"), GameCommand.EQUIPMENT);
        menu.addItemWithAction(Localiser.get("MENU_QUESTS"), GameCommand.QUESTS);
        menu.addItemWithAction(Localiser.get("CMD_CHARACTER"), GameCommand.CHARACTER);
        // No command: Back only closes the menu.
        menu.addItemWithAction(Localiser.get("MENU_BACK"), null);
        return menu;
    }

    /**
     * Offers to send the saved game, or the log when no game runs, to the report server.
     */
    public static BaseMenu createSendGameMenu(GameHandler game) {
        BaseMenu menu = new BaseMenu();
        // Only the label depends on whether a game is active; the command is the same either way.
        menu.addItemWithAction(Localiser.get(game.isGameActive() ? "MENU_SENDSAVE" : "MENU_SENDLOG"), GameCommand.RESERVED_4);
        menu.addItemWithAction(Localiser.get("MENU_BACK"), null);
        return menu;
    }
}
