/*
 * Draws a short text label above a creature's tile while the creature is in some state, and
 * expires when that state ends. Subclasses change the state and the label by overriding isShowing
 * and getText.
 */
package anim;

import game.Creature;
import game.GameHandler;
import platform.Canvas;
import platform.Font;
import platform.Graphics;

/**
 * "z" above a creature while it sleeps.
 */
public class SleepAnimation extends Animation {

    protected final GameHandler game;
    protected final Creature creature;

    public SleepAnimation(GameHandler game, Creature creature) {
        this.game = game;
        this.creature = creature;
    }

    /** The state this animation shows. */
    protected boolean isShowing() {
        return creature.isSleeping();
    }

    protected String getText() {
        return "z";
    }

    public boolean isExpired() {
        // The animation also ends when no world is loaded or the creature is no longer in it.
        return !isShowing() || game.getWorld() == null || !game.getWorld().containsEntity(creature);
    }

    public void draw(Canvas surface, Graphics g, int opacity) {
        int w = surface.getTileWidth();
        int h = surface.getTileHeight();
        // Alternates between 0 and 1 every 500 ms, so the label moves up one pixel on odd
        // half-seconds. At 1200 ms, 1200 / 500 = 2 and 2 % 2 = 0.
        int bob = (int) (elapsed() / 500 % 2);
        // The label sits 4 pixels in from the right edge of the creature's tile, on the tile's top
        // line.
        g.drawString(getText(), 0xFFFFFFFF, creature.getX() * w + w - 4, creature.getY() * h - bob, Font.textFont, opacity);
    }
}
