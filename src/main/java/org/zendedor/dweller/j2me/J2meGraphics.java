/*
 * Every method draws through the one lcdui Graphics given at construction, and the J2meCanvas
 * supplies the sheets and cell sizes. Cell draws all go through drawCell, which takes the colour
 * argument as a scale. The translucent box image is static, so all instances share it and replace
 * it.
 */
package org.zendedor.dweller.j2me;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import platform.CachedImage;
import platform.Font;
import platform.Graphics;
import util.ColorUtil;

/**
 * The platform's drawing calls over lcdui Graphics. Tiles, sprites, icons and overlays are cut
 * from the canvas's sheets by index, sixteen to a row. MIDP has no alpha for lines and text, so
 * anything under half opacity is left out; filled boxes blend through an RGB image.
 */
public class J2meGraphics implements Graphics
{
	private final javax.microedition.lcdui.Graphics g;
	private final J2meCanvas canvas;

	/** The last blended box drawn, and its colour. */
	private static Image box;
	private static int boxColor;

	public J2meGraphics(javax.microedition.lcdui.Graphics g, J2meCanvas canvas)
	{
		this.g = g;
		this.canvas = canvas;
	}

	private static boolean visible(int argb, int opacity)
	{
		// Effective alpha is the colour's alpha times opacity over 255, and it must reach 0x80.
		// Alpha 0xFF at opacity 128 gives 128 and draws, but at 127 it gives 127 and is skipped;
		// alpha 0x80 at opacity 255 just passes.
		return ((argb >>> 24) * opacity) / 255 >= 0x80;
	}

	public void translate(int dx, int dy)
	{
		g.translate(dx, dy);
	}

