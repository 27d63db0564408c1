/*
 * Waits until a delay of animation time has passed, then shows the given screen once and expires.
 */
package anim;

import game.GameHandler;
import ui.GameUI;

/**
 * Shows a screen once a time has passed.
 */
public class SwitchViewAnimation extends Animation {

    private final GameUI screen;
    private final long delay;
    private boolean done;

    public SwitchViewAnimation(GameUI screen, long delay) {
        this.screen = screen;
        this.delay = delay;
    }

    public boolean tick() {
        // The done flag makes showScreen run only once, even if tick keeps being called.
        if (!done && elapsed() >= delay) {
            done = true;
            GameHandler.getInstance().showScreen(screen);
        }
        return done;
    }

    public boolean isExpired() {
        return done;
    }
}
