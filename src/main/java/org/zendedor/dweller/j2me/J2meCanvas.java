/*
 * Connects the phone canvas to the game. Paints, keys and pointer events are passed to the
 * GameHandler, and touches are turned into hover, line and beam calls from a stored press point.
 * The canvas also loads the tile, sprite, item, icon and overlay sheets for the current tile size.
 * It keeps a cache of those sheets redrawn at other cell sizes, which is emptied whenever the
 * sheets reload. Most size getters return fixed pixel values; the tile sizes follow tileSize, and
 * the row sizes follow Font.DEFAULT.
 */
package org.zendedor.dweller.j2me;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.Direction;
import core.Position;
import game.GameHandler;
import logging.Log;
import logging.Logger;
import platform.CachedImage;
import platform.KeyEvent;
import util.ColorUtil;

/**
 * The screen: passes paints, keys and pointer events to the game, and holds the tile, sprite,
 * item, icon and overlay sheets of the tile size in use.
 */
public class J2meCanvas extends javax.microedition.lcdui.Canvas implements platform.Canvas
{
	private static Logger log = Log.getLogger("J2meCanvas");

	private final GameHandler game;
	/**
	 * Either 16 or 24. It selects the sheet files to load and sets the tile and entity sizes.
	 */
	private int tileSize = 16;

	/**
	 * A sheet whose image cannot be loaded is left null.
	 */
	Image tiles;
	Image sprites;
	Image items;
	Image icons;
	Image overlays;

	/** The sheets redrawn at the cell sizes the map's scales ask for, by sheet and cell size. */
	private final Hashtable scaledSheets = new Hashtable();

	/**
	 * pressedAt is null when no press is in progress; draggedTo is the last pointer point seen
	 * during the press.
	 */
	private Position pressedAt;
	private Position draggedTo;
	private long pressedTime;

	public J2meCanvas(GameHandler game)
	{
		this.game = game;
		setFullScreenMode(true);
		// The icons sheet is loaded once and does not depend on the tile size.
		icons = sheet("icons.png");
		useSmallTiles();
	}

	private static Image sheet(String name)
	{
		try
		{
			// The image is looked up from the root of the application's resources.
			return Image.createImage("/" + name);
		}
		catch (IOException e)
		{
			log.warn("No image " + name);
			return null;
		}
	}

	private void loadSheets()
	{
		tiles = sheet("tiles" + tileSize + ".png");
		sprites = sheet("sprites" + tileSize + ".png");
		// Items always use the 16-pixel sheet, whatever the tile size.
		items = sheet("items16.png");
		overlays = sheet("overlays" + tileSize + ".png");
		// The cache keys come from the old sheets, so the cache is emptied when the sheets are
		// replaced.
		scaledSheets.clear();
	}

	/** The sheet of cells w by h, redrawn with cells sw by sh. */
	Image scaled(Image sheet, int w, int h, int sw, int sh)
	{
		// The key combines the sheet's hashCode with the target cell size, so one sheet can be
		// cached at several sizes.
		String key = sheet.hashCode() + ":" + sw + "x" + sh;
		Image scaled = (Image) scaledSheets.get(key);
		if (scaled == null)
		{
			int width = sheet.getWidth();
			int height = sheet.getHeight();
			int[] pixels = new int[width * height];
			sheet.getRGB(pixels, 0, width, 0, 0, width, height);
			// Scaling keeps the number of cells and changes the cell size. A 256x64 sheet of 16x16
			// cells scaled to 24x24 becomes 384x96.
			int scaledWidth = width / w * sw;
			int scaledHeight = height / h * sh;
			int[] scaledPixels = new int[scaledWidth * scaledHeight];
			for (int y = 0; y < scaledHeight; y++)
			{
				for (int x = 0; x < scaledWidth; x++)
				{
					// Uses nearest-neighbour sampling: target pixel (x, y) takes the source pixel
					// (x*w/sw, y*h/sh). With w 16 and sw 24, target x 23 reads source x 15.
					scaledPixels[y * scaledWidth + x] = pixels[(y * h / sh) * width + x * w / sw];
				}
			}
			// Alpha is processed, so transparent pixels stay transparent in the scaled sheet.
			scaled = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
			scaledSheets.put(key, scaled);
		}
		return scaled;
	}

	// +++ lcdui.Canvas

	protected void paint(Graphics g)
	{
		J2meGraphics graphics = new J2meGraphics(g, this);
		// Once the game data is loaded, the game draws the whole frame.
		if (game.isInitialized())
		{
			game.showStatus(graphics);
		}
		else
		{
			// while the data loads the game is locked, so the loading screen is drawn directly
			game.getDisplay().revalidate();
			graphics.drawBackground(0xFF000000);
			game.getDisplay().render(graphics);
		}
	}

