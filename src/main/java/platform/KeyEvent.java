package platform;

/**
 * A key press, with the device key code; a handler that uses it marks it consumed.
 */
public class KeyEvent {

    public final int keyCode;
    /**
     * Starts false; only a handler sets it.
     */
    public boolean consumed;

    public KeyEvent(int keyCode) {
        this.keyCode = keyCode;
    }
}
