/*
 * Wraps one proportional lcdui font of the given style and size and answers the platform's
 * measuring calls from it.
 */
package org.zendedor.dweller.j2me;

/**
 * A platform font over an lcdui font.
 */
public class J2meFont extends platform.Font
{
	/**
	 * Package-private so J2meGraphics can set it on its Graphics.
	 */
	final javax.microedition.lcdui.Font font;

	public J2meFont(int style, int size)
	{
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
	}

	public int getHeight()
	{
		return font.getHeight();
	}

	public int stringWidth(String text)
	{
		return font.stringWidth(text);
	}

	public int getWidth()
	{
		return font.charWidth('M');
	}
}
