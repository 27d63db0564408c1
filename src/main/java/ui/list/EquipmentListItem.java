package ui.list;

import platform.Canvas;

import logging.Log;
import logging.Logger;

import ui.Colour;

public class EquipmentListItem extends ListItem
{
	private static Logger log = Log.getLogger("EquipmentListItem");
	
	public EquipmentListItem(Canvas canvas, String label)
	{
		super(canvas, label, false, false, false);
	}

	// Update the screen to reflect whether or not the item is selected.
	public void setSelected(boolean selected)
	{
		// Selected items show white text, others light grey; the base call then sets the
		// background.
		setColorScheme(selected ? Colour.WHITE : Colour.LIGHTGREY);
		
		super.setSelected(selected);
	}
	
	public String toString()
	{
		String s = getClass().getName();

		return s;
	}
}
