/*
 * A list row made of one TextBox child that shows a label and carries a data object for the list's
 * owner. The constructors chain to one that configures the box for a locked or highlighted look,
 * using padding taken from the font width. setSelected recolours the box's fill, border and inner
 * parts whenever the selection state is set. Subclasses such as InventoryListItem override it to
 * rewrite the text as well.
 */
package ui.list;

import game.ui.UiComponent;

import platform.Canvas;
import platform.Font;
import platform.Graphics;

import logging.Log;
import logging.Logger;

import platform.Options;

import ui.Colour;

import widget.TextBox;

// Item is owned by a list...
public class ListItem extends UiComponent
                      implements View
{
	private static Logger log = Log.getLogger("DwellerListItem");
	
	/**
	 * Every constructor uses this label colour; because it is public and static, changing it
	 * affects rows built afterwards.
	 */
	public static Colour defaultColors = Colour.WHITE;	

	protected TextBox content;
	
	private String label;
	private boolean highlighted;
	private boolean selectable;
	private boolean locked;
	private Object data;
	
	public ListItem(Canvas canvas, String label, boolean highlighted, boolean selectable, boolean locked)
	{
		this(Options.getFont(), canvas, label, highlighted, selectable, locked);
	}

	public ListItem(Font font, Canvas canvas, String label, boolean highlighted, boolean selectable, boolean locked)
	{
		// Padding is half the font width on wide canvases and a quarter otherwise: a width of 8
		// gives 4 or 2.
		this(font, canvas, label, defaultColors, canvas.isWide() ? font.getWidth() / 2 : font.getWidth() / 4, highlighted, selectable, locked);
	}

	public ListItem(Font font, Canvas canvas, String label, int padding, boolean highlighted, boolean selectable, boolean locked)
	{
		this(font, canvas, label, defaultColors, padding, highlighted, selectable, locked);
	}

	public ListItem(Font font, Canvas canvas, String label,
	                Colour color, int padding, boolean highlighted, boolean selectable, boolean locked)
	{
		// A preferred width of Integer.MAX_VALUE is the value BoxLayout treats as stretchable; the
		// height uses 0x7FFFFFFE.
		super(0, 0, Integer.MAX_VALUE, 0x7FFFFFFE);

		this.label = label;
		this.highlighted = highlighted;

		// Always drawn highlighted, whatever was passed in.
		this.highlighted = true;
		
		// Should we allow selection of this item?
		this.selectable = selectable;

		this.locked = locked;

		content = new TextBox(0, 0, Integer.MAX_VALUE, font);
		content.setPadding(4, padding);

		if(locked)
			content.setFillColor(Colour.TRANSPARENT.argb);

		// This tests the constructor argument, which shadows the field set to true above.
		if(highlighted)
		{
			content.setBorderColor(Colour.TRANSPARENT.argb);
			content.setInnerColor(Colour.TRANSPARENT.argb);
		}

		content.setAlignment(2);
		
		content.setText(label, color);
		content.setWrap(false);
		// Locked rows have a disabled box as well as a transparent fill.
		content.setEnabled(!locked);
		addChild(content);
	}

	public final void setOpacity(int alpha)
	{
		content.setOpacity(alpha);
	}

	public final void setColorScheme(Colour cs)
	{
		content.setColor(cs);
	}

	// Update the screen to reflect whether or not the item is selected.
	public void setSelected(boolean selected)
	{
		// Selected and unselected selectable rows both use 0xFF333333; only a selected row that is
		// not selectable gets 0xFF555555. Since highlighted is always true, the border and inner
		// colours match the fill.
		int sel = 0xFF333333;
		
		// Locked items look the same whether selected or not.
		if(locked)
			sel = Colour.TRANSPARENT.argb;
		else if(selected && !this.selectable)
			sel = 0xFF555555;

		content.setFillColor(sel);
		content.setBorderColor(highlighted ? sel : 0xFF666666);
		content.setInnerColor(highlighted ? sel : 0xFF222222);
	}

	// +++ UiComponent

	public void applySize(int w, int h)
	{
		super.applySize(w, h);
	}

	public void renderContent(Graphics g)
	{
	}

	// +++ View

	public String getLabel()
	{
		return label;
	}
	
	/**
	 * Whatever the owner attaches; InventoryListItem expects an Item here.
	 */
	public Object getData()
	{
		return data;
	}
	
	public void setData(Object payload)
	{
		this.data = payload;
	}

	public void refresh()
	{
		// Leaves the row blank until text is set again.
		content.clearText();
	}

	/**
	 * Lays the text out once it is complete.
	 */
	public void finish()
	{
		content.finishEditing();
	}
}
