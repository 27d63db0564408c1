/*
 * Lists the player's equipment, one row for each slot that is not fixed, showing the slot category
 * with either the equipped item's name and charges or a "none" text. Each row carries its slot
 * type as data. Selecting a row opens the inventory page for that type with this menu as parent,
 * and left and right moves are consumed.
 */
package ui;

import core.Localiser;
import dungeon.EffectDataConstants;
import game.Equipment;
import game.GameCommand;
import game.GameHandler;
import game.Item;
import logging.Log;
import logging.Logger;
import ui.list.View;
import ui.list.EquipmentListItem;

public class EquipmentMenu extends MenuUI {

	private static Logger log = Log.getLogger("EquipmentUI");

	private Equipment equipment;

	public EquipmentMenu(GameHandler game) {
		super(Localiser.get("TITLE_EQUIPMENT"), game, false);
		equipment = game.getPlayer().getEquipment();
		for (int ix = 0; ix < equipment.getSlotCount(); ix++) {
			if (!equipment.isSlotFixed(ix)) {
				int slotType = equipment.getSlotType(ix);
				Item equip = equipment.getItemOfType(slotType);
				String category = EffectDataConstants.nameOf(slotType);
				String desc = "";
				if (equip != null) {
					desc = Localiser.get("ITEMCATEGORY_" + category) + ": " +
							"{i:" + equip.getMoveSpeed() + "} " + equip.getDisplayName(false);
					if (equip.hasCharges()) {
						desc += " - " + equip.getCharges() + " " + Localiser.get("CHARGES").toLowerCase();
					}
				} else {
					desc = Localiser.get("ITEMCATEGORY_"+ category) + ": " + Localiser.get("TEXT_NONE");
				}
				// The row data is the slot type, not the slot index, and onSelect unboxes it.
				addItem(desc).setData(new Integer(equipment.getSlotType(ix)));
			}
		}
	}

	/**
	 * Rows ignore the data argument and use EquipmentListItem.
	 */
	protected View createItem(String text, Object data) {
		return new EquipmentListItem(surface, text);
	}

	public int handleCommand(GameCommand cmd) {
		if (cmd == GameCommand.MOVE_RIGHT || cmd == GameCommand.MOVE_LEFT) {
			return 0;
		}
		return super.handleCommand(cmd);
	}

	protected int onSelect() {
		int type = ((Integer) getSelectedData()).intValue();
		game.showInventoryPage(type, this);
		return 0;
	}

}
