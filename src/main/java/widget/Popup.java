/*
 * A modal message box that closes on any key or gesture and swallows hover, timed and dispatched
 * events, so nothing beneath it reacts while it is open. Lines are added as list items through
 * addPopupMessage.
 */
package widget;

import core.Direction;
import core.Position;
import platform.KeyEvent;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;
import ui.list.ListItem;
import ui.list.View;

public class Popup extends ModalListBox {

    private static Logger log9 = Log.getLogger("Popup");

    public Popup() {}

    public final void addPopupMessage(String message) {
        list.appendItem((View) new ListItem(UiComponent.canvas, message, true, true, false));
    }

    public boolean handleKey(KeyEvent event) {
        // close does nothing if the popup is marked closed or has no parent, but the key is still
        // consumed.
        close();
        return true;
    }

    public boolean handleHover(Position p) {
        return true;
    }

    public boolean handleGesture(Position p1, Position p2, long time, boolean remoteTriggered) {
        close();
        return true;
    }

    public boolean handleTimedEvent(Position p, long time, boolean flag) {
        return true;
    }

    // swallows every event while the popup is shown
    public boolean dispatchEvent(Direction direction, Position p1, Position p2, int i, int j) {
        return true;
    }
}
