/*
 * Combines child animations into one. In sequential mode only the front child is ticked and drawn,
 * so each child's clock starts when it reaches the front; otherwise every child is ticked and
 * drawn each time. Expired children are dropped during tick, and an empty group counts as expired.
 */
package anim;

import platform.Canvas;
import platform.Graphics;

import java.util.Vector;

/**
 * Runs its animations one after the other, or all at once.
 */
public class AnimationGroup extends Animation {

    private final boolean sequential;
    private final Vector children = new Vector();

    public AnimationGroup(boolean sequential) {
        this.sequential = sequential;
    }

    /**
     * Null is ignored, so callers can pass FxAnimation.create's result directly.
     */
    public void add(Animation animation) {
        if (animation != null) {
            children.addElement(animation);
        }
    }

    public void remove(Animation animation) {
        children.removeElement(animation);
    }

    public void clear() {
        children.removeAllElements();
    }

    /** Ticks the first child, or every child, and drops those that are expired. */
    public boolean tick() {
        boolean dirty = false;
        for (int i = 0; i < children.size(); i++) {
            Animation a = (Animation) children.elementAt(i);
            dirty |= a.tick();
            if (a.isExpired()) {
                // Stepping i back visits the child that shifts into this slot, so in sequential
                // mode the next child starts in the same tick. A removal always asks for a
                // repaint.
                children.removeElementAt(i--);
                dirty = true;
            } else if (sequential) {
                break;
            }
        }
        return dirty;
    }

    public boolean isExpired() {
        for (int i = 0; i < children.size(); i++) {
            if (!((Animation) children.elementAt(i)).isExpired()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sequential groups draw only the front child.
     */
    public void draw(Canvas surface, Graphics g, int opacity) {
        for (int i = 0; i < children.size(); i++) {
            ((Animation) children.elementAt(i)).draw(surface, g, opacity);
            if (sequential) {
                break;
            }
        }
    }
}
