/*
 * Walks the filled slots of an Equipment in slot order and returns the inventory item behind each
 * id. It reads the live id array on each call, so changes made during iteration are seen.
 * hasMoreElements does not advance; nextElement moves past the slot it returns.
 */
package game;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EquipmentEnumerator implements Enumeration
{
  private Equipment equipment;
  private Inventory items;
  private int index;
  private final Equipment parent;

  public EquipmentEnumerator(Equipment parent, Equipment equipment)
  {
    this.parent = parent;
    index = 0;
    this.equipment = equipment;
    items = Equipment.getOwner(equipment).getInventory();
  }

  public boolean hasMoreElements() {
    for (int i = index; i < Equipment.getItemIds(equipment).length; i++) {
      if (Equipment.getItemIds(equipment)[i] != -1) {
        return true;
      }
    }
    return false;
  }

  public Object nextElement() {
    for (int i = index; i < Equipment.getItemIds(equipment).length; i++) {
      if (Equipment.getItemIds(equipment)[i] != -1) {
        index = (i + 1); return items.findById(Equipment.getItemIds(equipment)[i]);
      }
    }
    throw new NoSuchElementException();
  }
}
