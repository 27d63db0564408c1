/*
 * Draws a slot-sized bordered button that shows either an item or a game command, and turns
 * pointer input on it into game actions. When an item is set, rendering shows the item's image, a
 * short corner label and, on bright enough colours, a fitted description; otherwise the command's
 * icon is drawn, dimmed when the command cannot be used. Hover inside calls press and every
 * gesture calls release, which swap the fill colour, and a gesture that starts and ends inside
 * runs the command or equips and uses the item. SHOW_QUICKSLOTS gets extra handling: a quick tap
 * reuses the player's last used item, and a press held past 1000 toggles the map's quick slots.
 */
package game.ui;

import util.ColorUtil;

import core.DwellerUtils;
import core.Position;

import platform.Font;
import platform.Graphics;

import game.ActionType;
import game.GameCommand;
import game.GameHandler;
import game.Item;
import game.Player;

import logging.Log;
import logging.Logger;

import ui.GameUI;
import ui.Colour;

import widget.BorderedPanel;

public class ActionButton extends BorderedPanel {
    private static Logger log6 = Log.getLogger("ActionButton");

    /**
     * When both are set, renderContent draws the item while handleGesture acts on the command;
     * subclasses read both fields directly.
     */
    protected GameCommand action;
    protected Item item;
    private boolean pressed = false;

    public ActionButton(int w, int h) {
        super(w, h, 
              UiComponent.canvas.slotWidth(),
              UiComponent.canvas.slotHeight());
    }

    public ActionButton(int w, int h, GameCommand gameCommand) {
        this(w, h);
        this.action = gameCommand;
    }

    public final void setItem(Item theItem) {
        this.item = theItem;
        markDirty();
    }

    public final void setAction(GameCommand gameCommand) {
        this.action = gameCommand;
        markDirty();
    }

    /**
     * Nothing, not even the border, is drawn while hidden or at zero effective opacity. Item and
     * command images are centred by halving the spare space, e.g. a 40-pixel button with a
     * 32-pixel slot size puts the image 4 pixels in.
     */
    public void renderContent(Graphics g) {
        if (getEffectiveOpacity() == 0 || !isVisible()) {
            return;
        }
        super.renderContent(g);

        Font font = Font.defaultFont;
        GameHandler game = GameHandler.getInstance();
        Player status = GameHandler.getInstance().getPlayer();
        int col = getEffectiveColor();
        int opa = getEffectiveOpacity();
        int rtfIconWidth = blendColor(UiComponent.canvas.iconWidth());
        int rtfIconHeight = blendColor(UiComponent.canvas.iconHeight());
        int itemRtfSlotWidth = blendColor(UiComponent.canvas.frameWidth());
        int itemRtfSlotHeight = blendColor(UiComponent.canvas.frameHeight());
        int my_width = getWidth();
        int my_height = getHeight();
		
        if (item != null) {
            g.drawImageScaled(item.getMoveSpeed(),
                              x + (my_width - itemRtfSlotWidth)/2,
                              y + (my_height - itemRtfSlotHeight)/2,
                              col, opa);
            // Label choice in order: food shows "C:" plus the count of effects in its own
            // category, a charged item shows charges over base fatigue (3 charges with base 5
            // gives "3/5"), any other non-flying item shows its level, and a flying item gets no
            // label.
            String label = null;
            if (item.isFood()) {
                label = "C:"+item.getEffectList().effectCount(item.category());
            } else if (item.hasCharges()) {
                label = ""+item.getCharges()+"/"+item.getFatigue().getBase();
            } else if (!item.isFlying()) {
                label = ""+item.getLevel();
            }

            if (label != null) {
                g.drawString(label, Colour.WHITE.argb, 
                           x + 2, y + 2, font, opa);
            }

            // The description uses the USE category while a USE effect is unfinished, else the
            // item's own category, and is drawn only if that category has an effect at index 0;
            // the text is cut to two pixels under the button width with a ".." suffix,
            // capitalized, centred, and placed one pixel above the bottom edge.
            if (col > ColorUtil.textThreshold) {
                // draw description
                ActionType cat = item.hasUnfinishedEffect(ActionType.USE)
                    ? ActionType.USE : item.category();
                if (item.findEffect(cat, 0) != null) {
                    String rawLabel = DwellerUtils.capitalize(DwellerUtils.fitWithSuffix(item.describe(),
                                                                                         "..",
                                                                                         my_width - 2, font));
                    int textWidth = font.stringWidth(rawLabel);
                    g.drawString(rawLabel, Colour.WHITE.argb,
                               x + (my_width - textWidth)/2,
                               y + my_height - font.getHeight() - 1, 
                               font, opa);
                }
            }
        } else if (action != null) {
            int iconId = action.getCode();
            // A negative code means no icon. Alpha scales opacity by a right shift of 8 bits:
            // opacity 255 with 0xFF gives 254, with 0xB2 gives 177.
            if (iconId >= 0) {
                int alpha = action.canUse(game)
                    ? 0xFF
                    : 0xB2;
                g.drawIcon(iconId,
                           x + (my_width - rtfIconWidth)/2, 
                           y + (my_height - rtfIconHeight)/2,
                           (opa*alpha) >> 8, col);
            }

            // The quick slot command also overlays the last used item, its level at the top-left
            // and, for charged items, its charge count right-aligned near the icon's bottom.
            if (action == GameCommand.SHOW_QUICKSLOTS) {
                Item lastItem = status.getLastUsedItem(); 
                if (lastItem != null) {
                    g.drawImageScaled(lastItem.getMoveSpeed(),
                                      x + (my_width - itemRtfSlotWidth)/2,
                                      y + (my_height - itemRtfSlotHeight)/2,
                                      col, opa);
                    g.drawString("" + lastItem.getLevel(), Colour.WHITE.argb, x + 2, y + 2, font, opa);
                    if (lastItem.hasCharges()) {
                        String label = "" + lastItem.getCharges();
                        g.drawString(label,
                                   Colour.WHITE.argb,
                                   x + my_width - font.stringWidth(label) - 2,
                                   y - 2 + rtfIconHeight - font.getHeight(),
                                   font, opa);
                    }
                }
            }
        }
    }

