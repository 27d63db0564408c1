/*
 * Callback that an item menu applies to a chosen item.
 */
package ui;

import game.Item;

public interface ItemAction {
    int apply(Item item);
    boolean canApply(Item item);
}
