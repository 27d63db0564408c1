package game.ui;

import util.ColorUtil;
import platform.CachedImage;
import platform.Canvas;
import platform.Graphics;
import platform.KeyEvent;
import core.Direction;
import core.Position;
import core.Rectangle;
import logging.Log;
import logging.Logger;

import java.util.Enumeration;
import java.util.Vector;

public abstract class UiComponent {
   private static Logger log = Log.getLogger("UIComponent");
   protected int x;
   protected int y;
   protected int prefWidth;
   protected int prefHeight;
   protected int width;
   protected int height;
   private boolean hidden;
   private boolean dirty;
   private int color;
   private int opacity;
   protected UiComponent parent;
   private Vector children;
   private Rectangle scratchBounds;
   private boolean cacheEnabled;
   private CachedImage cache;
   protected static UiComponent focusOwner;
   public static Canvas canvas;
   public static RootPanel repainter;
   private int paddingX;
   private int paddingY;
   private int reservedA;
   private int reservedB;
   Rectangle clipBounds;
   protected int debugColor;

   public UiComponent() {
      this(0, 0, 0, 0);
   }

   public UiComponent(int x, int y) {
      this(x, y, 0, 0);
   }

   public UiComponent(int x, int y, int prefWidth, int prefHeight) {
      this.hidden = false;
      this.dirty = false;
      this.color = ColorUtil.parse("1.0");
      this.opacity = 255;
      this.children = new Vector();
      this.scratchBounds = new Rectangle();
      this.cacheEnabled = false;
      this.paddingX = 0;
      this.paddingY = 0;
      this.reservedA = 0;
      this.reservedB = 0;
      this.clipBounds = new Rectangle();
      this.debugColor = -65536;
      this.x = x;
      this.y = y;
      this.prefWidth = prefWidth;
      this.prefHeight = prefHeight;
      // Integer.MAX_VALUE and 2147483646 are sizing modes, not sizes. Width and height stay -1
      // until applySize resolves them.
      if (prefWidth != Integer.MAX_VALUE && prefWidth != 2147483646) {
         this.width = prefWidth;
      } else {
         this.width = -1;
      }

      if (prefHeight != Integer.MAX_VALUE && prefHeight != 2147483646) {
         this.height = prefHeight;
      } else {
         this.height = -1;
      }

   }

   /**
    * Nothing happens when the size is unchanged, which avoids needless invalidation. The repainter
    * must be set before any size or position change.
    */
   public void setSize(int w, int h) {
      if (this.prefWidth != w || this.prefHeight != h) {
         log.debug("setSize()");
         this.prefWidth = w;
         this.prefHeight = h;
         this.width = w;
         this.height = h;
         repainter.invalidate();
      }
   }

   public void setPadding(int x, int y) {
      this.paddingX = x;
      this.paddingY = y;
      repainter.invalidate();
   }

   public int getPaddingX() {
      return this.paddingX;
   }

   public int getPaddingY() {
      return this.paddingY;
   }

   public final void enableCache() {
      this.cacheEnabled = true;
   }

   /**
    * The image is rebuilt whenever the size no longer matches or force is set. markDirty then
    * makes sure the new, empty image gets fully painted.
    */
   private void refreshCache(boolean force) {
      if (this.cacheEnabled) {
         if (this.cache == null || this.cache.getWidth() != this.getWidth() || this.cache.getHeight() != this.getHeight() || force) {
            this.cache = canvas.createImage(this.getWidth(), this.getHeight());
            this.markDirty();
         }

      }
   }

   public void onAdded() {
   }

   public void onRemoved() {
   }

   public final Enumeration getChildren() {
      return this.children.elements();
   }

   public final int getChildCount() {
      return this.children.size();
   }

   /**
    * If the child is already present, it is only moved. onAdded does not fire again and nothing is
    * marked dirty.
    */
   protected void insertChild(UiComponent child, int n) {
      if (!this.children.contains(child)) {
         this.children.insertElementAt(child, n);
         child.parent = this;
         child.onAdded();
         this.markDirty();
      } else {
         this.children.removeElement(child);
         this.children.insertElementAt(child, n);
      }

   }

