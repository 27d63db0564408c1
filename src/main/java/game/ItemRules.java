package game;

/**
 * The rules that tie an item's action category to what may be done with it.
 */
public final class ItemRules {

    private ItemRules() {
    }

    /**
     * Items of these categories are used from the inventory; plain items are not.
     */
    public static boolean matches(ActionType category) {
        return category == ActionType.USE || category == ActionType.EAT || category == ActionType.READ
            || category == ActionType.MAGIC || category == ActionType.MISSILE || category == ActionType.SPELL;
    }

    public static boolean blocks(ActionType category) {
        return category == ActionType.NONE || category == ActionType.GENERAL;
    }

    public static int baseMultiplier() {
        return 2;
    }

    /**
     * Food, charms and ammo come back with one charge per rank of the creature.
     */
    public static int chargesFor(ActionType category, Creature creature) {
        // EAT always gives one charge. Every other category gives one per rank, at least 1: rank 3
        // gives 3, rank 0 gives 1.
        return category == ActionType.EAT ? 1 : Math.max(1, creature.getRank());
    }
}
