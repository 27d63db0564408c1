package platform;

/**
 * An image loaded or created on the device.
 */
public interface CachedImage {

    int getWidth();

    int getHeight();

    /**
     * On MIDP only mutable images can be drawn on.
     */
    Graphics getGraphics();
}