	protected void keyPressed(int keyCode)
	{
		game.handleKeyEvent(new KeyEvent(keyCode));
		repaint();
	}

	protected void keyRepeated(int keyCode)
	{
		// A held key is handled exactly like a new press.
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y)
	{
		pressedAt = new Position(x, y);
		// Both fields point to the same object until a drag happens. On release, this identity
		// test shows whether the pointer moved.
		draggedTo = pressedAt;
		pressedTime = System.currentTimeMillis();
		game.onHover(pressedAt);
	}

	protected void pointerDragged(int x, int y)
	{
		Position to = new Position(x, y);
		if (pressedAt != null)
		{
			// The direction and the offset are measured from the previous drag point, not from
			// where the press started.
			game.showLine(Direction.directionBetween(draggedTo, to), pressedAt, to, x - draggedTo.getX(), y - draggedTo.getY());
		}
		draggedTo = to;
	}

	protected void pointerReleased(int x, int y)
	{
		if (pressedAt != null)
		{
			// The beam gets the start and end points, how long the press lasted, and whether any
			// drag happened.
			game.showBeam(pressedAt, new Position(x, y), System.currentTimeMillis() - pressedTime, draggedTo != pressedAt);
		}
		// Clears the press, so later drag events without a new press are ignored.
		pressedAt = null;
		repaint();
	}

	// +++ platform.Canvas

	public int screenWidth()
	{
		return getWidth();
	}

	public int screenHeight()
	{
		return getHeight();
	}

	public CachedImage createImage(int width, int height)
	{
		// Each side is at least 1 pixel, because the platform rejects images with a zero or
		// negative size.
		return new J2meImage(Image.createImage(Math.max(1, width), Math.max(1, height)), this);
	}

	public boolean isTouch()
	{
		return hasPointerEvents();
	}

	public boolean isColoured()
	{
		return true;
	}

	public boolean isWide()
	{
		// Screens at least 320 pixels wide count as wide.
		return getWidth() >= 320;
	}

	public boolean isDimmed()
	{
		return true;
	}

	public boolean isDpadEnabled()
	{
		// The on-screen d-pad is on exactly when the device supports pointer input.
		return isTouch();
	}

	public boolean isLeftKeyReserved()
	{
		return false;
	}

	public boolean hasHorizontalNavigation()
	{
		return false;
	}

	public int getTheme()
	{
		return ColorUtil.unit;
	}

	public int getTapRadius()
	{
		return 8;
	}

	public void requestRedraw()
	{
		repaint();
	}

	public void useSmallTiles()
	{
		tileSize = 16;
		// Changing the tile size reloads the sheets and empties the scaled-sheet cache.
		loadSheets();
	}

	public void useLargeTiles()
	{
		tileSize = 24;
		loadSheets();
	}

	public int getTileWidth()
	{
		return tileSize;
	}

	public int getTileHeight()
	{
		return tileSize;
	}

	public int getEntityWidth()
	{
		return tileSize;
	}

	public int getEntityHeight()
	{
		return tileSize;
	}

	public int getIconWidth()
	{
		return 16;
	}

	public int getIconHeight()
	{
		return 16;
	}

	public int getLineHeight()
	{
		return platform.Font.DEFAULT.getHeight();
	}

	public int slotWidth()
	{
		return 24;
	}

	public int slotHeight()
	{
		return 24;
	}

	public int iconWidth()
	{
		return 16;
	}

	public int iconHeight()
	{
		return 16;
	}

	public int frameWidth()
	{
		return 20;
	}

	public int frameHeight()
	{
		return 20;
	}

	public int iconSpacing()
	{
		return 18;
	}

	public int barHeight()
	{
		return 16;
	}

	public int getRowOffset()
	{
		// Follows Font.DEFAULT, so Font.DEFAULT must be set before this is called. A font 14
		// pixels high gives 18.
		return platform.Font.DEFAULT.getHeight() + 4;
	}

	public int getDetailOffset()
	{
		return platform.Font.DEFAULT.getHeight();
	}

	public int getRowHeight()
	{
		return platform.Font.DEFAULT.getHeight() + 2;
	}

	public int getIconSize()
	{
		return 16;
	}

	public int getGutter()
	{
		return 2;
	}

	public int getTitleOffset()
	{
		return 2;
	}

	public int getIconSpacing()
	{
		return 2;
	}
}
