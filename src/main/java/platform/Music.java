package platform;

/**
 * Plays the music tracks, one channel at a time.
 */
public interface Music {

    /**
     * Playing replaces whatever track was playing.
     */
    void play(String name, String channel, boolean loop);

    void stop();

    void pause();

    void resume();
}
