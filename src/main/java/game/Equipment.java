/*
 * Records which of a creature's inventory items sit in each equipment slot. It stores only item
 * ids, with -1 for an empty slot, and looks them up through the owner's inventory. Each layout row
 * is {type, attributes}. An item fits a slot whose type equals the item's getSize() or whose type
 * is -1. Attribute bit 0x1 makes the item's stats count toward the owner, and bit 0x2 marks the
 * slot fixed. equipAt and unequip keep everything in step: they adjust the owner's stats, check
 * every slot against the inventory, then notify the equip or unequip listeners before the change
 * listeners.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import core.ListenerList;
import logging.Log;
import logging.Logger;

public class Equipment {
  private static Logger log = Log.getLogger("Equipment");

  public final ListenerList equipHandlers = new ListenerList();

  public final ListenerList unequipHandlers = new ListenerList();

  public final ListenerList changeHandlers = new ListenerList();

  private int[] itemIds;

  private final int[][] slotLayout;

  private Creature owner;

  /**
   * One {type, attributes} row per equippable item type, used by isEquippable and isBound.
   */
  public static final int[][] slotTypes = { { 9, 1 }, { 11, 1 }, { 15, 1 }, { 13, 1 }, { 14, 1 }, { 12, 1 }, { 16, 1 }, { 25, 1 }, { 10, 1 }, { 8, 0 }, { 19, 0 }, { 20, 0 }, { 22, 3 }, { 21, 3 }, { 23, 3 }, { 27, 3 } };

  /**
   * Ten slots, each taking any item type and having no attribute bits.
   */
  public static final int[][] emptySlots = { { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 } };

  private static final int TYPE = 0;

  private static final int ATTRIBUTES = 1;

  public Equipment(Creature owner, int[][] slotLayout) {
    this.owner = owner;
    this.slotLayout = slotLayout;
    itemIds = new int[slotLayout.length];
    for (int i = 0; i < itemIds.length; i++) {
      itemIds[i] = -1;
    }
  }

  /**
   * Reads one id per slot. The layout itself is not stored, so the caller must pass a layout of
   * the same length that was used when saving.
   */
  public Equipment(Creature parent, int[][] slotLayout, DataInputStream stream) throws IOException {
    this(parent, slotLayout);
    log.debug("Equipment() loading from stream");
    for (int i = 0; i < itemIds.length; i++)
      itemIds[i] = stream.readInt();
  }

  public final void save(DataOutputStream stream) throws IOException
  {
    for (int i = 0; i < itemIds.length; i++)
      stream.writeInt(itemIds[i]);
  }

  /**
   * Only the first slot with a matching type is examined.
   */
  public final boolean hasItemOfType(int type)
  {
    for (int i = 0; i < itemIds.length; i++) {
      if (slotLayout[i][TYPE] == type) {
        return itemIds[i] != -1;
      }
    }
    return false;
  }

  public final int getSlotType(int index) {
    if ((index < 0) || (index >= itemIds.length))
    {
      return -1;
    }
    return slotLayout[index][TYPE];
  }

  public final Item getItemAt(int index) {
    if ((index < 0) || (index >= itemIds.length)) {
      return null;
    }

    return owner.getInventory().findById(itemIds[index]);
  }

  public final Item getItemOfType(int type)
  {
    for (int i = 0; i < itemIds.length; i++) {
      if (slotLayout[i][TYPE] == type)
      {
        return owner.getInventory().findById(itemIds[i]);
      }
    }
    return null;
  }

  public final int indexOfItem(Item item)
  {
    int type = item.getSize();
    int itemId = item.getId();
    for (int i = 0; i < itemIds.length; i++) {
      if (((type == slotLayout[i][TYPE]) || (slotLayout[i][TYPE] == -1)) && 
        (itemIds[i] == itemId))
      {
        return i;
      }
    }
    return -1;
  }

  public final Enumeration getItems() {
    return new EquipmentEnumerator(this, this);
  }

  /**
   * Fills the first empty slot that fits, scanning in slot order. Returns false when every fitting
   * slot is taken.
   */
  public final boolean equip(Item item) {
    log.debug("equip() " + item);
    int type = item.getSize();
    for (int i = 0; i < itemIds.length; i++) {
      if (((type == slotLayout[i][TYPE]) || (slotLayout[i][TYPE] == -1)) && 
        (itemIds[i] == -1)) {
        equipAt(item, i);
        return true;
      }
    }
    return false;
  }

  /**
   * The item is first removed from any slot it already holds, so moving it never leaves it in two
   * places. Then the current occupant is evicted, with its stats subtracted, before the new id is
   * stored. The index is used unchecked, so it must lie within the layout.
   */
  public final boolean equipAt(Item item, int index)
  {
    if ((item.getSize() == slotLayout[index][TYPE]) || (slotLayout[index][TYPE] == -1)) {
      unequip(item);
      unequip(getItemAt(index));
      itemIds[index] = item.getId();
      if ((slotLayout[index][ATTRIBUTES] & 0x1) != 0) {
        owner.addStatsFrom(item);
      }
      verifySlots("equip() " + item.describe());
      equipHandlers.notifyListeners(item);
      changeHandlers.notifyChanged();
      return true;
    }
    return false;
  }

  /**
   * A bad slot is cleared before the exception is thrown, so a caller that catches it finds that
   * slot empty.
   */
  public final void verifySlots(String operation) {
    for (int i = 0; i < itemIds.length; i++)
      if (itemIds[i] != -1) {
        int itemId = itemIds[i];
        Item item = owner.getInventory().findById(itemId);
        if (item == null) {
          itemIds[i] = -1;
          throw new RuntimeException(operation + " There's supposed to be an item here! Id = " + itemId + " index = " + i);
        }
      }
  }

  public final boolean isSlotFixed(int index)
  {
    return (slotLayout[index][TYPE + ATTRIBUTES] & 0x2) != 0;
  }

  public final boolean hasEmptySlot() {
    log.debug("hasEmptySlot() " + itemIds);
    for (int i = 0; i < itemIds.length; i++) {
      if (itemIds[i] == -1) {
        return true;
      }
    }
    return false;
  }

  public final int getSlotCount()
  {
    return itemIds.length;
  }

  public final String toString() {
    String s = "";
    for (int i = 0; i < itemIds.length; i++) {
      s = s + itemIds[i] + ",";
    }
    return s;
  }

  /**
   * Frees only the first slot holding the id. It undoes the stats for 0x1 slots and runs the
   * item's REMOVE effects on the owner, using the world map and rank 1.
   */
  public final boolean unequip(Item item) {
    if (item == null) {
      return false;
    }
    log.debug("remove() " + item);

    int id = item.getId();
    for (int i = 0; i < itemIds.length; i++) {
      if (itemIds[i] == id) {
        log.debug("remove() found it");
        itemIds[i] = -1;
        if ((slotLayout[i][TYPE + ATTRIBUTES] & 0x1) != 0) {
          owner.subtractStatsFrom(item);
        }
        verifySlots("remove() " + item.describe());
        item.applyEffects(ActionType.REMOVE, GameHandler.getInstance().getWorld(), null, owner, 1, false);
        unequipHandlers.notifyListeners(item);
        changeHandlers.notifyChanged();
        return true;
      }
    }

    return false;
  }

  public final void unequipType(int type) {
    for (int i = 0; i < slotLayout.length; i++)
      if (slotLayout[i][TYPE] == type)
        unequip(owner.getInventory().findById(itemIds[i]));
  }

  public final boolean isEquipped(Item item) {
    for (int i = 0; i < itemIds.length; i++) {
      if (itemIds[i] == item.getId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only filled slots are checked, through the inventory item's own status and its template flags.
   */
  public boolean hasStatusFlag(int status) {
    for (int i = 0; i < itemIds.length; i++) {
      if (itemIds[i] != -1)
      {
        if (owner.getInventory().findById(itemIds[i]).hasStatus(status))
          return true;
      }
    }
    return false;
  }

  public static boolean isEquippable(Item item) {
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i][TYPE] == item.getSize()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads bit 0x1 from the first slotTypes row for the item's type; items with no such row are not
   * bound.
   */
  public static boolean isBound(Item item) {
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i][TYPE] == item.getSize()) {
        return (slotTypes[i][TYPE + ATTRIBUTES] & 0x1) != 0;
      }
    }
    return false;
  }

  /**
   * Package-level access used by EquipmentEnumerator.
   */
  static Creature getOwner(Equipment equipment)
  {
    return equipment.owner;
  }

  static int[] getItemIds(Equipment equipment) {
    return equipment.itemIds;
  }

  /**
   * Takes the item out of its slot and gives the slot's index, -1 if it was in none.
   */
  public final int removeItem(Item item) {
    int index = indexOfItem(item);
    unequip(item);
    return index;
  }
}
