/*
 * Base class for the map layers. It keeps the tile size, the number of tiles across and down, and
 * a two-state animation phase advanced by ticks. renderContent centres a tile window on MapUI's
 * target position, widens it by the scroll remainder, and hands the window to the subclass's
 * drawTiles. tileAtScreenPosition and getVisibleRect repeat the same window math, so
 * screen-to-tile lookups and reported bounds match what is drawn.
 */
package app.render;

import platform.Graphics;

import game.GameHandler;
import game.GameMap;

import game.ui.UiComponent;

import core.Position;
import core.Rectangle;

import ui.MapUI;

import util.ColorUtil;

import logging.Log;
import logging.Logger;

public abstract class TileLayer extends UiComponent {

    private static Logger log = Log.getLogger("TileLayer");
    
    protected GameHandler game;
    protected MapUI mapUi;
    protected int tileWidth;
    protected int tileHeight;
    protected int tilesAcross;
    protected int tilesDown;
    /**
     * Either 0 or 1, flipped once per frame interval; subclasses use it to pick animation frames.
     */
    protected int phase;
    private long timer;
    private static int FRAME_MS = 500;
    
    /**
     * Reused and returned by tileAtScreenPosition, so a result a caller keeps changes on the next
     * call.
     */
    private Position tmpPoint = new Position(0, 0);
    /**
     * Reused and returned by getVisibleRect, with the same sharing as tmpPoint.
     */
    private Rectangle visibleRect = new Rectangle();
    
    public TileLayer(GameHandler gm, MapUI mapUi, boolean relayout, int width, int height) {
        super(0, 0, width, height);
        phase = 0;
        timer = 0;
        game = gm;
        this.mapUi = mapUi;
        tileWidth =  ColorUtil.scale(getEffectiveColor(), canvas.getTileWidth());
        tileHeight =  ColorUtil.scale(getEffectiveColor(), canvas.getTileHeight());
        
        // Tile counts are never below 1, even for zero or tiny sizes.
        tilesAcross = Math.max(1,  ColorUtil.roundUp(ColorUtil.toInt(ColorUtil.divide(ColorUtil.toFloat(width),ColorUtil.toFloat(tileWidth)))));
        tilesDown = Math.max(1, ColorUtil.roundUp(ColorUtil.toInt(ColorUtil.divide(ColorUtil.toFloat(height),ColorUtil.toFloat(tileHeight)))));
        // A subclass whose layout uses its own fields must pass false, because those fields are
        // not yet set while this constructor runs.
        if (relayout)
            layout();
    }
    
    public void onChanged() {
        markDirty();
    }
    
    @Override
    public void onTick(long tick) {
        super.onTick(tick);
        // Elapsed time accumulates until it exceeds the interval. For example, 480 + 40 = 520
        // becomes 20 and flips the phase; reaching exactly 500 waits for the next tick.
        timer += tick;
        if (timer > FRAME_MS) {
            timer = timer % FRAME_MS;
            phase = (phase + 1) % 2;
            // A redraw is requested only when the platform timer isn't running.
            if (!game.getPlatform().getTimer().isRunning())
                markDirty();
        }
    }
    
    public int getWidth() {
        // The reported size is two tiles larger than the preferred size on each axis.
        return prefWidth + (tileWidth + tileWidth);
    }

    public int getHeight() {
        return prefHeight + (tileHeight + tileHeight);
    }

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int getTileHeight() {
        return this.tileHeight;
    }

    public int getTilesAcross() {
        return this.tilesAcross;
    }
    
    @Override
    protected void layout() {
        super.layout();
        // The preferred size follows MapUI; tile counts are then recomputed from it.
        this.prefWidth = mapUi.getWidth();
        this.prefHeight = mapUi.getHeight();
        int c = getEffectiveColor();
        
        tileWidth =  ColorUtil.scale(c, canvas.getTileWidth());
        tileHeight =  ColorUtil.scale(c, canvas.getTileHeight());
        tilesAcross = Math.max(1,  ColorUtil.roundUp(ColorUtil.toInt(ColorUtil.divide(ColorUtil.toFloat(prefWidth),ColorUtil.toFloat(tileWidth)))));
        tilesDown = Math.max(1, ColorUtil.roundUp(ColorUtil.toInt(ColorUtil.divide(ColorUtil.toFloat(prefHeight),ColorUtil.toFloat(tileHeight)))));
    }
    
