/*
 * Marks a UI component dirty at most once per period of animation time and never expires, so the
 * component keeps being repainted for as long as the animation runs.
 */
package anim;

import game.ui.UiComponent;

/**
 * Repaints a component every period; never expires.
 */
public class SetDirtyAnimation extends Animation {

    private final UiComponent component;
    private final long period;
    private long last;

    public SetDirtyAnimation(UiComponent component, long period) {
        this.component = component;
        this.period = period;
    }

    public boolean tick() {
        long now = elapsed();
        // last starts at 0, so the first repaint waits until a full period has passed; with period
        // 100 and last 200, an elapsed time of 250 returns false.
        if (now - last < period) {
            return false;
        }
        last = now;
        component.markDirty();
        return true;
    }

    public boolean isExpired() {
        return false;
    }
}
