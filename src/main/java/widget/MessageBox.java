/*
 * Shows queued lines from a player's message history in a list and, with the more-prompt setting
 * on, pauses with a prompt until the player continues. New chatLog entries reach onChanged, which
 * pulls lines through showNextMessage; a key bound to MOVE_CENTER or any gesture continues past a
 * prompt. onTick trims old lines by height and age and hides the box 3.5 seconds after the last
 * line. While a prompt waits the box takes focus, and the earlier focus holder gets it back once
 * no prompt remains.
 */
package widget;

import core.Listener;
import core.ListenerList;
import core.Localiser;
import core.Position;
import platform.Font;
import platform.KeyEvent;
import platform.Options;
import game.GameCommand;
import game.GameHandler;
import game.Player;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;
import ui.list.ItemList;
import ui.list.ListItem;
import ui.list.View;

import java.util.Enumeration;
import java.util.Vector;

public class MessageBox extends BorderedPanel implements Listener {

    private static Logger log = Log.getLogger("MessageBox");

    private Player source;
    private ItemList messages;
    private long lastShownAt = 0;
    private long lastScrollAt = 0;
    private boolean waitingForUser = false;
    private UiComponent owner;

    public MessageBox(int x, int y, int width, int height) {
        super(x, y, width, height);
        setFillColor(ui.Colour.TRANSPARENT.argb);
        setBorderColor(ui.Colour.TRANSPARENT.argb);
        setInnerColor(ui.Colour.TRANSPARENT.argb);
        setPadding(1, 1);
        messages = new ItemList(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        messages.reset();
        messages.disableClick();
        addChild(messages);
        setFilled(false);
    }

    public Font getFocusOwner() {
        return Options.getFont();
    }

    public UiComponent requestFocus() {
        UiComponent component = super.requestFocus();
        // remember who had the focus so it can be given back later
        if (component != this) owner = component;
        return component;
    }

    public final void setSource(Player source) {
        if (this.source != null) this.source.chatLog.removeListener(this);
        this.source = source;
        if (this.source != null) this.source.chatLog.addListener(this);
    }

    /**
     * While a prompt waits, the list scrolls by one box height before the next batch is shown.
     */
    private void continueMessages() {
        if (waitingForUser) {
            messages.scrollBy(getHeight());
        }
        showNextMessage();
    }

    public boolean handleKey(KeyEvent event) {
        if (source != null && !source.getMessageHistory().isEmpty()) {
            if (GameCommand.getCommandsFor(event.keyCode, "GLOBAL").contains(GameCommand.MOVE_CENTER)) {
                continueMessages();
            }
        }
        return true;
    }

    public boolean handleGesture(Position pos, Position pos1, long time, boolean remoteTriggered) {
        if (source != null && !source.getMessageHistory().isEmpty()) {
            continueMessages();
            return true;
        }
        return super.handleGesture(pos, pos1, time, remoteTriggered);
    }

    private final void clearMessages() {
        // Lines already shown stay in the list but are recoloured light grey.
        Enumeration enumeration = messages.getItems();
        while (enumeration.hasMoreElements()) {
            ((ListItem) enumeration.nextElement()).setColorScheme(ui.Colour.LIGHTGREY);
        }
    }

    public final void addMessage(String message, ui.Colour color) {
        log.debug("addMessage() " + message);
        ListItem view = new ListItem(getFocusOwner(), UiComponent.canvas, message, 0, true, true, true);
        view.finish();
        messages.appendItem((View) view);
        // Both timers restart, so the five-second removal and the 3.5-second visibility windows
        // count from this message.
        lastScrollAt = lastShownAt = System.currentTimeMillis();
        show();
    }

    private final int maxHeight() {
        // A quarter of the parent's height, e.g. 80 for a parent 320 high; a parent must be set.
        return parent.getHeight() / 4;
    }

    public void applySize(int w, int h) {
        super.applySize(w, h);
        if (prefHeight == 2147483646) {
            UiComponent view = (ListItem) messages.getLastItem();
            if (view == null) return;
            if (messages.size() == 0) return;
            // The box grows to the taller of the last line and maxHeight: a 12-pixel line with
            // maxHeight 80 gives 80, a 100-pixel line gives 100.
            height = Math.max(view.getHeight(), maxHeight());
        }
    }

    protected void onTick(long time) {
        super.onTick(time);
        if (source == null) return;
        // Nothing is trimmed or timed out while a prompt waits for the player.
        if (waitingForUser) return;
        // Older messages make room; the newest stays, however tall.
        if (messages.size() > 1 && messages.getItemsHeight() > maxHeight()) {
            messages.removeFirst();
        }
        showNextMessage();
        boolean scrolled = false;
        // Five seconds after the last message or step, the oldest message goes.
        if (System.currentTimeMillis() - lastScrollAt > (long) 5 * 1000 && !waitingForUser && !messages.isEmpty()) {
            messages.removeFirst();
            scrolled = true;
            lastScrollAt = System.currentTimeMillis();
        }
        // Visible only with the message-log setting on and either a prompt waiting or lines
        // present with the last one under 3500 ms old; at 3600 ms the box hides while its lines
        // remain.
        long alive = System.currentTimeMillis() - lastShownAt;
        setVisible(GameHandler.getInstance().getSettings().isMessageLogShown()
                && ((!messages.isEmpty() && alive < 3500)
                || waitingForUser));
    }

    private final void showNextMessage() {
        if (waitingForUser) clearMessages();

        Vector history = source.getMessageHistory();
        // An empty history returns before waitingForUser is cleared, so a waiting prompt stays in
        // place.
        if (history.isEmpty()) return;
        waitingForUser = false;
        GameHandler handler = GameHandler.getInstance();
        int maxAllowedHeight = maxHeight();
        log.debug("showNextMessage() maxAllowedHeight = " + maxAllowedHeight);
        if (handler.getSettings().isMorePromptsEnabled()) {
            // Once over the height and more than 500 ms after the last line, one old line is
            // dropped before refilling.
            if (messages.getItemsHeight() > maxAllowedHeight && System.currentTimeMillis() - lastShownAt > 500) {
                messages.removeFirst();
            }
            while (messages.getItemsHeight() < maxAllowedHeight && !history.isEmpty()) {
                // Lines are taken from the end of the history vector and removed from it.
                String message = (String) history.lastElement();
                history.removeElementAt(history.size() - 1);
                addMessage(message, ui.Colour.WHITE);
            }
            // Lines still queued once the box is full turn into a prompt that waits for the
            // player.
            if (!history.isEmpty()) {
                clearMessages();
                addMessage(Localiser.get("MOREPROMPT"), ui.Colour.WHITE);
                waitingForUser = true;
                requestFocus();
            }
            if (waitingForUser && focusOwner != this) {
                log.debug("showNextMessage() more messages and no focus");
                requestFocus();
            } else if (!waitingForUser && focusOwner == this) {
                log.debug("showNextMessage() no more messages. give back focus");
                owner.requestFocus();
            }
        } else {
            // Without prompts the whole history is drained into the list at once.
            while (!history.isEmpty()) {
                String message = (String) history.lastElement();
                history.removeElementAt(history.size() - 1);
                addMessage(message, ui.Colour.WHITE);
            }
            log.debug("showNextMessage() list size = " + messages.size());
        }
        show();
    }

    public void onChanged(ListenerList list, Object reason) {
        log.debug("update() message received. waiting for user = " + waitingForUser);
        // While a prompt waits, new lines stay queued in the history and only focus is requested
        // again.
        if (waitingForUser) requestFocus();
        else showNextMessage();
    }
}
