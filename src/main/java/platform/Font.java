package platform;

/**
 * A device font. The platform sets the shared instances before the first screen is built.
 */
public abstract class Font {

    /**
     * These are null until the platform sets them, and reading one earlier gives null.
     */
    public static Font DEFAULT;
    public static Font defaultFont;
    public static Font SMALL;
    public static Font TITLE;
    public static Font BODY;
    public static Font textFont;
    public static Font labelFont;

    public abstract int getHeight();

    public abstract int stringWidth(String text);

    /** The width of one character. */
    public abstract int getWidth();
}
