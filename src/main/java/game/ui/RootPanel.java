/*
 * Acts as the top-level component sized to the canvas screen, with a lock flag that blocks all
 * input. While locked, key, hover, gesture, click, timed and drag events return false without
 * reaching children; unlocked, keys go straight to the focus owner and the rest go to the default
 * handling. Size changes are deferred: invalidate only sets a flag, and revalidate applies the
 * screen size, lays out the whole tree and marks it dirty once per invalidation.
 */
package game.ui;

import core.Direction;
import core.Position;

import platform.Graphics;
import platform.KeyEvent;

import logging.Log;
import logging.Logger;

public final class RootPanel extends UiComponent {
    private static Logger log = Log.getLogger("Root");

    private int background = 0xFF000000;
    private boolean locked = false;
    
    public RootPanel() {
        super(0,0);
    }

    public final void lock() {
        this.locked = true;
    }

    public final void unlock() {
        this.locked = false;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Width and height read these preferred values at once, while the layout waits for the next
     * revalidate.
     */
    public final void updateSize() {
        this.prefWidth = UiComponent.canvas.screenWidth();
        this.prefHeight = UiComponent.canvas.screenHeight();
        invalidate();
    }

    public boolean handleKey(KeyEvent e) {
        // With no focus owner the key is reported as unhandled.
        if (!this.locked && focusOwner != null) {
            return focusOwner.handleKey(e);
        } else {
            return false;
        }
    }

    public boolean handleHover(Position pos) {
        if (this.locked) {
            return false;
        }
        return super.handleHover(pos);
    }

    public boolean handleGesture(Position pos1, Position pos2, long duration, boolean off) {
        log.debug("handlePointerReleased() locked = " + this.locked);
        if (this.locked) {
            log.debug("handlePointerReleased() root is locked");
            return false;
        }
        return super.handleGesture(pos1, pos2, duration, off);
    }

    public boolean handleClick(Position pos, int btn, int count) {
        if (this.locked) {
            return false;
        }
        return super.handleClick(pos, btn, count);
    }

    public boolean handleTimedEvent(Position pos, long duration, boolean off) {
        if (this.locked) {
            return false;
        }
        return super.handleTimedEvent(pos, duration, off);
    }

    public boolean dispatchEvent(Direction d, Position src, Position dst, int dx, int dy) {
        if (this.locked) {
            return false;
        }
        return super.dispatchEvent(d, src, dst, dx, dy);
    }

    public final int getBackground() {
        return background;
    }

    private boolean dirty2 = false;

    public void revalidate() {
        if (dirty2) {
            applySize(UiComponent.canvas.screenWidth(),
                      UiComponent.canvas.screenHeight());

            layoutRecursive();
            // The flag is cleared so further calls do nothing until the next invalidate.
            dirty2 = false;
            markDirty();
        }
    }

    public void renderContent(Graphics g) {

    }

    public void render(Graphics g) {
        paint(g);
    }

    public void invalidate() {
        this.dirty2 = true;
    }

    /**
     * Reports the preferred size rather than a laid-out width, so it reflects updateSize before
     * revalidate runs.
     */
    public int getWidth() {
        return this.prefWidth;
    }

    public int getHeight() {
        return this.prefHeight;
    }
}