   /**
    * A component already present is moved to the end instead of being added twice. A repaint is
    * requested either way.
    */
   public void addChild(UiComponent child) {
      if (!this.children.contains(child)) {
         this.children.addElement(child);
         child.parent = this;
         child.onAdded();
         this.markDirty();
      } else {
         this.children.removeElement(child);
         this.children.addElement(child);
      }

      repainter.invalidate();
   }

   /**
    * Always removes index 0 until the list is empty, so each child gets its onRemoved call.
    */
   public final void removeAllChildren() {
      while(!this.children.isEmpty()) {
         this.removeChild((UiComponent)this.children.elementAt(0));
      }

      repainter.invalidate();
   }

   /**
    * The parent link is cleared even when the component was not in this list. onRemoved and the
    * repaint happen only if it actually was.
    */
   public void removeChild(UiComponent child) {
      child.parent = null;
      if (this.children.removeElement(child)) {
         child.onRemoved();
         this.markDirty();
         repainter.invalidate();
      }
   }

   public void setWidth(int width) {
      this.setSize(width, this.prefHeight);
   }

   public void setHeight(int pheight) {
      this.setSize(this.prefWidth, pheight);
   }

   public void translate(int dx, int dy) {
      if (dx != 0 || dy != 0) {
         this.x += dx;
         this.y += dy;
         repainter.invalidate();
      }
   }

   public final void setPosition(int x, int y) {
      if (this.x != x || this.y != y) {
         this.x = x;
         this.y = y;
         repainter.invalidate();
      }
   }

   public final void setY(int y) {
      if (this.y != y) {
         this.y = y;
         repainter.invalidate();
      }
   }

   public final UiComponent alignTo(UiComponent component) {
      if (component.isVisible()) {
         this.setPosition(this.getX(), component.getY());
      }

      return this;
   }

   public final UiComponent alignRight() {
      return this.alignRight(0);
   }

   public final UiComponent alignRight(int padding) {
      if (this.parent == null) {
         return this;
      } else {
         this.setPosition(this.parent.getWidth() - this.getWidth() - padding, this.getY());
         return this;
      }
   }

   public final UiComponent alignLeft() {
      return this.alignLeft(0);
   }

   public final UiComponent alignLeft(int padding) {
      if (this.parent == null) {
         return this;
      } else {
         this.setPosition(padding, this.getY());
         return this;
      }
   }

   /**
    * Unlike the other align methods, this works even without a parent.
    */
   public final UiComponent alignTop(int padding) {
      this.setPosition(this.getX(), padding);
      return this;
   }

   public final UiComponent alignBottom() {
      return this.alignBottom(0);
   }

   public final UiComponent alignBottom(int padding) {
      if (this.parent == null) {
         return this;
      } else {
         this.setPosition(this.getX(), this.parent.getHeight() - this.getHeight() - padding);
         return this;
      }
   }

   /**
    * When the other component is hidden, this one takes its x, so the gap collapses.
    */
   public final UiComponent placeAfter(UiComponent other, int gap) {
      if (other.isVisible()) {
         this.setPosition(other.getX() + other.getWidth() + gap, this.getY());
      } else {
         this.setPosition(other.getX(), this.getY());
      }

      return this;
   }

   public final UiComponent placeAbove(UiComponent other, int gap) {
      if (other.isVisible()) {
         this.setPosition(this.getX(), other.getY() - this.getHeight() - gap);
      } else {
         this.setPosition(this.getX(), other.getY());
      }

      return this;
   }

   public void setOpacity(int opacity) {
      // Only the low 8 bits are kept, so 256 wraps to 0 instead of clamping to 255.
      this.opacity = opacity & 255;
      this.markDirty();
   }

