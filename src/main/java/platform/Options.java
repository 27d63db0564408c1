/*
 * Holds device-wide options as public static fields, each read through a matching static getter.
 * Nothing here sets or checks them, so the font getters return null until assigned.
 */
package platform;

/**
 * Device options the UI reads; the platform sets them before the first screen is built.
 */
public class Options {

    public static Font font;
    public static Font defaultFont;
    public static Font layoutFont;
    public static Font titleFont;
    public static int fontSize;
    public static boolean compact;
    /**
     * Comparison and sound start on; the other booleans start false and fontSize starts at zero.
     */
    public static boolean comparisonShown = true;
    public static boolean paused;
    public static boolean soundOn = true;
    public static boolean touchDevice;

    public static Font getFont() {
        return font;
    }

    public static Font getDefaultFont() {
        return defaultFont;
    }

    public static Font getLayoutFont() {
        return layoutFont;
    }

    public static Font getTitleFont() {
        return titleFont;
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static boolean isCompact() {
        return compact;
    }

    public static boolean isComparisonShown() {
        return comparisonShown;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static boolean isTouchDevice() {
        return touchDevice;
    }
}
