/*
 * Shows one QuickSlot per slot of an Equipment source as a scrollable strip, keeping the slots in
 * step with the source and moving a keyboard highlight across them. setSource must come before any
 * key, selection or change handling: it builds the slots, fills them and subscribes to the source,
 * while the constructor already listens to Player's shared usedItems and equippedItems lists.
 * Every change refills the slots, selection wraps at both ends and scrolls to the selected slot,
 * and setScroll keeps the offset between zero and the overflow past the parent. A locked bar never
 * hides through hide and ignores SHOW_QUICKSLOTS as a close key.
 */
package game.ui;

import core.Direction;
import core.Listener;
import core.ListenerList;
import core.Position;

import platform.Canvas;
import platform.Graphics;
import platform.KeyEvent;

import game.Equipment;
import game.GameCommand;
import game.GameHandler;
import game.Item;
import game.Player;

import java.util.Enumeration;

import logging.Log;
import logging.Logger;

import layout.LayoutUtil;

public class QuickSlotBar extends UiComponent implements Listener {
    private static Logger log = Log.getLogger("QuickSlots");

    private Equipment source;
    private int gap;
    private boolean vertical = true;
    private int selected = 0;
    private QuickSlot[] slots;
    private int scrollOffset = 0;
    private boolean locked = false;
    private boolean scrollEnabled = true;

    public QuickSlotBar(Canvas context, int w, int h, int pad) {
        super(w, h, Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1);
        this.gap = pad;

        Player.usedItems.addListener(this);
        Player.equippedItems.addListener(this);
    }

    public void setSource(Equipment q) {
        this.source = q;
        rebuildSlots();
        refreshSlots();
        source.changeHandlers.addListener(this);
        markDirty();
    }

    private void rebuildSlots() {
        removeAllChildren();
        slots = new QuickSlot[source.getSlotCount()];
        for (int i = 0; i < slots.length; i++) {
            QuickSlot btn = new QuickSlot(0, 0, i);
            slots[i] = btn;
            addChild(btn);
        }
        updateScroll();
    }

    public void layout() {
        super.layout();
        updateScroll();
        this.width = getContentWidth();
        this.height = getContentHeight();
    }

    private void updateScroll() {
        if (vertical) {
            // The third argument is slots.length divided by the scroll step, e.g. 8 slots with
            // step 2 pass 4; vertical mode shifts the bar along x by the offset, the other mode
            // along y.
            LayoutUtil.stackColumn(slots, -1, slots.length/getScrollStep());
            LayoutUtil.offset(this, -scrollOffset, 0);
        } else {
            LayoutUtil.stackRow(slots, -1, slots.length/getScrollStep());
            LayoutUtil.offset(this, 0, -scrollOffset);
        }
    }

