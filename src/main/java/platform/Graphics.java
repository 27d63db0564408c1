package platform;

/**
 * Draws on the screen or on an image. Colours are ARGB; opacity runs from 0 to 255. Tiles,
 * sprites and icons are cut by index from the platform's sheets. The colour of a tile, overlay,
 * sprite, item or cursor cell is its scale (16.16 fixed point), the one the map's layers lay it
 * out with.
 */
public interface Graphics {

    void translate(int dx, int dy);

    void setClip(int x, int y, int width, int height);

    void drawBackground(int argb);

    void drawLine(int color, int x1, int y1, int x2, int y2);

    void fillRect(int color, int x, int y, int width, int height);

    void drawRect(int color, int x, int y, int width, int height);

    void drawString(String text, int color, int x, int y, Font font, int opacity);

    /** Text whose bottom edge is at y. */
    void drawStringBottom(String text, int color, int x, int y, Font font, int opacity);

    void drawImage(CachedImage image, int x, int y, int opacity);

    void drawIcon(int id, int x, int y, int opacity, int color);

    void drawStatusIcon(int id, int x, int y, int opacity, int color);

    void drawTile(int id, int x, int y, int color, int opacity);

    /**
     * Icons and overlays take opacity before colour; the other cell calls take colour first.
     */
    void drawOverlay(int id, int x, int y, int opacity, int color);

    void drawOverlayTile(short id, int x, int y, int color, int opacity);

    void drawHighlight(int x, int y, int color, int opacity);

    /**
     * The colour is the scale, as for tiles.
     */
    void fillEmpty(int x, int y, int color);

    void drawSprite(int id, int x, int y, int color, int opacity);

    void drawSpriteAt(short id, int x, int y, int color, int opacity);

    void drawSpriteGrey(short id, int x, int y, int color, int opacity);

    void drawImageScaled(short id, int x, int y, int color, int opacity);

    void drawCursorSprite(int state, int x, int y, int color, int opacity);
}
