package game;

/**
 * Holds the shared GameHandler instance.
 */
class GameHandlerHolder {

    /**
     * Built once when this class is first used.
     */
    public final static GameHandler HANDLER = GameHandler.getInstance();

}
