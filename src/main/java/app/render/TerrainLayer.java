/*
 * Paints the terrain for every visible cell. Positions outside the 35 by 35 grid, and cells with
 * no resolved tile, get an empty fill. Other cells get a base tile chosen by cell state, an
 * optional overlay tile, floor and blocked or occupied markers, and extra indexed or highlight
 * overlays. Any notification from game events, map display or cursor position marks the layer for
 * redraw. It passes relayout true, so tile sizes are computed while it is constructed.
 */
package app.render;

import platform.Graphics;

import game.GameHandler;
import game.GameMap;

import ui.MapUI;

import core.Listener;
import core.ListenerList;
import core.TileIndexer;

import dungeon.CellData;

import logging.Log;
import logging.Logger;

/**
 * Renders a view of the GameMap as a series of tiles.
 */
public class TerrainLayer extends TileLayer implements Listener {
    
    private static Logger log = Log.getLogger("TerrainLayer");
    
    public TerrainLayer(GameHandler gm, MapUI mapUI, int width, int height) {
       super(gm, mapUI, true, width, height);
       GameMap map = gm.getWorld();
       gm.events.addListener(this);
       map.display.addListener(this);
       mapUI.getCursorPos().addListener(this);
    }
    
    
    private void drawTile(Graphics g, GameMap map, int x, int y, int drawX, int drawY, int floorColor, int mapColor, int opacity) {
        CellData t = map.resolveTile(x, y);
        // No cell data for this position
        if (t == null) {
            g.fillEmpty(drawX, drawY, mapColor);
            return;
        }
        
        boolean fAlt = map.isFlaggedAlt(x, y);
        boolean fBuf = map.isFlagged(x, y);
        // The base tile comes from tileSeen for flag-15 cells, from the animation frames for
        // flagged cells, and from tileKnown otherwise.
        boolean flagSeen = t.isFlag15();
        short tileID;
        
        // Pick the tile ID; flagged cells cycle through their animation frames
        if (flagSeen) {
            tileID = t.tileSeen;
        } else if (fBuf) {
            int numArScreen = t.tileAnimation.length;
            if (numArScreen > 0) {
                // Since phase is only ever 0 or 1, a cell alternates between two neighbouring
                // frames of its array. For example, with 3 frames at (2, 5), phase 0 picks frame 1
                // and phase 1 picks frame 2.
                int phase2 = (x + y + phase) % numArScreen;
                tileID = t.tileAnimation[phase2];
            }
            else tileID = t.tileSeen;
        } else {
            tileID = t.tileKnown;
        }
        
        // Case: no tile to paint
        if (tileID == -1) {
            // With no base tile, the overlay, markers and extra overlays are all skipped.
            g.fillEmpty(drawX, drawY, mapColor);
            return;
        }
        
        // Case: tile to paint
        CellData t2 = map.getOverlay(x,y);
        // The overlay tile is chosen like the base tile but ignores flag 15: animated or seen when
        // flagged, known otherwise; -1 means none.
        short subTileID = -1;
        if (t2 != null) {
            if (fBuf){
                int numArScreen = t2.tileAnimation.length;
                if (numArScreen > 0) {
                    int phase2 = (x + y + phase ) % numArScreen;
                    subTileID = t2.tileAnimation[phase2];
                }
                else subTileID = t2.tileSeen;
            } else subTileID = t2.tileKnown;
        }
        
        // Extra overlay flags for this cell
        boolean blocked = map.isBlocked(x, y);
        boolean occupied = map.isOccupied(x, y);
        // Layered tiles are drawn over the floor and the overlay; others go beneath them
        if (t.isLayered()) {
                // The floor type index is passed as a tile id, so layered cells get the floor,
                // then markers and the overlay, with the cell's own tile on top.
                g.drawTile(floorColor, drawX, drawY, mapColor, opacity);
                if (blocked)
                    g.drawOverlay(1 + (x + y) % 3, drawX, drawY, 255, mapColor);
                if (occupied)
                    g.drawOverlay(0, drawX, drawY, 255, mapColor);
                if (subTileID != -1)
                    g.drawTile(subTileID, drawX, drawY, mapColor, opacity); // Overlay on existing tile
                g.drawTile(tileID, drawX, drawY, mapColor, opacity);

            } else {
                // Non-layered cells draw their own tile first, so markers and the overlay cover
                // it.
                g.drawTile(tileID, drawX, drawY, mapColor, opacity);
                if (blocked)
                    g.drawOverlay(1 + (x + y) % 3, drawX, drawY, 255, mapColor);
                if (occupied)
                    g.drawOverlay(0, drawX, drawY, 255, mapColor);
                if (subTileID != -1)
                    g.drawTile(subTileID, drawX, drawY, mapColor, opacity); // Overlay on existing tile
            }
        
        // Case: flag15 -> draw the indexed overlay tile
        if (flagSeen) {
            // Flag-15 cells get an extra overlay tile whose index TileIndexer computes from the
            // map and the position.
            short tIndex2 = (short) TileIndexer.tileIndex(map, x, y);
            g.drawOverlayTile(tIndex2, drawX, drawY, mapColor, opacity);
        }
        // Case: flagged alt but not flagged -> highlight cell
        if (!fBuf && fAlt) {
            g.drawHighlight(drawX, drawY, mapColor, opacity);
        }
    }

    @Override
    protected void drawTiles(Graphics g, GameMap map, int minXTile, int minYTile, int maxXTile, int maxYTile, int xOffset, int yOffset) {
        // The map's floor type index is handed to drawTile as the floor tile id.
        short floorColor = map.getFloorType().index;
        int mapColor = getEffectiveColor();
        int opacity = getEffectiveOpacity();
        
        g.translate(-minXTile * tileWidth, -minYTile * tileHeight);
        g.translate(-xOffset, -yOffset);
        
        for (int y = minYTile; y < maxYTile; y++) {
            for (int x = minXTile; x < maxXTile; x++) {                
                
                int drawX = x * tileWidth;
                int drawY = y * tileHeight;
                
                if (x < 0 || x >= 35 || y < 0 || y >= 35) // Out-of-bounds
                    g.fillEmpty(drawX, drawY, mapColor);                
                else
                    drawTile(g, map, x, y, drawX, drawY, floorColor, mapColor, opacity);
            }
        }        
        
        // Undo the view window offset
        g.translate(xOffset, yOffset);
        g.translate(minXTile * tileWidth, minYTile * tileHeight);
    }

    @Override
    public void onChanged(ListenerList source, Object data) {
        // Every source and payload triggers a redraw; nothing is filtered.
        markDirty();
    }
}
