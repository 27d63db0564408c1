/*
 * Draws the top overlay of the map view: the targeting cursor and its hint when the current move
 * mode uses a target cursor, then the map animations painted by MapUI. Nothing is drawn while
 * MapUI hides the overlay. Drawing happens in map pixel space through the same pair of
 * translations the other tile layers use.
 */
package app.render;

import platform.Font;
import platform.Graphics;

import game.GameHandler;
import game.GameMap;
import game.mode.ModeBase;

import ui.MapUI;

import core.Position;

import logging.Log;
import logging.Logger;

/**
 * Renders the targeting cursor with its hint and the items on the map.
 */
public class OverlayLayer extends TileLayer {

    private static Logger log = Log.getLogger("OverlayLayer");
    
    public OverlayLayer(GameHandler gm, MapUI mapUI, int width, int height) {
        super(gm, mapUI, false, width, height);
    }
    
    @Override
    protected void drawTiles(Graphics g, GameMap map, int minXTile, int minYTile, int maxXTile, int maxYTile, int xOffset, int yOffset) {

        // Returning before any translation means there is nothing to undo.
        if (mapUi.isOverlayHidden())
            return;

        g.translate(-minXTile * tileWidth, -minYTile * tileHeight);
        g.translate(-xOffset, -yOffset);
        
        // Draw the look-mode cursor
        drawCursor(g);

        // Draw items
        drawItems(g);
        
        // Undo double-translate
        g.translate(xOffset, yOffset);
        g.translate(minXTile * tileWidth, minYTile * tileHeight);
    }

    private void drawItems(Graphics g){
        // The "items" here are whatever MapUI's paintAnimations draws, tinted with this layer's
        // effective colour.
        mapUi.paintAnimations(g, getEffectiveColor());
    }

    protected void drawCursor(Graphics g) {

        ModeBase mc = mapUi.getMoveController();
        // Modes without a target cursor get neither the cursor sprite nor the hint.
        if (!mc.usesTargetCursor())
            return;
        Position t = mapUi.getCursorPos();
        // The cursor position is in cells and is converted to map pixels for the
        // already-translated graphics.
        int drawX = t.getX() * tileWidth;
        int drawY = t.getY() * tileHeight;
        int c = getEffectiveColor();
        int opacity = getEffectiveOpacity();
        g.drawCursorSprite(mc.getCursorState(), drawX, drawY, c, opacity);

        // Draw the cursor hint above the cursor
        g.drawString(mc.getHint(), -1, drawX - 5, drawY - Font.labelFont.getHeight() - 2, Font.labelFont, opacity);
    }

}
