package platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Named records kept on the device.
 */
public interface Storage {

    void write(String name, ByteArrayOutputStream data) throws IOException;

    /**
     * The caller closes the stream, as sendReport does.
     */
    DataInputStream open(String name) throws IOException;

    boolean exists(String name);

    boolean delete(String name);

    /** The stored names, or null when nothing is stored. */
    String[] list();

    long getFreeBytes();

    long getSize(String name);
}