    public Position tileAtScreenPosition(Position p) {
        Position t = mapUi.getTargetPos();
        log.debug("getTileAtScreenPosition() " + t + " " + p);
        // The window is centred on the target: 21 tiles across with target x 10 gives minX 0.
        int minX = t.getX()-tilesAcross / 2;
        int minY = t.getY()-tilesDown / 2;
        // Java's remainder keeps the sign of the scroll value, so a negative offset is folded as
        // renderContent folds it.
        int xTileOffset = mapUi.getScrollX() % tileWidth;
        int yTileOffset = mapUi.getScrollY() % tileHeight;
        if (xTileOffset < 0) {
            xTileOffset += tileWidth;
            minX--;
        }
        if (yTileOffset < 0) {
            yTileOffset += tileHeight;
            minY--;
        }
        // For example, scrollX -5 with 32-pixel tiles folds to offset 27 and minX - 1, so screen x
        // 10 maps to minX - 1 + (10 + 27) / 32 = minX.
        tmpPoint.setPosition(minX + (p.getX() + xTileOffset) / tileWidth, minY + (p.getY() + yTileOffset) / tileHeight);
        return tmpPoint;
    }
    
    public Rectangle getVisibleRect() {
        Position t = mapUi.getTargetPos();
        int xOffset = mapUi.getScrollX() % tileWidth;
        int yOffset = mapUi.getScrollY() % tileHeight;
        int minXTile = t.getX() - tilesAcross / 2;
        // Bounds are in tiles. A positive remainder adds a column on the right for the partly
        // shown tile; a negative one is folded and adds a column on the left instead.
        int maxXTile = minXTile + tilesAcross ;
        int minYTile = t.getY() - tilesDown / 2;
        int maxYTile = minYTile + tilesDown;
        
        if (xOffset < 0) {
            xOffset += tileWidth;
            minXTile--;
        } else if (xOffset > 0) {
            maxXTile++;
        }
        if (yOffset < 0) {
            yOffset += tileHeight;
            minYTile--;
        } else if (yOffset > 0) {
            maxYTile++;
        }
        
        
        visibleRect.setOrigin(minXTile, minYTile);
        visibleRect.setSize(maxXTile - minXTile, maxYTile - minYTile);
        return visibleRect;
    }

    /**
     * Works out the visible tile range and scroll offsets around the target position, then draws the tiles in it.
     */
    @Override
    public void renderContent(Graphics g) {
        // Same window math as getVisibleRect, so drawing covers exactly that rectangle.
        GameMap map = game.getWorld();
        Position t = mapUi.getTargetPos();
        int xOffset = mapUi.getScrollX() % tileWidth;
        int yOffset = mapUi.getScrollY() % tileHeight;
        int minXTile = t.getX() - tilesAcross / 2;
        int minYTile = t.getY() - tilesDown / 2;
        int maxXTile = minXTile + tilesAcross ;
        int maxYTile = minYTile + tilesDown;
        if (xOffset < 0) {
            xOffset += tileWidth;
            minXTile--;
        } else if (xOffset > 0) {
            maxXTile++;
        }
        if (yOffset < 0) {
            yOffset += tileHeight;
            minYTile--;
        } else if (yOffset > 0) {
            maxYTile++;
        }
        drawTiles(g, map, minXTile, minYTile, maxXTile, maxYTile, xOffset, yOffset);
    }

    /**
     * Maximum tile bounds are exclusive and may fall outside the map. The offsets are in the range
     * 0 to one tile size, exclusive. Implementations translate by both and must undo them.
     */
    protected abstract void drawTiles(Graphics g, GameMap map, int minXTile, int minYTile, int maxXTile, int maxYTile, int xOffset, int yOffset);
}
