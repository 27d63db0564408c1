/*
 * Draws what sits on the map above the terrain, cell by cell, and the player's widgets. Unflagged
 * cells repaint a sprite id kept in the map's cell data. Flagged cells draw their inactive entity:
 * items as sprites whose id is written back into the cell data, everything else as an animated
 * creature with quest and status markers. onTick places the player's health bar, the fatigue bar,
 * the status marker and the target's bar in map pixel coordinates. drawTiles then paints them
 * after the cells, under the same translation. layout rescales the bars and the sprite sizes.
 */
package app.render;

import platform.Font;
import platform.Graphics;

import game.Creature;
import game.Entity;
import game.GameHandler;
import game.GameMap;
import game.Player;

import game.ui.StatusIconBar;

import progress.ProgressBar;

import ui.MapUI;

import util.ColorUtil;

import logging.Log;
import logging.Logger;

/**
 * Renders entity icons as well as various widgets such as health bars, status icons, and creature markers.
 */
public class EntityLayer extends TileLayer {

    private static Logger log = Log.getLogger("EntityLayer");

    /**
     * Entity sprite size in pixels, used to centre creature sprites in their tile; it stays 0
     * until layout runs.
     */
    private int entityWidth, entityHeight;
    /**
     * Icon size in pixels, used to centre item sprites and sprites replayed from cell data.
     */
    private int iconWidth, iconHeight;

    // Widgets
    private StatusIconBar marker;
    /**
     * The initializer runs only after the TileLayer constructor has returned, because it needs the
     * inherited canvas. layout later resets the width to the scaled tile width.
     */
    private ProgressBar healthBar = new ProgressBar(0, 0, canvas.getTileWidth(), 6);
    private ProgressBar energyBar;
    private ProgressBar targetBar;

    /**
     * Passes false for relayout, so TileLayer's constructor does not call this class's layout.
     * That layout would touch the bars while they are still null, since field initializers and
     * this body run after super returns.
     */
    public EntityLayer(GameHandler gm, MapUI mapUI, int width, int height) {
        super(gm, mapUI, false, width, height);
        healthBar.setBarColor(0xFFDD0000);
        energyBar = new ProgressBar(0, 0, canvas.getTileWidth(), 6);
        energyBar.setBarColor(0xFF6666FF);
        marker = new StatusIconBar();
        targetBar = new ProgressBar(0, 0, canvas.getTileWidth(), 6);
        targetBar.setBarColor(0xFFDD0000);
    }

    @Override
    public void onTick(long tick) {
        // Advances the shared animation phase before the widgets are repositioned.
        super.onTick(tick);
        Player p = game.getPlayer();
        marker.setStatus(p);
        Entity target = p.getTarget();
        boolean targetJustAppeared = !targetBar.isVisible();
        // The bar shows only for a living target other than the player.
        targetBar.setVisible(target != null && target != p && !target.isDead());
        int curX = p.getX();
        int curY = p.getY();
        // Bar positions are in map pixels, matching the translated space drawTiles draws in. For
        // example, a player at cell (3, 4) with 32-pixel tiles gives (96, 128), so the health bar
        // sits at y 122.
        int drawX = curX * tileWidth;
        int drawY = curY * tileHeight;

        // The health bar shows the player's energy current against its base value and is hidden
        // once current drops to 0 or below.
        short curHp = p.getEnergy().getCurrent();
        healthBar.setCurrent(curHp);
        healthBar.setTotal(p.getEnergy().getBase());
        healthBar.setPosition(drawX, drawY - 6);
        healthBar.setVisible(curHp > 0);

        // The fatigue bar is shown only while the player is poisoned. It then sits one bar height
        // above the health bar, overlapping it by one pixel, and the marker moves up with it. With
        // drawY 128 and line height 10, the energy bar is at 117 and the marker at 105; without
        // fatigue the marker is at 111.
        boolean showFatigue = p.isPoisoned();
        energyBar.setVisible(showFatigue);
        if (showFatigue) {
            energyBar.setCurrent(p.getFatigue().getCurrent());
            energyBar.setTotal(p.getFatigue().getBase());
            energyBar.setPosition(drawX, drawY - 6 - 6 + 1);
            marker.setPosition(drawX, drawY - 6 - 6 - canvas.getLineHeight() - 1);
        } else {
            marker.setPosition(drawX, drawY - 6 - canvas.getLineHeight() - 1);
        }

        // Values and position are refreshed for any non-null target, even when the bar was hidden
        // above for a dead target or the player. The bar sits 6 pixels above the target's own
        // cell.
        if (target != null) {
            targetBar.setCurrent(target.getEnergy().getCurrent());
            targetBar.setTotal(target.getEnergy().getBase());
            targetBar.setPosition(target.getX() * tileWidth, target.getY() * tileHeight - 6);
        }
    }

    @Override
    protected void layout() {
        super.layout();
        // The bars follow the scaled tile width set by super.layout.
        healthBar.setWidth(this.tileWidth);
        energyBar.setWidth(this.tileWidth);
        targetBar.setWidth(this.tileWidth);
        int c = getEffectiveColor();
        // Sprite sizes are scaled the same way TileLayer scales tile sizes, by ColorUtil.scale
        // with the effective colour.
        this.entityWidth = ColorUtil.scale(c, canvas.getEntityWidth());
        this.entityHeight = ColorUtil.scale(c, canvas.getEntityHeight());
        this.iconWidth = ColorUtil.scale(c, canvas.getIconWidth());
        this.iconHeight = ColorUtil.scale(c, canvas.getIconHeight());
    }

