package platform;

/**
 * The device screen: its size, the sizes the UI lays out with, and the tile sets drawn on it.
 */
public interface Canvas {

    int getWidth();

    int getHeight();

    int screenWidth();

    int screenHeight();

    CachedImage createImage(int width, int height);

    boolean isTouch();

    boolean isColoured();

    boolean isWide();

    boolean isDimmed();

    boolean isDpadEnabled();

    boolean isLeftKeyReserved();

    boolean hasHorizontalNavigation();

    /** The UI scale the screen suits, 16.16 fixed point. */
    int getTheme();

    int getTapRadius();

    void requestRedraw();

    void useSmallTiles();

    void useLargeTiles();

    /**
     * Tile and entity sizes are the unscaled cell sizes the sheets are cut with; scale is applied
     * at draw time.
     */
    int getTileWidth();

    int getTileHeight();

    int getEntityWidth();

    int getEntityHeight();

    int getIconWidth();

    int getIconHeight();

    int getLineHeight();

    int slotWidth();

    int slotHeight();

    /**
     * Icon sheet cells use iconWidth/iconHeight; item cells use getIconWidth/getIconHeight.
     */
    int iconWidth();

    int iconHeight();

    int frameWidth();

    int frameHeight();

    int iconSpacing();

    int barHeight();

    int getRowOffset();

    int getDetailOffset();

    int getRowHeight();

    int getIconSize();

    int getGutter();

    int getTitleOffset();

    int getIconSpacing();
}
