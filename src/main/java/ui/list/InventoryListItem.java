/*
 * A list row for an Item held as its data, redrawn as one line of text each time its selection
 * state is set. setSelected builds the line from the item's level, a {i:...} token from
 * getMoveSpeed, a name, charges, and damageAgainst(quickSlot) with the localised GOLD_SHORT text
 * for sellable items. It then adds equipped or quick-slot markers and gives the line to the
 * inherited TextBox in white or light grey. Either creature may be null, and the parts that need
 * it are then left out.
 */
package ui.list;

import platform.Canvas;

import game.Creature;
import game.Item;
import game.Player;

import core.Localiser;

import logging.Log;
import logging.Logger;

import ui.Colour;

public class InventoryListItem extends ListItem
{
	private static Logger log = Log.getLogger("InventoryListItem");

	private Creature equipmentSlot;
	private Creature quickSlot;

	public InventoryListItem(Canvas canvas, String label, Creature equipmentSlot, Creature quickSlot)
	{
		super(canvas, label, false, false, false);
		this.equipmentSlot = equipmentSlot;
		this.quickSlot = quickSlot;

		// The label given to the base constructor is wiped, so no text shows until setSelected
		// runs; setData must hold an Item by then, since getItem casts it.
		content.clearText();
	}

	private Item getItem()
	{
		return (Item)getData();
	}

	// Update the screen to reflect whether or not the item is selected.
	public void setSelected(boolean selected)
	{
		// Cleared first so the rebuilt line is the only text in the box.
		content.clearText();

		String selection = "";
		Colour color = Colour.LIGHTGREY;

		Item item = getItem();

		if(selected)
		{
			color = Colour.WHITE;
		}

		final int count = item.getLevel();
		selection += item.getLevel();
		selection += " ";

		// A level above 1 uses getTooltipName, otherwise getDisplayName; level 3, for instance,
		// gives a line that starts "3 {i:" followed by the move speed.
		if(count > 1)
			selection = selection + "{i:" + item.getMoveSpeed() + "} " + item.getTooltipName(false);
		else
			selection = selection + "{i:" + item.getMoveSpeed() + "} " + item.getDisplayName(false);

		if(item.hasCharges())
			selection = selection + " - " + item.getCharges() + " " + Localiser.get("CHARGES").toLowerCase();

		if(quickSlot != null && item.isSellable())
			selection = selection + " " + item.damageAgainst(quickSlot) + Localiser.get("GOLD_SHORT");

		String extra = "";

		if(equipmentSlot != null && equipmentSlot.isItemEquipped(item))
		{
			// An equipped item is marked ACTIVE when ranged and EQUIPPED otherwise.
			if(item.isRanged())
				extra = " (" + Localiser.get("ACTIVE").toLowerCase() + ")";
			else
				extra = " (" + Localiser.get("EQUIPPED").toLowerCase() + ")";
		}

		// Only the player is cast for the quick-slot check; its
		// marker follows any equipped marker.
		if(equipmentSlot != null && equipmentSlot.isPlayer() &&
		    ((Player)equipmentSlot).isInQuickSlots(item))
		{
			extra = extra + " (" + Localiser.get("INQUICKSLOT").toLowerCase() + ")";
		}

		content.setText(selection + extra, color);

		super.setSelected(selected);
	}

	public String toString()
	{
		// Also needs an Item as data, or the cast or the call fails.
		String s = getClass().getName() + " " + getItem().getTemplateName();
		return s;
	}
}