   /**
    * Opacities multiply down the parent chain, scaled by >> 8. So 128 under a 255 parent gives
    * 127, and even 255 under 255 gives 254.
    */
   public final int getEffectiveOpacity() {
      return this.parent != null ? this.opacity * this.parent.getEffectiveOpacity() >> 8 : this.opacity;
   }

   public final void setColor(int color) {
      this.color = color;
      repainter.invalidate();
   }

   public final int getEffectiveColor() {
      return this.parent != null ? ColorUtil.multiply(this.color, this.parent.getEffectiveColor()) : this.color;
   }

   public final int blendColor(int color) {
      return ColorUtil.toInt(ColorUtil.multiply(ColorUtil.toFixed(color), this.getEffectiveColor()));
   }

   public void show() {
      boolean changed = this.hidden;
      this.hidden = false;
      if (changed) {
         repainter.invalidate();
         this.markDirty();
      }

   }

   public void hide() {
      boolean changed = !this.hidden;
      this.hidden = true;
      if (changed) {
         repainter.invalidate();
         this.markDirty();
      }

   }

   /**
    * Returns the previous owner, or null if there was none. Re-focusing the current owner does not
    * fire onFocusLost.
    */
   public UiComponent requestFocus() {
      log.debug(new StringBuffer().append("focus() ").append(this).toString());
      UiComponent previousFocus = focusOwner;
      focusOwner = this;
      if (previousFocus != this && previousFocus != null) {
         previousFocus.onFocusLost();
      }

      return previousFocus;
   }

   public void onFocusLost() {
   }

   /**
    * Calls onFocusLost on whichever component holds focus, not only on this one.
    */
   public final void clearFocus() {
      Logger logger = log;
      StringBuffer message = new StringBuffer();
      logger.debug(message.append("clearFocus() ").append(this).toString());
      if (focusOwner != null) {
         focusOwner.onFocusLost();
      }

      focusOwner = null;
   }

   /**
    * Unlike show and hide, this neither marks dirty nor requests a repaint.
    */
   public final void setVisible(boolean visible) {
      this.hidden = !visible;
   }

   public final boolean isVisible() {
      return !this.hidden;
   }

   /**
    * Dirtiness spreads up to the root so every cached ancestor redraws. markAllDirty spreads it
    * down instead.
    */
   public final void markDirty() {
      this.dirty = true;
      if (this.parent != null) {
         this.parent.markDirty();
      }

   }

   public void markAllDirty() {
      this.dirty = true;

      for(int i = this.children.size() - 1; i >= 0; --i) {
         ((UiComponent)this.children.elementAt(i)).markAllDirty();
      }

   }

   public final boolean isDirty() {
      return this.dirty;
   }

   /**
    * Integer division rounds down: a 50-wide child in a 101-wide parent lands at x 25.
    */
   public void centerHorizontally() {
      if (this.parent != null) {
         this.setPosition((this.parent.getWidth() - this.getWidth()) / 2, this.y);
      }

   }

   public void centerVertically() {
      if (this.parent != null) {
         this.setPosition(this.x, (this.parent.getHeight() - this.getHeight()) / 2);
      }

   }

