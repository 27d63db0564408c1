/*
 * Shows one entity as a compact panel: a sprite, its name and energy as text cut to the width of
 * "99/99", extra stats for bound items or fatigue for the player, and, when showDetails is set, a
 * row of status icons. The panel registers as a listener on its entity and calls markDirty on each
 * change. applySize derives width and height from canvas metrics, and a tap fully inside the panel
 * asks GameHandler to show the entity's info.
 */
package widget;

import util.ColorUtil;
import core.DwellerUtils;
import core.Listener;
import core.ListenerList;
import core.Position;
import platform.Font;
import platform.Graphics;
import game.Creature;
import game.Entity;
import game.Equipment;
import game.GameHandler;
import game.Item;
import game.Player;
import game.Stat;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;

public class EntityPanel extends BorderedPanel implements Listener {

    private static Logger log = Log.getLogger("EntityBox");

    private Entity entity;
    private boolean selected = false;
    private int width2;
    private final boolean showDetails;

    public EntityPanel(Entity e, int x, int y, int width2, boolean showDetails) {
        // The width and height given here are replaced in applySize; width2 is the extra width
        // added there to the computed text width.
        super(x, y, 0x7FFFFFFE, 0x7FFFFFFE);
        this.width2 = width2;
        this.showDetails = showDetails;
        filled = true;
        setPadding(1, 1);
        setEntity(e);
    }

    public void applySize(int w, int h) {
        super.applySize(w, h);

        int d = computeWidth();
        int rowOffset = UiComponent.canvas.getRowOffset();
        if (showDetails) {
            rowOffset += UiComponent.canvas.getDetailOffset();
        }
        int rowWidth = d + width2;
        width = blendColor(rowWidth);
        height = blendColor(rowOffset);
    }

    // rounds the needed width up to a multiple of the row height
    private int computeWidth() {
        int rowHeight = UiComponent.canvas.getRowHeight();
        int textWidth = sampleWidth();
        int d = textWidth + blendColor(rowHeight) + 3;
        // Example: with rowHeight 8, both blendColor calls returning 8 and textWidth 30, d is 41,
        // so rows = 1 + 41 / 8 = 6 and d becomes 48.
        if ((d % rowHeight) != 0) {
            int rows = 1 + (d / blendColor(rowHeight));
            d = rows * rowHeight;
        }
        return d;
    }

    private static int sampleWidth() {
        return Font.DEFAULT.stringWidth("99/99");
    }

    public void setEntity(Entity e) {
        // The old entity's listener is removed first, so it stops marking this panel dirty after a
        // swap.
        if (this.entity != null) {
            entity.removeListener(this);
        }
        this.entity = e;
        if (entity == null) {
            hide();
        } else {
            entity.addListener(this);
            show();
            markDirty();
        }
    }

    public void renderContent(Graphics g) {
        if (!isVisible()) return;
        if (entity == null) return;

        super.renderContent(g);

        int padX = getPaddingX();
        int padY = getPaddingY();

        // All drawing below is relative to the padded top-left corner; the matching translate at
        // the end must run, or later drawing on g would be shifted.
        g.translate(x + padX, y + padY);

        int alpha = getEffectiveOpacity();
        int color = getEffectiveColor();

        int iconOffset = 0;
        // A selected panel draws no sprite and leaves iconOffset at 0, so the text starts at the
        // left edge.
        if (!selected) {
            blendColor(UiComponent.canvas.getIconSize());
            if (entity.isItem()) {
                g.drawSprite(entity.getMoveSpeed(), 0, 1, color, alpha);
            } else {
                g.drawSpriteGrey(entity.getMoveSpeed(), 0, 1, color, alpha);
            }
            iconOffset = blendColor(UiComponent.canvas.getGutter() + 3);
        }

        int d = sampleWidth();
        // Energy as current/base, cut with a ".." suffix to the width of "99/99"; s1 is the
        // display name cut the same way.
        String s = DwellerUtils.fitWithSuffix(new StringBuffer().append(entity.getEnergy().getCurrent()).append("/").append(entity.getEnergy().getBase()).toString(), "..", d, Font.DEFAULT);
        String s1 = DwellerUtils.fitWithSuffix(entity.getDisplayName(false), "..", d, Font.DEFAULT);

        if (entity.isItem()) {
            int y1 = UiComponent.canvas.getTitleOffset() + 3;

            drawLeftText(s1, g, y1);

            // Bound equipment shows four stat values separated by spaces in place of the energy
            // text.
            if (Equipment.isBound((Item) entity)) {
                s = new StringBuffer().append(entity.getHealth().getCurrent()).append(" ").append(entity.getStamina().getCurrent()).append(" ").append(entity.getMagic().getCurrent()).append(" ").append(entity.getAgility().getCurrent()).toString();
                drawRightText(s, g, y1);
            } else {
                drawRightText("", g, y1);
            }
        } else {
            Creature creature = (Creature) entity;
            if (entity.isPlayer()) {
                Creature player = (Player) entity;
                // Fatigue is shown only while isPoisoned holds; otherwise the lower line is empty.
                String s2 = "";
                if (player.isPoisoned()) {
                    Stat fatigue = entity.getFatigue();
                    s2 = new StringBuffer().append(fatigue.getCurrent()).append("/").append(fatigue.getBase()).toString();
                }
                drawLeftText(s, g, iconOffset);
                drawRightText(s2, g, iconOffset);
            } else if (entity.isMonster()) {
                drawLeftText(s1, g, iconOffset);
                drawRightText(s, g, iconOffset);
            }

            if (showDetails) {
                int offset = 0;
                int increasedOffset = blendColor(UiComponent.canvas.getIconSpacing());
                if (creature.isHastedFlag()) {
                    g.drawStatusIcon(1, offset, blendColor(UiComponent.canvas.getIconSize()), alpha, color);
                    offset += increasedOffset;
                }
                if (creature.isPoisonedFlag()) {
                    g.drawStatusIcon(0, offset, blendColor(UiComponent.canvas.getIconSize()), alpha, color);
                    offset += increasedOffset;
                }
                if (creature.isAlerted()) {
                    g.drawStatusIcon(3, offset, blendColor(UiComponent.canvas.getIconSize()), alpha, ColorUtil.WARNING);
                    offset += increasedOffset;
                }
                if (!creature.hasStatus(9)) {
                    g.drawStatusIcon(2, offset, blendColor(UiComponent.canvas.getIconSize()), alpha, color);
                    offset += increasedOffset;
                }
            }
        }
        g.translate(-(x + padX), -(y + padY));
    }

    /**
     * offset sets the x position and the text goes on the upper line at y 2, while drawRightText
     * puts its text at the same x on a lower line, at the font height plus 4.
     */
    private void drawLeftText(String s, Graphics g, int offset) {
        g.drawString(s, -1, offset, 2, Font.DEFAULT, getEffectiveOpacity());
    }

    private void drawRightText(String s, Graphics g, int offset) {
        g.drawString(s, -1, offset, Font.DEFAULT.getHeight() + 4, Font.DEFAULT, getEffectiveOpacity());
    }

    public boolean handleGesture(Position p1, Position p2, long time, boolean remoteTriggered) {
        // The gesture counts only when start and end both lie inside, and it is consumed even when
        // no entity is set.
        if (contains(p1) && contains(p2)) {
            if (entity != null) {
                GameHandler.getInstance().showEntityInfo(entity, null);
            }
            return true;
        }
        return false;
    }

    public void onChanged(ListenerList list, Object details) {
        markDirty();
    }
}
