/*
 * A scrolling, selectable column of View rows. Items are kept twice: in the items Vector for
 * indexing, and as children of an inner BoxLayout that stacks them. Scrolling sets that layout's y
 * to minus the scroll position, which scrollOffset holds in 256ths of a pixel. Keys step the
 * selection once the edge of the selected row in that direction is in view, and otherwise scroll
 * 10 pixels. Pointer handlers select on hover, scroll on drag, turn a fling into a velocity that
 * onTick decays, and turn a release into EXIT or MOVE_CENTER. Most item and selection methods
 * synchronize on the list.
 */
package ui.list;

import core.Direction;
import core.Position;

import game.GameCommand;
import game.GameHandler;
import game.ui.UiComponent;

import platform.Graphics;
import platform.KeyEvent;

import logging.Log;
import logging.Logger;

import java.util.Enumeration;
import java.util.Vector;

import ui.GameUI;
import ui.layout.BoxLayout;
import ui.menu.BaseMenu;

// A large visual list of items.
public class ItemList extends UiComponent
{
	private static Logger log = Log.getLogger("List");
	
	// Vertical scroll amount in 1/256 pixels.
	private int scrollOffset = 0;

	// Spacing in between list items
	private int itemSpacing = 0;
	
	// Scroll velocity for momentum, in 1/256 pixels per second
	private int scrollVelocity = 0;

	// The selected list item. The one drawn with the focus
	// effect is basically the selected one.
	private int selectedIndex = -1;

	// The items in the list.
	private Vector items = new Vector();

	/**
	 * When cleared, a release no longer selects a row or sends a command.
	 */
	private boolean clickable = true;
	private boolean scrollable = true;

	// Orientation 1: items are stacked along their heights.
	private BoxLayout layout = new BoxLayout(1);
	
	public final void disableScrolling()
	{
		scrollable = false;
	}

	public final void setItemSpacing(int spacing)
	{
		this.itemSpacing = spacing;
	}
	
	public final void disableClick()
	{
		clickable = false;
	}
	
	public final synchronized int getItemsHeight()
	{
		// This is the scrollable extent that every viewport check below compares with the list's
		// own height.
		return layout.getHeight();
	}

	public final int measureRange(int start, int limit)
	{
		// start is clamped to 0..size-1 and limit to 0..size, and each row adds its height plus
		// itemSpacing; with heights 20 and 30 and spacing 2, measureRange(0, 1) is 22, the top of
		// row 1.
		start = Math.max(0, Math.min(size() - 1, start));
		limit = Math.min(size(), Math.max(0, limit));
		int sz = 0;

		for(int ii = start; ii < limit; ii++)
		{
			sz += getItem(ii).getHeight() + itemSpacing;
		}

		return sz;
	}
	
	public ItemList(int x, int y, int w, int h)
	{
		super(x, y, w, h);
		
		addChild(layout);
		
		debugColor = 0xFF00FF00;
	}

	public final synchronized void appendItem(View li)
	{
		// Both containers change together so that index lookups and the drawn order agree.
		layout.addLast((UiComponent)li);
		items.addElement(li);
		
		refreshSelection();
		
		// With no selection, the new row's index becomes the selection.
		if(!hasSelection())
			selectedIndex = items.size() - 1;
	}

	public final synchronized void prependItem(View li)
	{
		layout.addFirst((UiComponent)li);
		items.insertElementAt(li, 0);
		
		refreshSelection();
		
		if(!hasSelection())
			selectedIndex = 0;
	}

	public final boolean isEmpty()
	{
		return size() == 0;
	}

	public final synchronized int size()
	{
		return items.size();
	}
	