    public void lock() {
        locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public final void enableVertical() {
        this.vertical = true;
    }

    public void show() {
        super.show();
        highlightSelected();
        requestFocus();
    }

    private final void highlightSelected() {
        if (slots != null) {
            slots[this.selected].press();
        }
    }

    private final void unhighlightSelected() {
        if (slots != null) {
            slots[this.selected].release();
        }
    }

    public UiComponent requestFocus() {
        return super.requestFocus();
    }

    /**
     * The highlight is cleared even when a locked bar stays shown, and focus goes back to the
     * parent either way.
     */
    public void hide() {
        unhighlightSelected();
        if (!locked) {
            super.hide();
        }
        if (parent != null) {
            parent.requestFocus();
        }
    }

    public boolean handleKey(KeyEvent e) {
        log.debug("handleKey() "+e);
        // Only the first matching command among those bound to the key under "GLOBAL" acts. In
        // vertical mode left and right move the highlight, otherwise up and down; centre uses the
        // selected item or opens inventory selection for an empty slot, then hides.
        java.util.Vector v = GameCommand.getCommandsFor(e.keyCode, "GLOBAL");
        for (Enumeration<GameCommand> it = v.elements(); it.hasMoreElements(); ) {
            GameCommand cmd = it.nextElement();
            if (cmd == GameCommand.MOVE_UP && !vertical) {
                selectPrevious();
                return true;
            } else if (cmd == GameCommand.MOVE_DOWN && !vertical) {
                selectNext();
                return true;
            } else if (cmd == GameCommand.MOVE_LEFT && vertical) {
                selectPrevious();
                return true;
            } else if (cmd == GameCommand.MOVE_RIGHT && vertical) {
                selectNext();
                return true;
            } else if (cmd == GameCommand.MOVE_CENTER) {
                GameHandler game = GameHandler.getInstance();
                Item item = source.getItemAt(selected);
                if (item == null) {
                    game.showInventorySelection(slots[selected]);
                } else {
                    game.onPlayerActed(game.getPlayer().useItem(game, item));
                }
                hide();
                return true;
            } else if (cmd == GameCommand.EXIT ||
                       (cmd == GameCommand.SHOW_QUICKSLOTS && !isLocked())) {
                hide();
                return true;
            }
        }
        // A key that no command handled hides the bar and is passed to the parent, which must
        // exist.
        markDirty();
        this.hide();
        return this.parent.handleKey(e);
    }

    public final void selectPrevious() {
        unhighlightSelected();
        // Wraps from index 0 to the last slot. The scroll target is index times slot width plus
        // gap, e.g. index 5 with width 32 and gap 4 asks for 180 before clamping.
        selected--;
        if (selected < 0) {
            selected = source.getSlotCount() - 1;
        }
        highlightSelected();
        setScroll(selected * (getSlotWidth() + gap));
    }

    public final void selectNext() {
        unhighlightSelected();
        // Modulo wraps the last slot back to 0, e.g. 5 to 0 with six slots.
        selected = (selected + 1) % source.getSlotCount();
        highlightSelected();
        setScroll(selected * (getSlotWidth() + gap));
    }

    /**
     * Returns 2 when scrolling is enabled, a parent exists and the slots with gaps overflow it,
     * e.g. 8 × (32 + 4) = 288 > 240; otherwise 1.
     */
    private int getScrollStep() {
        if (parent != null && this.scrollEnabled) {
            if (vertical && 
                (source.getSlotCount() * (getSlotWidth() + gap) > 
                 parent.getWidth())) {
                return 2;
            } else if (!vertical &&
                       (source.getSlotCount() * (getSlotHeight() + gap) > 
                        parent.getHeight())) {
                return 2;
            }
        }
        return 1;
    }

    public void postPaint(Graphics g) {
        super.postPaint(g);
        // scroll indicator icons at both ends of the bar
        if (!isAtStart()) {
            g.drawIcon(27,
                       x, y, 255, getEffectiveColor());
        }
        if (!isAtEnd()) {
            g.drawIcon(28,
                       x + getWidth() - getMaxScroll() - 0 - blendColor(UiComponent.canvas.iconWidth()),
                       y, 255, getEffectiveColor());
        }
    }

    private final int getSlotWidth() {
        return blendColor(UiComponent.canvas.slotWidth());
    }

    private final int getSlotHeight() {
        return blendColor(UiComponent.canvas.slotHeight());
    }

    /**
     * Needs a parent. With x 0, width 288 and parent width 240 the result is 48; a negative result
     * means no overflow.
     */
    private int getMaxScroll() {
        final int totalW = getWidth();
        final int visibleW = parent.getWidth();
        return x + totalW - visibleW;
    }

    private void clampScroll() {
        int maxScroll = getMaxScroll();
        // A bar narrower than its parent yields a negative maximum, clamped to 0 so no scrolling
        // happens.
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private boolean isAtStart() {
        return scrollOffset == 0;
    }

    private boolean isAtEnd() {
        // With gap 4 and max scroll 48, an offset of 44 already counts as the end.
        int maxScroll = getMaxScroll();
        // The end counts as reached once the offset is within one gap of max scroll.
        return scrollOffset + gap >= maxScroll;
    }

    private final void setScroll(int offset) {
        this.scrollOffset = offset;
        clampScroll();
        updateScroll();
        LayoutUtil.offset(this, -scrollOffset, 0);
        markDirty();
    }

    public boolean dispatchEvent(Direction d, Position src, Position dst, int dx, int dy) {
        if (!contains(dst)) {
            return false;
        }
        // Only the horizontal drag delta moves the strip, and only while the drag ends inside the
        // bar.
        setScroll(scrollOffset + dx);
        return true;
    }

    public boolean handleGesture(Position pos1, Position pos2, long lastUsed, boolean off) {
        log.debug("handlePointerReleased()");
        if (!locked) {
            this.hide();
        }
        return super.handleGesture(pos1, pos2, lastUsed, off);
    }
    
    public void renderContent(Graphics g) {
    }

    private final void refreshSlots() {
        // Slot i mirrors source item i, so slots must have been rebuilt for the current source;
        // item slots carry no command at opacity 255, empty ones the NONE command at 178.
        for (int i = 0; i < slots.length; i++) {
            final QuickSlot slot = slots[i];
            final Item item = source.getItemAt(i);
            if (item != null) {
                slot.setItem(item);
                slot.setAction((GameCommand)null);
                slot.setOpacity(255);
            } else {
                slot.setItem((Item)null);
                slot.setAction(GameCommand.NONE);
                slot.setOpacity(178);
            }
        }
    }

    public void onChanged(ListenerList src, Object key) {
        // Nothing to refresh before setSource gives the bar its slots.
        if (source == null) {
            return;
        }
        refreshSlots();
        markDirty();
    }

    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }
}
