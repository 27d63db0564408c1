/*
 * Defines a closed set of named action kinds. Each kind is a shared static instance that carries
 * an energy value. byName turns a name string back into its instance by scanning the ACTIONS
 * table. toString returns that same name, so every instance listed there can be looked up again by
 * its name.
 */
package game;

import logging.Log;
import logging.Logger;

public class ActionType {
    private static Logger actionLogger = Log.getLogger("Action");

    // properties
    private int energy;
    /**
     * This is the key byName matches against, and it is also the text toString returns.
     */
    private String name;
    
    // public actions
    public static ActionType NONE = new ActionType("NONE", 100);
    /**
     * Every action here starts at 100 energy. Creature.getActionCost derives the real cost from
     * this value, adjusting it for agility and haste.
     */
    public static ActionType MOVE = new ActionType("MOVE", 100);
    public static ActionType MELEE = new ActionType("MELEE", 100);
    public static ActionType MISSILE = new ActionType("MISSILE", 100);
    public static ActionType SPELL = new ActionType("SPELL", 100);

    public static ActionType OPEN = new ActionType("OPEN", 100);
    public static ActionType CLOSE = new ActionType("CLOSE", 100);
    public static ActionType DISARM = new ActionType("DISARM", 100);
    public static ActionType PICKUP = new ActionType("PICKUP", 100);
    public static ActionType DROP = new ActionType("DROP", 100);
    public static ActionType EQUIP = new ActionType("EQUIP", 100);
    public static ActionType REMOVE = new ActionType("REMOVE", 100);
    public static ActionType EAT = new ActionType("EAT", 100);
    public static ActionType USE = new ActionType("USE", 100);

    public static ActionType SEARCH = new ActionType("SEARCH", 100);
    public static ActionType UNLOCK = new ActionType("UNLOCK", 100);
    public static ActionType PICKLOCK = new ActionType("PICKLOCK", 100);
    public static ActionType TRIGGER = new ActionType("TRIGGER", 100);
    public static ActionType ACTIVATE = new ActionType("ACTIVATE", 100);
    public static ActionType BLOCK = new ActionType("BLOCK", 100);
    
    public static ActionType ONKILL = new ActionType("ONKILL", 100);
    public static ActionType ONUSE = new ActionType("ONUSE", 100);
    public static ActionType ONACTION = new ActionType("ONACTION", 100);

    public static ActionType READ = new ActionType("READ", 100);
    public static ActionType MAGIC = new ActionType("MAGIC", 100);
    public static ActionType GENERAL = new ActionType("GENERAL", 100);
    
    // move away
    public static ActionType ON_MOVE_FROM = new ActionType("ONMOVEFROM", 100);
    
    /**
     * Lookup table for byName; an instance left out of it cannot be found by name. ON_MOVE_FROM is
     * registered under "ONMOVEFROM", so that string resolves to it, not the field name.
     */
    private static final ActionType[] ACTIONS = new ActionType[] {
        NONE, MOVE, MELEE, MISSILE, SPELL,    
        OPEN, CLOSE, DISARM, PICKUP, DROP, EQUIP, REMOVE, EAT, USE,
        SEARCH, PICKLOCK, UNLOCK, TRIGGER, ACTIVATE, BLOCK, ONKILL, ONUSE, ONACTION,
        ON_MOVE_FROM, READ, MAGIC, GENERAL
    };
    
    /**
     * The constructor is private, so the static instances above are the only ones that exist.
     */
    private ActionType(String name, int energy) {
        this.name = name;
        this.energy = energy;
    }

    public final int getEnergy() {
        return energy;
    }
    
    public final String getName() {
        return name;
    }
    
    /**
     * Does a linear, case-sensitive scan of ACTIONS. An unknown name or a null name falls through
     * to null, so callers must check the result.
     */
    public final static ActionType byName(String name) {
        for (int i = 0; i < ACTIONS.length; ++i) {
            if (ACTIONS[i].name.equals(name)) {
                return ACTIONS[i];
            }
        }
        return null;
    }
    
    public final String toString() {
        return name;
    }
}
