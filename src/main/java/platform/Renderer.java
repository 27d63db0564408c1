package platform;

/**
 * Puts what was drawn on the screen.
 */
public interface Renderer {

    /**
     * On J2ME this only asks the canvas to repaint; the paint itself comes later.
     */
    void flush();
}
