/*
 * Expires once its first tick is at least duration milliseconds old; tick never asks for a
 * repaint, since nothing is drawn.
 */
package anim;

/**
 * Waits, drawing nothing.
 */
public class DelayAnimation extends Animation {

    private final long duration;
    private boolean expired;

    public DelayAnimation(long duration) {
        this.duration = duration;
    }

    public boolean tick() {
        expired = elapsed() >= duration;
        return false;
    }

    public boolean isExpired() {
        return expired;
    }
}
