package anim;

import core.Listener;
import game.GameHandler;
import game.ui.IconWidget;
import game.ui.UiComponent;
import ui.GameUI;
import ui.Colour;
import ui.text.TextView;

/**
 * Builds a sequence of steps that the owner screen plays in order:
 * Animator.create(screen).fadeIn(view, 500).delay(1000).switchTo(next, 0).
 */
public class Animator {

    private final AnimationGroup sequence = new AnimationGroup(true);

    private Animator() {
    }

    public static Animator create(GameUI owner) {
        Animator animator = new Animator();
        // The group is registered at once but reads its children on every tick, so steps chained
        // after create() still play.
        owner.addAnimation(animator.sequence);
        return animator;
    }

    /**
     * One step done at once when the sequence reaches it.
     */
    private abstract static class Step extends Animation {
        private boolean done;

        /**
         * Runs exactly once and expires in that same tick, so the group moves on to the next step
         * without waiting for another tick.
         */
        public boolean tick() {
            if (!done) {
                done = true;
                run();
            }
            return true;
        }

        public boolean isExpired() {
            return done;
        }

        abstract void run();
    }

    private Animator then(Animation step) {
        sequence.add(step);
        return this;
    }

    /** Input is ignored until enable(). */
    public Animator disable() {
        return then(new Step() {
            void run() {
                UiComponent.repainter.lock();
            }
        });
    }

    public Animator enable() {
        return then(new Step() {
            void run() {
                UiComponent.repainter.unlock();
            }
        });
    }

    /** Shows the view and raises its opacity to full. */
    public Animator fadeIn(final UiComponent view, long duration) {
        then(new Step() {
            void run() {
                // Opacity goes to 0 before show(), so the view never appears at full opacity
                // first.
                view.setOpacity(0);
                view.show();
            }
        });
        return then(new FadeInOutAnimation(view, 0, 255, duration));
    }

    /** Lowers the view's opacity to nothing. */
    public Animator fadeOut(UiComponent view, long duration) {
        // The view stays shown at opacity 0; chain hide() to remove it.
        return then(new FadeInOutAnimation(view, 255, 0, duration));
    }

    public Animator delay(long duration) {
        return then(new DelayAnimation(duration));
    }

    public Animator show(final UiComponent view) {
        return then(new Step() {
            void run() {
                view.show();
            }
        });
    }

    public Animator hide(final UiComponent view) {
        return then(new Step() {
            void run() {
                view.hide();
            }
        });
    }

    /**
     * Gives a text view its text, or an icon the image of that name.
     */
    public Animator setContent(final Object value, final UiComponent view) {
        // value must be a String; views of other types are left unchanged.
        return then(new Step() {
            void run() {
                if (view instanceof TextView) {
                    ((TextView) view).clear();
                    ((TextView) view).setText((String) value, Colour.WHITE);
                } else if (view instanceof IconWidget) {
                    ((IconWidget) view).setImage(GameHandler.getInstance().getPlatform().loadImage((String) value));
                }
            }
        });
    }

    /** Puts the view that far above the bottom of its parent. */
    public Animator alignBottom(final UiComponent view, final int level) {
        return then(new Step() {
            void run() {
                view.alignBottom(level);
            }
        });
    }

    public Animator switchTo(GameUI screen, long delay) {
        return then(new SwitchViewAnimation(screen, delay));
    }

    /** Tells the listener when the steps before are done. */
    public Animator schedule(final Listener listener) {
        return then(new Step() {
            void run() {
                // Called with two nulls.
                listener.onChanged(null, null);
            }
        });
    }
}
