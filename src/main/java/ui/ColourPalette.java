/*
 * Gives index access to fifteen fixed colours, with colourNames in the same order; TRANSPARENT is
 * left out.
 */
package ui;

public class ColourPalette {

	public static final Colour[] colours = { Colour.BLACK, Colour.DARKGREY,
			Colour.MEDIUMGREY, Colour.LIGHTGREY, Colour.WHITE, Colour.RED,
			Colour.GREEN, Colour.BLUE, Colour.YELLOW, Colour.PURPLE,
			Colour.BROWN, Colour.DARKGREEN, Colour.DARKBLUE, Colour.ALMOSTBLACK, Colour.DARKBROWN};
	
	private final static String[] colourNames = {"BLACK","DARKGREY","MEDIUMGREY","LIGHTGREY","WHITE","RED","GREEN",
		"BLUE","YELLOW","PURPLE","BROWN","DARKGREEN","DARKBLUE","ALMOSTBLACK","DARKBROWN"};
	
	/**
	 * An index outside 0 to 14 throws ArrayIndexOutOfBoundsException.
	 */
	public static Colour getColour(int index) {
		return colours[index];
	}
}
