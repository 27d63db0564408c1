package org.zendedor.dweller.j2me;

import javax.microedition.lcdui.Image;

import platform.CachedImage;
import platform.Graphics;

/**
 * A platform image over an lcdui image.
 */
public class J2meImage implements CachedImage
{
	final Image image;
	private final J2meCanvas canvas;

	public J2meImage(Image image, J2meCanvas canvas)
	{
		this.image = image;
		this.canvas = canvas;
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	/** Drawing on a mutable image. */
	public Graphics getGraphics()
	{
		// lcdui throws IllegalStateException for an immutable image, such as one loaded by name.
		return new J2meGraphics(image.getGraphics(), canvas);
	}
}
