package anim;

import game.Creature;
import game.GameHandler;

/**
 * "?" above a creature while it is afraid and keeps away.
 */
public class IdleAnimation extends SleepAnimation {

    /**
     * Shown, and so kept alive, only while the creature is feared; the expiry rules come from
     * SleepAnimation.
     */
    public IdleAnimation(GameHandler game, Creature creature) {
        super(game, creature);
    }

    protected boolean isShowing() {
        return creature.isFeared();
    }

    protected String getText() {
        return "?";
    }
}
