package platform;

import app.support.TickThread;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * What the game needs of the device it runs on.
 */
public interface DataSource {

    Canvas getCanvas();

    Storage getStorage();

    /** "a.b.c", or null when the version is not known. */
    String getVersion();

    String getDefaultLanguage();

    /**
     * On J2ME a missing file throws IOException rather than returning null.
     */
    DataInputStream openFile(String name) throws IOException;

    /**
     * May return null when the image cannot be loaded.
     */
    CachedImage loadImage(String name);

    void loadKeyBindings();

    String getKeyName(int keyCode);

    Music getMusic();

    Renderer getRenderer();

    TickThread getTimer();

    /**
     * True only when the report was sent and accepted.
     */
    boolean sendReport(String url);

    void shareText(String title, String subject, String text);

    boolean openUrl(String url);

    String stackTraceOf(Throwable t);

    boolean isLogging();

    void writeLog(String line);

    boolean isDebugMode();

    void enableFullscreen();

    void disableFullscreen();

    void exit();

    void dispose();
}
