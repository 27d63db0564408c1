package game;

/**
 * Holds a shared GameHandler instance created with a null argument.
 */
class NullCommandHolder {

    /**
     * Built once when this class is first used.
     */
    public final static GameHandler HANDLER = GameHandler.getInstance();

}
