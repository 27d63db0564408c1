package anim;

import platform.Canvas;
import platform.Graphics;

/**
 * Something that changes over time. Time is read from the clock, starting at the first tick, so
 * an animation runs at the same speed however often it is ticked.
 */
public abstract class Animation {

    /**
     * -1 means not yet ticked; the clock starts on the first elapsed() call, not at construction.
     */
    private long start = -1;

    /**
     * Milliseconds since the first tick.
     */
    protected final long elapsed() {
        // An overriding tick() must call elapsed(), or the animation never starts its clock.
        long now = System.currentTimeMillis();
        if (start < 0) {
            start = now;
        }
        return now - start;
    }

    /**
     * Advances the animation; true if it needs a repaint.
     */
    public boolean tick() {
        elapsed();
        return true;
    }

    public abstract boolean isExpired();

    /**
     * Draws in map pixel space for animations on the map, in screen space for the others.
     */
    public void draw(Canvas surface, Graphics g, int opacity) {
    }
}