    public final void press() {
        this.pressed = true;
        this.setFillColor(Colour.DARKGREY.argb);
        markDirty();
    }

    public final void release() {
        this.pressed = false;
        this.setFillColor(0xFF333333);
        markDirty();
    }

    public boolean handleHover(Position pos) {
        if (!contains(pos)) {
            return false;
        }
        press();
        return true;
    }

    /**
     * Release always runs first so the highlight clears even when the pointer lifts outside; the
     * event is consumed only when both ends lie inside and off is false, and refused when the
     * command cannot be used.
     */
    public boolean handleGesture(Position pos1, Position pos2, long lastUsed, boolean off) {
        release();
        if (contains(pos1) && contains(pos2)) {
            if (!off) {
                log6.debug("handlePointerReleased()");
                GameHandler game = GameHandler.getInstance();
                Player status = game.getPlayer();
                if (action != null) {
                    if (!action.canUse(game)) {
                        return false;
                    }
                    GameUI queue = game.getCurrentScreen();
                    Item lastItem = status.getLastUsedItem();
                    if (action == GameCommand.SHOW_QUICKSLOTS
                        && lastUsed < 1000 && lastItem != null) {
                        game.onPlayerActed(status.useItem(game, lastItem));
                    } else {
                        queue.dispatchCommand(action);
                    }
                } else if (item != null) {
                    status.getEquipment().equip(item);
                    game.onPlayerActed(status.useItem(game, item));
                    markDirty();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only the quick slot command reacts to a long press, and only beyond 1000; all other presses
     * return false.
     */
    public boolean handleTimedEvent(Position pos, long duration, boolean off) {
        if (contains(pos) && !off) {
            GameHandler game = GameHandler.getInstance();
            // A button without a command, such as an item button, takes no long press.
            if (action == null || !action.canUse(game)) {
                return false;
            }
            GameUI queue = game.getCurrentScreen();
            if (action == GameCommand.SHOW_QUICKSLOTS && duration > 1000) {
                log6.debug("handlePointerRepeat() CMD_SHOWQUICKSLOTS");
                GameHandler.getInstance().getMap().getQuickSlots().toggle();
                queue.dispatchCommand(action);
                return true;
            }
        }
        return false;
    }
}