	public void setClip(int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	public void drawBackground(int argb)
	{
		// Clip and fill use untranslated coordinates so the whole canvas is covered whatever
		// translation is active; the clip stays widened afterwards, and the colour's alpha is
		// ignored.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
	}

	public void drawLine(int color, int x1, int y1, int x2, int y2)
	{
		if (visible(color, 255))
		{
			g.setColor(color & 0xFFFFFF);
			g.drawLine(x1, y1, x2, y2);
		}
	}

	public void fillRect(int color, int x, int y, int width, int height)
	{
		int alpha = color >>> 24;
		if (alpha == 0 || width <= 0 || height <= 0)
		{
			return;
		}
		if (alpha == 0xFF)
		{
			g.setColor(color & 0xFFFFFF);
			g.fillRect(x, y, width, height);
			return;
		}
		// list rows repeat one box every frame, so the last box made is kept
		if (box == null || boxColor != color || box.getWidth() != width || box.getHeight() != height)
		{
			// The box is rebuilt only when the colour, width or height differs from the cached
			// one; a 100 by 20 box fills 2000 pixels with the ARGB colour, and the true flag keeps
			// their alpha for blending.
			int[] pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++)
			{
				pixels[i] = color;
			}
			box = Image.createRGBImage(pixels, width, height, true);
			boxColor = color;
		}
		g.drawImage(box, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}

	public void drawRect(int color, int x, int y, int width, int height)
	{
		if (visible(color, 255))
		{
			g.setColor(color & 0xFFFFFF);
			g.drawRect(x, y, width, height);
		}
	}

	public void drawString(String text, int color, int x, int y, Font font, int opacity)
	{
		if (text == null || !visible(color, opacity))
		{
			return;
		}
		g.setColor(color & 0xFFFFFF);
		// The font must be a J2meFont; any other Font fails the cast.
		g.setFont(((J2meFont) font).font);
		g.drawString(text, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
	}

	public void drawStringBottom(String text, int color, int x, int y, Font font, int opacity)
	{
		if (text == null || !visible(color, opacity))
		{
			return;
		}
		g.setColor(color & 0xFFFFFF);
		g.setFont(((J2meFont) font).font);
		g.drawString(text, x, y, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
	}

	public void drawImage(CachedImage image, int x, int y, int opacity)
	{
		// Images are not blended: opacity 0x80 and up draws the image whole, and below that
		// nothing is drawn; the image must be a J2meImage.
		if (image != null && opacity >= 0x80)
		{
			g.drawImage(((J2meImage) image).image, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}
	}

	/**
	 * Draws cell id of a sheet made of cells w by h, sixteen to a row, at the size the scale
	 * (16.16 fixed point) gives it.
	 */
	private void drawCell(Image sheet, int id, int w, int h, int scale, int x, int y, int opacity)
	{
		if (sheet == null || id < 0 || opacity < 0x80)
		{
			return;
		}
		// This is the cell size after scaling; when it differs from w by h, the sheet from
		// canvas.scaled is used instead, cut in sw by sh cells.
		int sw = ColorUtil.scale(scale, w);
		int sh = ColorUtil.scale(scale, h);
		if (sw != w || sh != h)
		{
			sheet = canvas.scaled(sheet, w, h, sw, sh);
		}
		// Cell id 35 with 16-pixel cells starts at column 3, row 2, so sx is 48 and sy is 2 times
		// sh.
		int sx = (id % 16) * sw;
		int sy = (id / 16) * sh;
		// A cell lying partly or wholly past the sheet's edge is skipped rather than clipped.
		if (sx + sw <= sheet.getWidth() && sy + sh <= sheet.getHeight())
		{
			g.drawRegion(sheet, sx, sy, sw, sh, Sprite.TRANS_NONE, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		}
	}

	public void drawIcon(int id, int x, int y, int opacity, int color)
	{
		drawCell(canvas.icons, id, canvas.iconWidth(), canvas.iconHeight(), ColorUtil.unit, x, y, opacity);
	}

	public void drawStatusIcon(int id, int x, int y, int opacity, int color)
	{
		// Status icons start at cell 32, the third row of the icon sheet, so id 0 is cell 32.
		drawCell(canvas.icons, 32 + id, canvas.iconWidth(), canvas.iconHeight(), ColorUtil.unit, x, y, opacity);
	}

	public void drawTile(int id, int x, int y, int color, int opacity)
	{
		drawCell(canvas.tiles, id, canvas.getTileWidth(), canvas.getTileHeight(), color, x, y, opacity);
	}

	public void drawOverlay(int id, int x, int y, int opacity, int color)
	{
		drawCell(canvas.overlays, id, canvas.getTileWidth(), canvas.getTileHeight(), color, x, y, opacity);
	}

	public void drawOverlayTile(short id, int x, int y, int color, int opacity)
	{
		drawCell(canvas.overlays, 16 + id, canvas.getTileWidth(), canvas.getTileHeight(), color, x, y, opacity);
	}

	public void drawHighlight(int x, int y, int color, int opacity)
	{
		// lcdui drawRect covers width plus one pixels, so the minus one keeps the outline inside
		// one tile; opacity is ignored.
		drawRect(color, x, y, canvas.getTileWidth() - 1, canvas.getTileHeight() - 1);
	}

	public void fillEmpty(int x, int y, int color)
	{
		// The colour argument is the scale here, giving an opaque black box of one scaled tile.
		fillRect(0xFF000000, x, y, ColorUtil.scale(color, canvas.getTileWidth()), ColorUtil.scale(color, canvas.getTileHeight()));
	}

	public void drawSprite(int id, int x, int y, int color, int opacity)
	{
		drawCell(canvas.sprites, id, canvas.getEntityWidth(), canvas.getEntityHeight(), color, x, y, opacity);
	}

	public void drawSpriteAt(short id, int x, int y, int color, int opacity)
	{
		drawCell(canvas.items, id, canvas.getIconWidth(), canvas.getIconHeight(), color, x, y, opacity);
	}

	public void drawSpriteGrey(short id, int x, int y, int color, int opacity)
	{
		// Halving and adding one means drawCell draws only at opacity 254 or 255; 253 gives 127
		// and is skipped.
		drawSprite(id, x, y, color, opacity / 2 + 1);
	}

	public void drawImageScaled(short id, int x, int y, int color, int opacity)
	{
		drawCell(canvas.items, id, canvas.getIconWidth(), canvas.getIconHeight(), color, x, y, opacity);
	}

	public void drawCursorSprite(int state, int x, int y, int color, int opacity)
	{
		drawCell(canvas.overlays, 4 + state, canvas.getTileWidth(), canvas.getTileHeight(), color, x, y, opacity);
		// Cursor states sit on overlay cells from 4 onwards; the yellow outline fits the scaled
		// tile, one pixel less for drawRect.
		drawRect(0xFFFFFF00, x, y, ColorUtil.scale(color, canvas.getTileWidth()) - 1, ColorUtil.scale(color, canvas.getTileHeight()) - 1);
	}
}
