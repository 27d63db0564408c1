/*
 * Arranges child components in a row or column and sizes itself from them. layout places the
 * children through LayoutUtil with the configured spacing. It then takes the content size for any
 * dimension whose preference is 0x7FFFFFFE, before the base layout runs. applySize splits the
 * offered length among the children in one of three ways. When everything fits, it shrinks to the
 * total. When only children preferring Integer.MAX_VALUE have to give way, they share the
 * remainder equally. Otherwise each child gets whatever the earlier ones left.
 */
package ui.layout;

import game.ui.UiComponent;

import platform.Graphics;

import java.util.Enumeration;

import layout.LayoutUtil;

// Lays its children out one after another, along their widths or their heights.
public class BoxLayout extends UiComponent
{
	// 0 sizes children along their widths, 1 along their heights.
	private int orientation = 0;

	/**
	 * Gap between neighbouring children, counted count - 1 times in applySize; it stays 0 in this
	 * class.
	 */
	private int spacing = 0;

	public BoxLayout()
	{
		// 0x7FFFFFFE as the preferred size marks both dimensions to be fitted to the content in
		// layout.
		super(0, 0, 0x7FFFFFFE, 0x7FFFFFFE);
		debugColor = 0xFF0000FF;
	}
	
	public BoxLayout(int orientation)
	{
		super(0, 0, 0x7FFFFFFE, 0x7FFFFFFE);
		this.orientation = orientation;
		debugColor = 0xFF0000FF;
	}

	public void addFirst(UiComponent node)
	{
		insertChild(node, 0);
	}

	public void addLast(UiComponent node)
	{
		addChild(node);
	}

	protected void distributeChildren()
	{
		if(orientation == 0)
		{
			LayoutUtil.placeLeftToRight(getChildren(), spacing);
		}
		else
		{
			LayoutUtil.placeTopToBottom(getChildren(), spacing);
		}

		markDirty();
	}
	
	// +++ UiComponent

	protected void layout()
	{	
		distributeChildren();

		// Only a dimension left at the fit-to-content preference is resized; a fixed preference
		// keeps its value.
		if(prefWidth == 0x7FFFFFFE)
			width = getContentWidth();

		if(prefHeight == 0x7FFFFFFE)
			height = getContentHeight();

		super.layout();
	}

	public void applySize(int w, int h)
	{
		super.applySize(w, h);

		final int count = getChildCount();

		if(count == 0)
			return;

		// horizontal is true for orientation 1, where children are measured and divided along
		// their heights.
		final boolean horizontal = (orientation == 1);
		final int limit = horizontal ? h : w;
		int total = 0;
		int dynCount = 0;
		int dynTotal = 0;

		for(Enumeration i = getChildren(); i.hasMoreElements(); )
		{
			final UiComponent child = (UiComponent)i.nextElement();
			final int sz;

			if(horizontal)
			{
				sz = child.getHeight();
				total += sz;

				// A preferred size of Integer.MAX_VALUE marks a child that can stretch; its
				// current size is summed separately so it can be handed back in the second case.
				if(child.getPrefHeight() == Integer.MAX_VALUE)
				{
					dynCount ++;
					dynTotal += sz;
				}
			}
			else
			{
				sz = child.getWidth();
				total += sz;
				
				if(child.getPrefWidth() == Integer.MAX_VALUE)
				{
					dynCount ++;
					dynTotal += sz;
				}
			}
		}

		// For example, heights 20, 30 and 40 with spacing 5 give a total of 90 + 10 = 100.
		final int requestedSpacing = (count - 1) * spacing;
		total += requestedSpacing;

		// Children fit: shrink to their total size.
		if(total < limit)
		{
			if(horizontal)
			{
				width = getContentWidth();
				height = total;
			}
			else
			{
				width = total;
				height = h;
			}

			return;
		}

		// Got extra size to be divided up - but only if there are dynamic fields!
		if(total - dynTotal <= limit && dynCount != 0 )
		{
			final int free = (limit - (total - dynTotal)) / dynCount;

			for(Enumeration i = getChildren(); i.hasMoreElements(); )
			{
				final UiComponent child = (UiComponent)i.nextElement();

				if(horizontal && child.getPrefHeight() == Integer.MAX_VALUE)
				{
					child.applySize(w, free);
				}
				else if(!horizontal && child.getPrefWidth() == Integer.MAX_VALUE)
				{
					child.applySize(free, h);
				}
			}

			width = w;
			height = h;
			return;
		}

		// Otherwise each child gets whatever space the previous ones left.
		int occupied = 0;

		for(Enumeration i = getChildren(); i.hasMoreElements(); )
		{
			final UiComponent child = (UiComponent)i.nextElement();

			if(horizontal)
			{
				child.applySize(w, limit - occupied);
				occupied += child.getHeight();
			}
			else
			{
				child.applySize(limit - occupied, h);
				occupied += child.getWidth();
			}
		}

		width = w;
		height = h;
	}

	public void renderContent(Graphics g)
	{
	}
}
