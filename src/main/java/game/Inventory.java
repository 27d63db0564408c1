package game;

import area.Effect;
import dungeon.EntityData;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import logging.Log;
import logging.Logger;

/**
 * The inventory of a {@link Creature}.
 */
public class Inventory {
    private static Logger LOG = Log.getLogger("Inventory");
    private Vector items = new Vector();
    private Creature owner;

    /**
     * Creates a new Inventory.
     *
     * @param owner the {@link Creature} who owns this Inventory.
     */
    public Inventory(Creature owner) {
        this.owner = owner;
    }

    /**
     * Loads an inventory from data stream.
     */
    public Inventory(Creature owner, DataInputStream dis) throws IOException{
        LOG.debug("Inventory() loading from stream");
        this.owner = owner;
        int count = dis.readInt();
        for (int i=0; i<count; ++i) {
            Item item = new Item(dis);
            items.insertElementAt(item, items.size());
        }
    }

    /**
     * Saves this inventory to data stream.
     */
    public final void save(DataOutputStream dos) throws IOException {
        // The count is written first so the loading constructor knows how many items follow; the
        // order matches elements(), so a save and load keeps the list order.
        dos.writeInt(items.size());
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            ((Entity) e.nextElement()).save(dos);
        }
    }

    /**
     * Removes the "first" Item from the inventory.
     */
    public final Item removeFirst() {
        // An empty inventory yields null and sends no removal notice to the owner.
        if (items.isEmpty()) return null;
        Item first = (Item) items.elementAt(0);
        items.removeElementAt(0);
        // The owner is told only after the item has left the list, so it sees the new contents.
        owner.notifyRemovedInventory(first);
        logMessage("removeFirstItem() removed = " + first.describe());
        return first;
    }

    /**
     * Checks if the inventory is empty.
     */
    public final boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Removes an Item from the inventory.
     */
    public final Item removeAmount(Item item, int amount) {
        if (!items.contains(item)) {
            return item;
        }
        LOG.debug("remove() " + item + " " + amount);
        Item result = item.splitOff(amount);
        // If result is a fresh copy it is not in the list, so this call removes nothing and the
        // reduced original stays.
        items.removeElement(result);
        LOG.debug("remove() removed item = " + result);
        owner.notifyRemovedInventory(result);
        logMessage("remove() removed = " + result.describe()
                + " original = " + item);
        return result;
    }

    /**
     * Splits an Item in the inventory into two parts.
     */
    public final Item splitStack(Item item, int count) {
        if (!items.contains(item)) {
            return null;
        }
        int level = item.getLevel();
        if (level < count || level == 1)
            return null;
        Item newItem = item.splitOff(count);
        // The new part goes to the end of the list, not into the size-sorted position used by
        // addItem, and the owner is not notified.
        items.addElement(newItem);
        return newItem;
    }
    
    /**
     * Removes an Item from the inventory.
     */
    public final void removeItem(Item item) {
        if (items.contains(item)) {
            items.removeElement(item);
            owner.notifyRemovedInventory(item);
            logMessage("remove() removed = " + item.describe());
        }
    }

    private final void logMessage(String txt) {
        // Every change is followed by a check of the owner's equipment slots, with the text passed
        // as the label.
        owner.getEquipment().verifySlots(txt);
    }

    /**
     * Adds an Item to the inventory.
     *
     * @return the added item. This may differ from the item passed in, if that
     * one was merged with an identical one.
     */
    public final Item addItem(Item item) {
        if (item == null) return null;
        else if (items.contains(item)) {
            return item;
        }
        // see if an identical item exists
        Item stackable = findStackable(item);
        // When stacking, the passed item's count is added to the held stack and the passed item
        // itself is not stored, so callers should use the returned item from then on.
        if (stackable != null) {   // if so, update its count
            stackable.addLevel(item.getLevel());
            logMessage("add() identical");
            return stackable;
        }
        // insert this new item into sorted position
        int i = 0;
        int len = items.size();
        if (len > 0) {
            int siz = item.getSize();
            for (i=0; i<len; ++i) {
                int sz = ((Entity) items.elementAt(i)).getSize();
                if (siz < sz) {
                    break;
                }
            }
        }
        items.insertElementAt(item, i);
        logMessage("add()");
        return item;
    }

    /**
     * Returns the i'th item of the inventory.
     */
    public final Item getItem(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size()-1.
        return (Item) items.elementAt(index);
    }

    /**
     * Searches for and returns an Item with a certain ID number
     */
    public final Item findById(int uid) {
        // Returns the first match when several items share an ID, and null when none does.
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            if (i.getId() == uid) {
                return i;
            }
        }
        return null;
    }

    /**
     * Returns the count of the cheapest item with the given template, or 0 if
     * there is none.
     */
    public final int countOf(EntityData template) {
        // This is the count of one stack, the cheapest, not the total across all stacks that share
        // the template.
        Item item = findFirstOf(template);
        if (item == null) {
            return 0;
        }
        return item.getLevel();
    }

    /**
     * Returns the cheapest Item with a given template or null if there is none
     */
    public final Item findFirstOf(EntityData template) {
        Item best = null;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            // Templates are compared by reference, not with equals.
            if (i.getTemplate() != template)
                continue;
            // The comparison is strict, so when values tie the earlier item in list order is kept.
            if (best == null || (best != null && i.value() < best.value())) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Searches for an Item that is equivalent to the given in the inventory<br>
     * I.e. something that one could logically stack under this one
     */
    public final Item findStackable(Item item) {
        // A destroyed item never stacks, so addItem inserts it as a separate entry.
        if (item.isDestroyed()) {
            return null;
        }
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            if (i.isEquivalentTo(item))
                return i;
        }
        return null;
    }

    /**
     * Returns sum of all items' scaled tiers.
     */
    public final int totalWeight() {
        int weight = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            weight = weight + i.getScaledTier();
        }
        return weight;
    }

    /**
     * Returns the first item of size 17, or null if there is none
     */
    public final Item findSpecial() {
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            if (i.getSize() == 17)
                return i;
        }
        return null;
    }

    /**
     * Checks if some {@link Item} can be carried without adding to the owner's
     * encumberance level.
     */
    public final boolean canCarry(Item item) {
        // Players are never limited, and tier 0 items never count against the limit. For others,
        // reaching the limit exactly is refused: with weight 40, item 10 and limit 50 the result
        // is false.
        if (owner.isMonster())
            return true;
        if (item.getTier() == 0)
            return true;
        return item.getScaledTier() + this.totalWeight() < owner.getCarryLimit();
    }

    /**
     * Returns number of Items in inventory
     */
    public final int size() {
        return items.size();
    }

    /**
     * Returns enumeration of items in pack
     */
    public final Enumeration elements() {
        // The enumeration is over the live vector, so changing the inventory while walking it can
        // skip or repeat items.
        return items.elements();
    }

    /**
     * Checks whether an entity is in the inventory
     */
    public final boolean contains(Entity e) {
        return items.contains(e);
    }

    // --- Item effects -------------------------------------------------------
    /**
     * Accumulates effects of items based on their status
     */
    public final int totalEffect(ActionType statusType, GameMap level, int targetId) {
        int total = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item i = (Item) e.nextElement();
            for (Enumeration elist = i.getEffectsFor(statusType); elist.hasMoreElements();) {
                Effect ef = (Effect) elist.nextElement();
                total = total + ef.apply(level, owner, i, targetId, true).count;
            }
        }
        return total;
    }
}
