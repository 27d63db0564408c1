/*
 * Moves a highlight from the caster's tile to the target's tile, one tile step every 60 ms of
 * elapsed time. The start and end tiles are fixed at construction, and the animation expires once
 * all steps have run.
 */
package anim;

import area.Effect;
import game.Creature;
import game.Entity;
import platform.Canvas;
import platform.Graphics;

/**
 * A spell flying from its caster to its target.
 */
public class SpellAnimation extends Animation {

    private static final long STEP = 60;

    private final int fromX;
    private final int fromY;
    private final int toX;
    private final int toY;
    private final int steps;
    private long time;

    public SpellAnimation(Effect spell, Entity target, Creature caster) {
        fromX = caster.getX();
        fromY = caster.getY();
        toX = target.getX();
        toY = target.getY();
        // Steps is the larger of the x and y distances, and at least 1. The minimum keeps draw
        // from dividing by zero and still shows a self-cast for one step. From (2,3) to (7,5) this
        // gives 5 steps, or 300 ms.
        steps = Math.max(1, Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)));
    }

    public boolean tick() {
        time = elapsed();
        return true;
    }

    public boolean isExpired() {
        return time >= steps * STEP;
    }

    public void draw(Canvas surface, Graphics g, int opacity) {
        int w = surface.getTileWidth();
        int h = surface.getTileHeight();
        // The step is clamped, so the highlight stops on the target and does not overshoot.
        int step = (int) Math.min(steps, time / STEP);
        // Multiplying before dividing keeps the position exact in pixels. At step 2 of 5 with
        // 16-pixel tiles from x 2 to x 7: 32 + 5*16*2/5 = 64, which is tile 4.
        int x = fromX * w + (toX - fromX) * w * step / steps;
        int y = fromY * h + (toY - fromY) * h * step / steps;
        g.drawHighlight(x, y, 0xFFFFFF00, opacity);
    }
}