	public final View getSelectedItem()
	{
		return getItem(selectedIndex);
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final synchronized void clear()
	{
		// The selection stays at 0 even though the list becomes empty, so hasSelection is true
		// while getSelectedItem returns null.
		selectedIndex = 0;
		setScrollY(0);
		
		items.removeAllElements();
		layout.removeAllChildren();
		
		refreshSelection();
	}

	public final void removeFirst()
	{
		removeAt(0);
	}

	public final synchronized void removeAt(int index)
	{
		if(index < 0 || index >= size())
			return;

		View selected = getItem(index);

		// With the last item selected, or an item before the selected one removed, the selection
		// moves up one so it stays on its item and in range after removal.
		if((selectedIndex == size() - 1 && size() > 1) || index < selectedIndex)
			selectedIndex--;

		items.removeElement(selected);
		layout.removeChild((UiComponent)selected);

		refreshSelection();
	}

	public final synchronized Enumeration getItems()
	{
		return items.elements();
	}

	public final synchronized int indexOf(View item)
	{
		return items.indexOf(item);
	}
	
	public final synchronized View getItem(int index)
	{
		// Negative indexes and an empty list give null; an index past the end still reaches
		// elementAt, which throws.
		if(items.size() == 0 || index < 0)
		{
			return null;
		}

		return (View)items.elementAt(index);
	}

	public final synchronized View getLastItem()
	{
		if(items.size() == 0)
		{
			return null;
		}

		return (View)items.elementAt(items.size() - 1);
	}

	// +++ UiComponent

	public void applySize(int w, int h)
	{
		super.applySize(w, h);
	}
	
	private final synchronized void scrollToIndex(int idx)
	{
		if(idx < 0 || idx > items.size() - 1)
			return;
		
		final int scrollMaxY = getItemsHeight();
		final int viewPortHeight = getHeight();

		// When all rows fit the viewport, the list is held at the top.
		if(scrollMaxY <= viewPortHeight)
		{
			setScrollY(0);
			return;
		}
	
		int pos = 0;

		// pos starts at the top of the row, and rows shorter than the viewport are centred: a top
		// of 200, a height of 40 and a viewport of 100 give 200 + 20 - 50 = 170, which setScrollY
		// then clamps.
		pos = measureRange(0, idx);

		// Every caller here passes selectedIndex as idx, so the selected row's height is that
		// row's height.
		final int itemHeight = getItem(selectedIndex).getHeight();
		
		if(itemHeight < viewPortHeight)
			pos += (itemHeight / 2) - (viewPortHeight / 2);

		setScrollY(pos);
	}
	
	public final synchronized void refreshSelection()
	{
		final int listSize = items.size();

		for(int ii = 0; ii < listSize; ii++)
		{
			View li = (View)items.elementAt(ii);
			// One row at most is told it is selected; none is when the index is -1 or out of
			// range.
			li.setSelected(ii == selectedIndex);
		}

		markDirty();
	}
	
	public final synchronized void selectNext()
	{
		final int oldIndex = selectedIndex;

		// Past the last row the selection wraps to 0; on a one-row list the index does not change,
		// so the list scrolls 10 pixels instead.
		if(selectedIndex < items.size() - 1)
			selectedIndex ++;
		else if(selectedIndex == items.size() - 1)
			selectedIndex = 0;

		scrollVelocity = 0;
		refreshSelection();
		
		if(selectedIndex != oldIndex)
			scrollToIndex(selectedIndex);
		else
			scrollBy(10);
	}
	
	public final synchronized void selectPrevious()
	{
		final int oldIndex = selectedIndex;

		// From row 0 the selection wraps to the last row; a selection of -1 is left unchanged and
		// the list scrolls up instead.
		if(selectedIndex > 0)
			selectedIndex--;
		else if(selectedIndex == 0)
			selectedIndex = items.size() - 1;
		
		scrollVelocity = 0;
		refreshSelection();
		
		if(selectedIndex != oldIndex)
			scrollToIndex(selectedIndex);
		else
			scrollBy(-10);
	}

	public void reset()
	{
		selectedIndex = 0;
		scrollVelocity = 0;
		refreshSelection();
		scrollToIndex(selectedIndex);
	}

	public void selectIndex(int i)
	{
		if(i < 0 || i >= size())
			return;
		
		selectedIndex = i;
		scrollVelocity = 0;
		refreshSelection();
		scrollToIndex(selectedIndex);
	}

	// ======== Begin viewport

	private final int getScrollY()
	{
		// Drops the 8 fractional bits: 2560 gives 10 pixels.
		return (scrollOffset >> 8);
	}
	
	public final void scrollBy(int delta)
	{
		int viewportHeight = getHeight();
		
		if(getItemsHeight() <= viewportHeight)
			return;

		final int pdelta = (delta << 8);
		// Out-of-range results go through setScrollY, which also places the layout; only the
		// in-range case shifts it by delta directly.
		scrollOffset += pdelta;
		
		if(scrollOffset < 0)
			setScrollY(0);
		else if(getScrollY() > getItemsHeight() - viewportHeight)
			setScrollY(getItemsHeight() - viewportHeight);
		else
		{
			layout.setY(layout.getY() - delta);
			markDirty();
		}
	}
	
	public final void setScrollY(int y)
	{
		// Clamp to the scrollable range.
		int viewportHeight = getHeight();
		
		// The lower bound is always applied, but the upper one only when the rows are taller than
		// the viewport; otherwise any y of 0 or more is kept.
		if(y < 0)
			y = 0;
		else if(y > getItemsHeight() - viewportHeight &&
				getItemsHeight() > viewportHeight)
			y = getItemsHeight() - viewportHeight;

		scrollOffset = (y << 8);

		log.debug("vpy = " + scrollOffset + " y = " + this.y + " w = " + getWidth() + " h = " + getHeight());
		
		layout.setY(-y);
		markDirty();
	}

	private final void accelerate(int dY)
	{
		scrollVelocity += (dY << 8);
	}
	
	private final void setVelocity(int dY)
	{
		scrollVelocity = (dY << 8);
	}

	public final void onTick(long delta)
	{
		if(scrollVelocity == 0)
			return;

		int viewportHeight = getHeight();

		// Velocity in 256ths per second, times elapsed milliseconds, over 1000 gives this tick's
		// step: 25600 over 20 ms moves 512, which is 2 pixels.
		int dYScaled = (int)(((scrollVelocity * delta) / 1000));

		scrollOffset += dYScaled;

		// Reaching either end stops the momentum.
		if(getScrollY() < 0)
		{
			scrollVelocity = 0;
			scrollOffset = 0;
		}
		else if(getScrollY() > getItemsHeight() - viewportHeight)
		{
			scrollVelocity = 0;
			setScrollY(getItemsHeight() - viewportHeight);
		}

		// Keeps 1000 minus 95% of delta, per mille, of the velocity: at 20 ms it keeps 981/1000,
		// and at 1053 ms or more the result is zero or changes sign.
		scrollVelocity = (int)((scrollVelocity * (1000 - ((950 * delta) / 1000))) / 1000);

		layout.setY(-getScrollY());
		markDirty();
	}

	// ======== End viewport
	public final boolean hasSelection()
	{
		return selectedIndex >= 0;
	}

	public final synchronized View getItemAt(Position p)
	{
		if(!contains(p))
			return null;

		p = toLocal(p);
		int py = p.getY();

		// Rows are walked from the scrolled top, each spanning its height plus itemSpacing; a y on
		// a shared edge matches the earlier row.
		int y = -getScrollY();

		for(Enumeration i = items.elements(); i.hasMoreElements(); )
		{
			View item = (View)i.nextElement();
			final int h = item.getHeight() + itemSpacing;
			
			if(py >= y && py <= y + h)
				return item;
			
			y += h;
		}

		return null;
	}

	public final synchronized void selectAt(Position p)
	{
		View item = getItemAt(p);

		if(item == null)
		{
			// Pointing at no row clears the selection to -1.
			selectedIndex = -1;
			refreshSelection();
			return;
		}
		
		selectedIndex = items.indexOf(item);
		scrollVelocity = 0;
		refreshSelection();
	}

	// true if the visible area includes the top.
	public final boolean isAtTop()
	{
		final int currentPos = measureRange(0, getSelectedIndex());
		
		// Compares the scroll with the selected row's top; with a selection of -1 that top is 0,
		// so only an unscrolled list counts as at the top.
		return (getScrollY() <= currentPos);
	}

	// true if the visible area includes the bottom
	public final boolean isAtBottom()
	{
		if(isEmpty() || !hasSelection())
			return true;
		
		final int currentPos = measureRange(0, getSelectedIndex());
		final int currentHeight = getSelectedItem().getHeight();

		return (currentPos + currentHeight <= getScrollY() + getHeight());
	}

	// ======== Begin Events
	
	public boolean handleKey(KeyEvent e)
	{
		log.debug("handleKey() " + e + " parent = " + parent);
		
		// Only the GLOBAL commands for the key are checked; the first MOVE_UP or MOVE_DOWN found
		// is consumed, and anything else goes to the parent.
		for(Enumeration i = GameCommand.getCommandsFor(e.keyCode, "GLOBAL").elements();
			i.hasMoreElements(); )
		{
			GameCommand action = (GameCommand)i.nextElement();
			
			if(action == GameCommand.MOVE_UP)
			{
				if(isAtTop())
				{
					selectPrevious();
				}
				else
				{
					scrollBy(-10);
				}
				
				return true;
			}
			else if(action == GameCommand.MOVE_DOWN)
			{
				if(isAtBottom())
				{
					selectNext();
				}
				else
				{
					scrollBy(10);
				}
				
				return true;
			}
		}

		return parent.handleKey(e);
	}

	private boolean dragging = false;

	public boolean handleHover(Position abs)
	{
		if(!contains(abs))
		{
			log.debug("handlePointerPressed() NOT WITHIN");
			return false;
		}

		log.debug("handlePointerPressed()");

		selectAt(abs);
		// dragging is set here so that a following fling or release is handled.
		dragging = true;

		return true;
	}
	
	public boolean dispatchEvent(Direction input, Position abs, Position dragStart, int dx, int dy)
	{
		if(!contains(dragStart))
		{
			return false;
		}

		// Momentum is cancelled and the drag delta scrolls directly, but only for drags that
		// started inside the list.
		scrollVelocity = 0;
		dragging = true;
		scrollBy(dy);
		markDirty();
		
		return true;
	}
	
	public boolean handleClick(Position abs, int dx, int dy)
	{
		if(!dragging)
			return false;
		
		log.debug("handlePointerFlinged()");
		
		dragging = false;
		
		// If directions don't match, set the scroll speed to the fling.
		// If directions do match, add the fling velocity on to the scroll
		// velocity.
		if(Direction.isNotAdjacent(Direction.directionBetween(0, 0, dx, dy), Direction.directionBetween(0, 0, 0, scrollVelocity)))
		{
			setVelocity(dy);
		}
		else
		{
			accelerate(dy);
		}

		return true;
	}

	public boolean handleGesture(Position start, Position rel, long totalDelta, boolean dragging)
	{
		// Acts only on a release after a hover or drag in the list, and only once the gesture
		// reports it is no longer dragging.
		if(!this.dragging || dragging)
			return false;

		log.debug("handlePointerReleased()");
		scrollVelocity = 0;
		this.dragging = false;
		
		if(contains(start) && clickable)
		{
			GameUI screen = GameHandler.getInstance().getCurrentScreen();

			selectAt(start);

			// A tap off every item sends EXIT, on an item MOVE_CENTER; a menu shown over the screen
			// takes it itself.
			GameCommand command = getSelectedIndex() < 0 ? GameCommand.EXIT : GameCommand.MOVE_CENTER;
			if(parent instanceof BaseMenu)
			{
				((BaseMenu)parent).handleCommand(command);
			}
			else
			{
				screen.dispatchCommand(command);
			}

			return true;
		}

		return false;
	}

	public final synchronized void renderContent(Graphics g)
	{
	}

}