    /**
     * Draws the entities and cell sprites in the visible tile range, then the widgets.
     */
    @Override
    protected void drawTiles(Graphics g, GameMap map, int minXTile, int minYTile, int maxXTile, int maxYTile, int xOffset, int yOffset) {
        Player p = game.getPlayer();
        int opacity = getEffectiveOpacity();
        int color = getEffectiveColor();

        // Let's us draw in map space
        g.translate(-minXTile * tileWidth, -minYTile * tileHeight);
        // The scroll offset is removed second and restored first at the end, so the translations
        // cancel exactly.
        g.translate(-xOffset, -yOffset);
        int drawX;
        int drawY;

        for (int y = minYTile; y < maxYTile; y++) {
            for (int x = minXTile; x < maxXTile; x++) {
                drawX = x * tileWidth;
                drawY = y * tileHeight;
                // Only cells 0 to 34 on each axis are drawn; anything outside that grid is left as
                // it is.
                if (x < 0 || x >= 35 || y < 0 || y >= 35)
                    continue;
                // For an unflagged cell, the sprite id last stored while it was flagged is
                // replayed; -1 means nothing to draw.
                if (!map.isFlagged(x, y)) {
                    short tid = map.getCellData(x, y);
                    if (tid != -1)
                        g.drawSpriteAt(tid, drawX + (tileWidth - iconWidth) / 2, drawY + (tileHeight - iconHeight) / 2, color, opacity);
                } else {
                    Entity e = map.getEntityAt(x, y);
                    if (e != null && !e.isActive()) {
                        // The move-speed value is used as the sprite id for both items and
                        // creatures.
                        short tMS = e.getMoveSpeed();
                        if (e.isItem()) {
                            // Draw entity
                            g.drawSpriteAt(tMS, drawX + (tileWidth - iconWidth) / 2, drawY + (tileHeight - iconHeight) / 2, color, opacity);
                            // Remember the drawn sprite in the cell data
                            map.setCellData(x, y, tMS);
                        } else {
                            // Any non-item entity must be a Creature, or this cast throws
                            // ClassCastException.
                            drawEntity(g, (Creature) e, drawX + (tileWidth - entityWidth) / 2, drawY + (tileHeight - entityHeight) / 2, p, color, opacity);
                        }
                    } else {
                        // Clear the cell data
                        map.setCellData(x, y, (short) -1);
                    }
                }
            }
        }

        // Draw widgets; the marker may be painted before the first tick hands it the player
        marker.setStatus(p);
        // Widgets are painted after every cell so they lie over the sprites; the marker goes last,
        // on top of the bars.
        healthBar.renderContent(g);
        energyBar.renderContent(g);
        targetBar.renderContent(g);
        marker.renderContent(g);

        // Reset double-translate
        g.translate(xOffset, yOffset);
        // Restores the tile-window translation, leaving g as it was on entry.
        g.translate(minXTile * tileWidth, minYTile * tileHeight);
    }

    /**
     * Draws a creature sprite for the current animation frame, plus its quest and status markers.
     */
    private void drawEntity(Graphics g, Creature e, int x, int y, Player p, int c, int opacity) {
        // The base sprite id is taken from the move-speed value, the same as for items.
        int tMS = e.getMoveSpeed();
        // Adjacent cells alternate animation frames like a checkerboard; each frame's sprite sits
        // 16 indices after the previous one. x and y are pixels, so the creature's cell is used.
        int phaseOffset = (((e.getX() + e.getY()) % 2) + phase) % 2;
        int x2 = x;
        int y2 = y;
        // For example, a creature at cell (3, 4) with phase 0 gives (7 % 2 + 0) % 2 = 1, so offset
        // 16; when phase flips to 1 it draws offset 0.
        int spriteOffset = phaseOffset * 16;
        g.drawSprite(tMS + spriteOffset, x2, y2, c, opacity);
        Font font = Font.textFont;
        // A yellow "?" is centred one font height above the sprite for a quest giver. A "!" is
        // shown only for non-player entities whose active quests match the player, and "?" takes
        // precedence over it.
        if (p.isQuestGiver(e))
            g.drawString("?", 0xFFFFFF00, x2 + (tileWidth - font.stringWidth("?")) / 2, y2 - font.getHeight(), font, opacity);
        else if (e.hasActiveQuests() && !e.isPlayer()) {
            if (e.hasMatchingQuest(p)) {
                g.drawString("!", 0xFFFFFF00, x2 + (tileWidth - font.stringWidth("!")) / 2, y2 - font.getHeight(), font, opacity);
            }
        }
        // Both stars can appear together: a yellow one near the bottom-right for a charmed ally,
        // and a red one at the top-right for a unique hostile.
        if (e.isCharmedAlly())
            g.drawString("*", 0xFFFFFF00, x2 + tileWidth - font.stringWidth("*"), y2 + tileHeight - font.getHeight() + font.getHeight() / 3, font, opacity);
        if (e.isUnique() && e.isHostile())
            g.drawString("*", 0xFFFF0000, x2 + tileWidth - font.stringWidth("*"), y2, font, opacity);
    }
}
