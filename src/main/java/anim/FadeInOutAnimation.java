/*
 * Sets the view's opacity on every tick, moving in a straight line from the start value to the end
 * value, and expires once the duration has passed.
 */
package anim;

import game.ui.UiComponent;

/**
 * Takes a view's opacity from one value to another over a time.
 */
public class FadeInOutAnimation extends Animation {

    private final UiComponent view;
    private final int from;
    private final int to;
    private final long duration;
    private boolean expired;

    public FadeInOutAnimation(UiComponent view, int from, int to, long duration) {
        this.view = view;
        this.from = from;
        this.to = to;
        // At least 1, so tick never divides by zero.
        this.duration = Math.max(1, duration);
    }

    public boolean tick() {
        // From 0 to 255 over 500 ms, at 250 ms the opacity is 255 × 250 / 500 = 127.
        long t = Math.min(duration, elapsed());
        view.setOpacity(from + (int) ((to - from) * t / duration));
        expired = t >= duration;
        return true;
    }

    public boolean isExpired() {
        return expired;
    }
}
