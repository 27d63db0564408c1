/*
 * Wraps a 32-bit ARGB value with named constants, channel getters and a darkness test.
 */
package ui;

public class Colour {

	public final int argb;
	
	public static final Colour
		BLACK = new Colour(0xFF000000),
		DARKGREY = new Colour(0xFF555555),
		MEDIUMGREY = new Colour(0xFF888888),
		LIGHTGREY = new Colour(0xFFBBBBBB),
		WHITE = new Colour(0xFFFFFFFF),
		RED = new Colour(0xFFFF0000),
		GREEN = new Colour(0xFF00AA00),
		BLUE = new Colour(0xFF0000FF),
		YELLOW = new Colour(0xFFFFFF00),
		PURPLE = new Colour(0xFFFF00FF),
		BROWN = new Colour(0xFFAA5500),
		DARKGREEN = new Colour(0xFF005500),
		DARKBLUE = new Colour(0xFF000055),
		ALMOSTBLACK = new Colour(0xFF222222),
		DARKBROWN = new Colour(0xFF773300),
		TRANSPARENT = new Colour(0x00000000);
	
	
	public Colour(int ARGBValue) {
		argb = ARGBValue;
	}
	
	public Colour(String text) {
		// Parsing as a long lets hex text with the top bit set, such as FFFF0000, fit before the
		// cast to int.
		argb = (int) Long.parseLong(text,16);
	}
	
	public int getRed() {
		return (argb & 0xFF0000) >> 16;
	}
	
	public int getGreen() {
		return (argb & 0xFF00) >> 8;
	}
	
	public int getBlue() {
		return (argb & 0xFF) >> 0;
	}

	/**
	 * Dark means every colour channel is at most 0x55, so DARKGREY is dark and MEDIUMGREY is not;
	 * alpha is ignored.
	 */
	public boolean isDark() {
		return getRed() <= 0x55 && getGreen() <= 0x55 && getBlue() <= 0x55;
	}

	
}
