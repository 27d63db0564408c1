/*
 * Draws the whole 35 by 35 map as filled squares of a computed size, plus an optional frame around
 * the current viewport. The minimap listens to the game's event list and marks itself for redraw
 * on positive messages. applySize derives the square size from the room around its position.
 * toggleSize cycles it from hidden to opaque, then to translucent, then back to hidden. Each
 * square is coloured from the cell's creature or seen colour; enclosed unflagged cells are
 * skipped.
 */
package app.render;

import platform.Graphics;

import game.Entity;
import game.GameHandler;
import game.GameMap;

import game.ui.UiComponent;

import core.BitFlags;
import core.DwellerUtils;
import core.Listener;
import core.ListenerList;
import core.Rectangle;

import dungeon.CellData;

import ui.Colour;
import ui.ColourPalette;

import util.ColorUtil;

import logging.Log;
import logging.Logger;

/**
 * Draws the minimap to the screen.
 */
public class Minimap extends UiComponent implements Listener {

    private static Logger log = Log.getLogger("Minimap");

    private GameMap map;
    private int tileSize;
    private GameHandler world;

    public Minimap(GameHandler world) {
        // The huge initial size is a placeholder that applySize replaces with 35 squares on each
        // side.
        super(0, 0, Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1);
        this.world = world;
        // Cell data is always read from this map, captured once; the viewport comes from
        // world.getMap() at draw time.
        this.map = world.getWorld();
        world.events.addListener(this);
    }

    @Override
    public void onChanged(ListenerList source, Object data) {
        if (source == world.events) {
            // The payload must be an Integer: any other type throws ClassCastException, and null
            // throws on unboxing. Zero and negative messages are ignored.
            int message = (Integer) data;
            if (message > 0)
                markDirty();
        }
    }

    @Override
    public void applySize(int prefWidth, int prefHeight) {

        super.applySize(prefWidth, prefHeight);
        
        // Calculate scale factor
        int horizMax;
        int vertMax;
        
        // If the minimap lies right of the parent's middle, the space to its left is used
        // horizontally, otherwise the space to its right. The space below it is always used
        // vertically, and half of each is taken.
        if (this.x > this.parent.getWidth() / 2) {
            horizMax = x / 2;
            vertMax = (parent.getHeight() - y) / 2;
        } else {
            horizMax = (this.parent.getWidth() - this.x) / 2;
            vertMax = (this.parent.getHeight() - this.y) / 2;
        }
        
        // For example, a parent of 800 by 600 with the minimap at (100, 0) gives 350 / 35 = 10 and
        // 300 / 35 = 8. The smaller, 8, goes through blendColor and is capped by blendColor(7).
        tileSize = Math.min(blendColor(7), blendColor(Math.min(horizMax / 35, vertMax / 35)));
        
        width = tileSize * 35;
        height = tileSize * 35;
    }

    /**
     * Because the last branch restores opaque before hiding, the next show starts opaque again.
     */
    public void toggleSize() {
        if (!isVisible())
            show();
        else if (getEffectiveColor() == ColorUtil.OPAQUE)
            setColor(ColorUtil.TRANSLUCENT);
        else {
            setColor(ColorUtil.OPAQUE);
            hide();
        }
    }

    /**
     * Draws the whole map, one square per cell, and the viewport frame.
     */
    @Override
    public void renderContent(Graphics g) {
        if (!isVisible())
            return;
        Rectangle viewport = world.getMap().getSelectedItem();
        int opacity = getEffectiveOpacity();
        // Inside the loops, x and y are cell indices that shadow the position fields; the final
        // translate uses the fields again.
        g.translate(x, y);
        int colour;
        for (int x = 0; x < 35; x++) {
            for (int y = 0; y < 35; y++) {
                CellData cell = map.resolveTile(x, y);
                Entity e = null;
                // Skip enclosed cells that aren't flagged
                if (map.isFlagged(x, y))
                    e = map.getCreature(x, y);
                else {
                    if (map.isEnclosed(x, y)) {
                        continue;
                    }
                }
                // Get colour
                int trim = 178;
                if (e != null && e.isPlayer()) {
                    // The player's square alternates between white and black every 500 ms of
                    // wall-clock time, independent of the animation phase.
                    colour =  System.currentTimeMillis() / 500 % 2 == 0 ? Colour.WHITE.argb : Colour.BLACK.argb;
                    trim  = 255;
                } else if (e != null && !e.isPlayer())
                    colour = Colour.RED.argb;
                else if (map.isFlagged(x, y) || map.isFlaggedAlt(x, y))
                    colour = ColourPalette.getColour(cell.colorSeen).argb;
                else
                    colour = Colour.BLACK.argb;
                // Build the alpha flags for this cell
                int flags = BitFlags.DEFAULT
						.assign(opacity)
						.remove(trim)
						.add(255)
						.getFlags();
                // Squares are placed at cell index times tileSize, relative to the minimap's own
                // origin.
                g.fillRect(DwellerUtils.applyAlpha(flags,colour), x * tileSize, y * tileSize, tileSize, tileSize);
            }
        }
        
        // Draw viewport
        if (world.getSettings().isMinimapRectangle()) {
            // Draws a light-grey frame in cell units scaled to pixels, and a black frame inset by
            // one pixel on each side inside it.
            g.drawRect(DwellerUtils.applyAlpha(opacity, Colour.LIGHTGREY.argb), viewport.x * tileSize, viewport.y * tileSize, viewport.width * tileSize, viewport.height * tileSize);
            g.drawRect(DwellerUtils.applyAlpha(opacity, Colour.BLACK.argb), 1 + viewport.x * tileSize, 1 + viewport.y * tileSize, -2 + viewport.width * tileSize, -2 + viewport.height * tileSize);
        }
        g.translate(-x, -y);
    }
}
