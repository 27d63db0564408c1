/*
 * Draws an orange highlight on the tile where the entity stood, fading to nothing over 300 ms.
 */
package anim;

import game.Entity;
import platform.Canvas;
import platform.Graphics;

/**
 * A short flash on the tile of an entity that an effect hit.
 */
public class FxAnimation extends Animation {

    private static final long DURATION = 300;

    private final int x;
    private final int y;
    private long time;

    private FxAnimation(Entity target) {
        x = target.getX();
        y = target.getY();
    }

    /**
     * A null target gives null, which AnimationGroup.add ignores.
     */
    public static Animation create(Entity target) {
        return target == null ? null : new FxAnimation(target);
    }

    public boolean tick() {
        time = elapsed();
        return true;
    }

    public boolean isExpired() {
        return time >= DURATION;
    }

    public void draw(Canvas surface, Graphics g, int opacity) {
        // The fade falls linearly from the given opacity to 0; halfway, at 150 ms, it is half.
        int fade = (int) (opacity * (DURATION - time) / DURATION);
        g.drawHighlight(x * surface.getTileWidth(), y * surface.getTileHeight(), 0xFFFF4000, fade);
    }
}
