package logging;

/**
 * Receives the messages published through the Log.
 */
public interface LogListener 
{
    /**
     * Called synchronously on the publishing thread for every message that passes the level
     * filter.
     */
    public void onMessage(int level, String message);
}