   public void center() {
      this.centerHorizontally();
      this.centerVertically();
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public int getPrefWidth() {
      return this.prefWidth;
   }

   public int getPrefHeight() {
      return this.prefHeight;
   }

   /**
    * Children are laid out before this component's own layout, so layout can rely on their final
    * sizes.
    */
   protected final void layoutRecursive() {
      int size = this.children.size();

      for(int i = 0; i < size; ++i) {
         ((UiComponent)this.children.elementAt(i)).layoutRecursive();
      }

      this.layout();
   }

   protected void layout() {
   }

   // Integer.MAX_VALUE takes the available size; 2147483646 takes it too, then shrinks to the children's extent.
   public void applySize(int width, int height) {
      int oldWidth = this.width;
      int oldHeight = this.height;
      if (this.prefWidth == Integer.MAX_VALUE) {
         this.width = width;
      } else if (this.prefWidth == 2147483646) {
         this.width = width;
      } else {
         this.width = Math.min(this.blendColor(this.prefWidth), width);
      }

      if (this.prefHeight == Integer.MAX_VALUE) {
         this.height = height;
      } else if (this.prefHeight == 2147483646) {
         this.height = height;
      } else {
         this.height = Math.min(this.blendColor(this.prefHeight), height);
      }

      int size = this.children.size();

      for(int i = 0; i < size; ++i) {
         ((UiComponent)this.children.elementAt(i)).applySize(this.width - this.paddingX - this.paddingX, this.height - this.paddingY - this.paddingY);
      }

      // Shrink-to-fit is measured only after the children have been sized, because the content
      // extent depends on their new widths and heights.
      if (this.prefWidth == 2147483646) {
         this.width = this.getContentWidth();
      }

      if (this.prefHeight == 2147483646) {
         this.height = this.getContentHeight();
      }

   }

   /**
    * Takes the rightmost child edge plus padding on both sides. A child at x 10 with width 30 and
    * paddingX 5 gives 50. With no children the result is just the two paddings.
    */
   protected final int getContentWidth() {
      int maxWidth = 0;
      int childCount = this.children.size();

      for(int i = 0; i < childCount; ++i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         maxWidth = Math.max(maxWidth, child.x + child.width);
      }

      return maxWidth + this.paddingX + this.paddingX;
   }

   protected final int getContentHeight() {
      int maxHeight = 0;
      int childCount = this.children.size();

      for(int i = 0; i < childCount; ++i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         maxHeight = Math.max(maxHeight, child.y + child.height);
      }

      return maxHeight + this.paddingY + this.paddingY;
   }

   public final boolean hasParent() {
      return this.parent != null;
   }

   public boolean handleKey(KeyEvent evt) {
      return this.parent != null ? this.parent.handleKey(evt) : false;
   }

   /**
    * Children are visited from last to first, so the one drawn on top (and the one bringToFront
    * moves) gets the event first. Hidden children are skipped, and the walk stops at the first
    * child that returns true.
    */
   public boolean handleHover(Position pos) {
      boolean handled = false;

      for(int i = this.children.size() - 1; i >= 0; --i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         if (child.isVisible()) {
            handled = child.handleHover(pos);
            if (handled) {
               break;
            }
         }
      }

      return handled;
   }

   public boolean handleGesture(Position startPos, Position endPos, long duration, boolean traversal) {
      boolean handled = false;

      for(int i = this.children.size() - 1; i >= 0; --i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         if (child.isVisible()) {
            handled = child.handleGesture(startPos, endPos, duration, traversal);
            if (handled) {
               break;
            }
         }
      }

      return handled;
   }

   public boolean handleClick(Position pos, int count1, int count2) {
      boolean handled = false;

      for(int i = this.children.size() - 1; i >= 0; --i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         if (child.isVisible()) {
            handled = child.handleClick(pos, count1, count2);
            if (handled) {
               break;
            }
         }
      }

      return handled;
   }

   public boolean handleTimedEvent(Position pos, long duration, boolean traversal) {
      boolean handled = false;

      for(int i = this.children.size() - 1; i >= 0; --i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         if (child.isVisible()) {
            handled = child.handleTimedEvent(pos, duration, traversal);
            if (handled) {
               break;
            }
         }
      }

      return handled;
   }

   public boolean dispatchEvent(Direction dir, Position start, Position end, int flags, int mods) {
      boolean handled = false;

      for(int i = this.children.size() - 1; i >= 0; --i) {
         UiComponent child = (UiComponent)this.children.elementAt(i);
         if (child.isVisible()) {
            handled = child.dispatchEvent(dir, start, end, flags, mods);
            if (handled) {
               break;
            }
         }
      }

      return handled;
   }

   /**
    * Moves this component to the end of the parent's list. It is then painted last and offered
    * input first.
    */
   public final void bringToFront() {
      if (this.parent != null) {
         this.parent.children.removeElement(this);
         this.parent.children.insertElementAt(this, this.parent.children.size());
      }
   }

   /**
    * Subtracts this component's position, then each ancestor's in turn.
    */
   protected final Position toLocal(Position pos) {
      Position result = new Position(pos.getX() - this.x, pos.getY() - this.y);
      if (this.parent != null) {
         result = this.parent.toLocal(result);
      }

      return result;
   }

   public final boolean contains(Position pos) {
      Position localPos = this.toLocal(pos);
      return localPos.isWithin(0, 0, this.getWidth(), this.getHeight()) && this.isVisible();
   }

   /**
    * This component ticks before its children.
    */
   public final void update(long duration) {
      this.onTick(duration);
      int childCount = this.children.size();

      for(int i = 0; i < childCount; ++i) {
         ((UiComponent)this.children.elementAt(i)).update(duration);
      }

   }

   protected void onTick(long duration) {
   }

   /**
    * A hidden component paints nothing, and neither do its children. Its dirty flag also stays set
    * until it is shown again.
    */
   public final void paint(Graphics g) {
      if (this.isVisible()) {
         this.refreshCache(false);
         int width = this.getWidth();
         int height = this.getHeight();
         int offsetX = this.getX();
         int offsetY = this.getY();
         // The clip starts as this component's own box in its parent's content coordinates and is
         // then narrowed to the parent's clip.
         this.clipBounds.set(offsetX, offsetY, width, height);
         if (this.parent != null) {
            // The parent's clipBounds is held in the grandparent's coordinates, so it is shifted
            // into the parent's frame for the intersection and shifted back at once. The parent's
            // stored value must come out unchanged because its remaining children read it too.
            this.parent.clipBounds.translate(-this.parent.x, -this.parent.y);
            this.clipBounds.intersect(this.parent.clipBounds);
            this.parent.clipBounds.translate(this.parent.x, this.parent.y);
         }

         Graphics cacheGraphics = g;
         boolean saveToCache = this.cache != null && this.isDirty();
         // A clean cache is reused as is, and renderContent and the children are skipped entirely.
         // Anything that changes appearance must therefore call markDirty, or the old image keeps
         // showing.
         if (this.cache != null && !this.dirty) {
            g.setClip(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height);
            g.drawImage(this.cache, offsetX, offsetY, this.getEffectiveOpacity());
         } else {
            if (saveToCache) {
               cacheGraphics = this.cache.getGraphics();
               cacheGraphics.translate(-offsetX, -offsetY);
            }

            cacheGraphics.setClip(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height);
            this.renderContent(cacheGraphics);
            // Dirty is cleared before the children paint. If a child calls markDirty during its
            // paint, the flag goes up again and this component redraws on the next frame.
            this.dirty = false;
            // Children are positioned relative to this component's padded origin. This offset and
            // the reverse one after the loop use the same values and must stay paired.
            cacheGraphics.translate(offsetX + this.paddingX, offsetY + this.paddingY);
            int childCount = this.children.size();

            for(int i = 0; i < childCount; ++i) {
               UiComponent child = (UiComponent)this.children.elementAt(i);
               cacheGraphics.setClip(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height);
               child.paint(cacheGraphics);
            }

            cacheGraphics.translate(-(offsetX + this.paddingX), -(offsetY + this.paddingY));
            cacheGraphics.setClip(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height);
            cacheGraphics.setClip(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height);
            this.postPaint(cacheGraphics);
            // This undoes the shift applied when the cache graphics was opened, keeping that pair
            // symmetric.
            if (saveToCache) {
               cacheGraphics.translate(offsetX, offsetY);
            }

            if (this.cache != null) {
               g.setClip(this.clipBounds.x, this.clipBounds.y, this.clipBounds.width, this.clipBounds.height);
               g.drawImage(this.cache, offsetX, offsetY, this.getEffectiveOpacity());
            }

         }
      }
   }

   public abstract void renderContent(Graphics g);

   public void postPaint(Graphics g) {
   }

   /**
    * Takes the size the component asks for, within the screen.
    */
   public void pack() {
      this.applySize(repainter.getWidth(), repainter.getHeight());
   }
}
