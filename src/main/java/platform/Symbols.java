package platform;

/**
 * Characters the texts use for symbols.
 */
public class Symbols {

    /**
     * Drawn in debug mode by GameUI.postPaint.
     */
    public static final char GOLD = '$';
}
