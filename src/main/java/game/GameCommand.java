/*
 * Defines a fixed set of game commands, each bound to at most two input slots, plus a static
 * name-keyed registry that the static methods walk. Each constant registers itself by name in its
 * constructor, so COMMANDS_BY_NAME must be initialised before them. Bindings change through
 * setSlot, clearSlot and configure, and getCommandsFor looks them up by slot. save persists them
 * to the "cmds" storage record and load restores them in the same layout. Display names come from
 * Localiser and can be re-read with refreshDisplayNames.
 */
package game;

import core.Localiser;
import logging.Log;
import logging.Logger;
import platform.Storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GameCommand {

    private static Logger LOGGER = Log.getLogger("GameCommand");

    /**
     * Maps each non-empty command name to its constant. It sits above the constants because their
     * constructors put into it during static initialisation, and declared later it would still be
     * null then. A name used twice keeps only the later constant.
     */
    private static Hashtable COMMANDS_BY_NAME = new Hashtable();

    /**
     * Every constant starts unbound on both slots (Integer.MAX_VALUE) and unfixed. The last
     * argument is only returned by getCode and plays no part in slot lookup.
     */
    public static GameCommand MOVE_DOWN_LEFT = new GameCommand("CMD_MOVE_DOWNLEFT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 22);
    public static GameCommand MOVE_DOWN = new GameCommand("CMD_MOVE_DOWN",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 21);
    public static GameCommand MOVE_DOWN_RIGHT = new GameCommand("CMD_MOVE_DOWNRIGHT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 20);
    public static GameCommand MOVE_LEFT = new GameCommand("CMD_MOVE_LEFT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 23);
    public static GameCommand MOVE_CENTER = new GameCommand("CMD_MOVE_CENTER",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 24);
    public static GameCommand MOVE_RIGHT = new GameCommand("CMD_MOVE_RIGHT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 19);
    public static GameCommand MOVE_UP_LEFT = new GameCommand("CMD_MOVE_UPLEFT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 16);
    public static GameCommand MOVE_UP = new GameCommand("CMD_MOVE_UP",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 17);
    public static GameCommand MOVE_UP_RIGHT = new GameCommand("CMD_MOVE_UPRIGHT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 18);
    public static GameCommand QUESTS = new GameCommand("CMD_QUESTS",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 11);
    public static GameCommand INVENTORY = new GameCommand("CMD_INVENTORY",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 1);
    /**
     * An empty name keeps NONE out of the registry, so it is never saved, loaded, reset, refreshed
     * or returned by getCommandsFor.
     */
    public static GameCommand NONE = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, -1);
    public static GameCommand EQUIPMENT = new GameCommand("CMD_EQUIPMENT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 12);
    public static GameCommand MENU = new GameCommand("CMD_MENU",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 2);
    public static GameCommand EXIT = new GameCommand("CMD_EXIT",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 10);
    public static GameCommand CHARACTER = new GameCommand("CMD_CHARACTER",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 11);
    /**
     * The reserved constants have empty names too and stay out of the registry in the same way.
     */
    public static GameCommand RESERVED_1 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_2 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_3 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_4 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_5 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_6 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_7 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_8 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_9 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_10 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_11 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    public static GameCommand RESERVED_12 = new GameCommand("",
            "GLOBAL", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);
    /**
     * From here on the scope is "MAP", so getCommandsFor puts these first only when asked for that
     * scope.
     */
    public static GameCommand MINIMAP = new GameCommand("CMD_MINIMAP",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 9);

    public static GameCommand CYCLE_TARGET = new GameCommand("CMD_CYCLETARGET",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 3);
    public static GameCommand TARGET_WITH_MISSILE = new GameCommand("CMD_TARGETWITHMISSILE",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 4);
    public static GameCommand TARGET_WITH_TRINKET = new GameCommand("CMD_TARGETWITHTRINKET",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 5);
    public static GameCommand TARGET_WITH_SPELL = new GameCommand("CMD_TARGETWITHSPELL",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 6);
    public static GameCommand LOOK = new GameCommand("CMD_LOOK",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 0);
    /**
     * Shares the name "CMD_LOOK" with LOOK, so the registry entry for that name is this constant
     * and LOOK is skipped by every registry-driven method.
     */
    public static GameCommand LOOK_SECONDARY = new GameCommand("CMD_LOOK",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 0);

    public static GameCommand QUICKSLOT_1 = new GameCommand("CMD_QUICKSLOT1",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_2 = new GameCommand("CMD_QUICKSLOT2",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_3 = new GameCommand("CMD_QUICKSLOT3",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_4 = new GameCommand("CMD_QUICKSLOT4",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_5 = new GameCommand("CMD_QUICKSLOT5",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_6 = new GameCommand("CMD_QUICKSLOT6",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_7 = new GameCommand("CMD_QUICKSLOT7",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_8 = new GameCommand("CMD_QUICKSLOT8",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_9 = new GameCommand("CMD_QUICKSLOT9",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);
    public static GameCommand QUICKSLOT_10 = new GameCommand("CMD_QUICKSLOT10",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);

    public static GameCommand SHOW_QUICKSLOTS = new GameCommand("CMD_SHOWQUICKSLOTS",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);

    public static GameCommand RESERVED_13 = new GameCommand("",
            "MAP", Integer.MAX_VALUE, Integer.MAX_VALUE, false, false, 25);

    private String commandName;
    /**
     * Compared with the scope argument of getCommandsFor and with "GLOBAL".
     */
    private String scope;
    /**
     * Cached from Localiser at construction; refreshDisplayNames replaces it for registered
     * commands only.
     */
    private String displayName;
    /**
     * Integer.MAX_VALUE here means unbound, as tested by hasSlot; altSlot follows the same rule.
     */
    private int slot;
    private int altSlot;
    /**
     * A bound fixed slot cannot be changed by setSlot or cleared by clearSlot; only configure and
     * load overwrite it.
     */
    private boolean slotFixed;
    private boolean altSlotFixed;
    private int code;

    private GameCommand(String commandName, String scope, int slot, int altSlot,
            boolean slotFixed, boolean altSlotFixed, int code) {
        this.commandName = commandName;
        this.scope = scope;
        this.displayName = Localiser.get(commandName);
        this.slot = slot;
        this.altSlot = altSlot;
        this.slotFixed = slotFixed;
        this.altSlotFixed = altSlotFixed;
        this.code = code;
        if (commandName.length() > 0) {
            COMMANDS_BY_NAME.put(commandName, this);
        }
    }

    /**
     * Goes through setSlot and setAltSlot, so bound fixed slots survive and every other registered
     * command becomes unbound.
     */
    public static void resetSlots() {
        Enumeration commands = COMMANDS_BY_NAME.elements();
        GameCommand current;
        while (commands.hasMoreElements()) {
            current = (GameCommand) commands.nextElement();
            current.setSlot(Integer.MAX_VALUE);
            current.setAltSlot(Integer.MAX_VALUE);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getSlot() {
        return slot;
    }

    public int getAltSlot() {
        return altSlot;
    }

    public int getCode() {
        return code;
    }

    public boolean isSlotFixed() {
        return slotFixed;
    }

    public boolean isAltSlotFixed() {
        return altSlotFixed;
    }

    public boolean hasSlot() {
        return slot != Integer.MAX_VALUE;
    }

    public boolean hasAltSlot() {
        return altSlot != Integer.MAX_VALUE;
    }

    public void clearSlot() {
        if (!isSlotFixed()) {
            slot = Integer.MAX_VALUE;
        }
    }

    public void clearAltSlot() {
        if (!isAltSlotFixed()) {
            altSlot = Integer.MAX_VALUE;
        }
    }

    /**
     * Writes unless the slot is both bound and fixed: a fixed slot 5 ignores setSlot(7), while an
     * unbound fixed slot takes 7.
     */
    public void setSlot(int newSlot) {
        if (!hasSlot() || !isSlotFixed()) {
            this.slot = newSlot;
        }
    }

    public void setAltSlot(int newAltSlot) {
        if (!hasAltSlot() || !isAltSlotFixed()) {
            this.altSlot = newAltSlot;
        }
    }

    /**
     * Without a player or equipment nothing is usable. The three targeting commands also need
     * equipment items of the listed types, and every other command passes.
     */
    public boolean canUse(GameHandler current) {
        Player player = current.getPlayer();
        if (player == null) {
            return false;
        }
        Equipment currentEquipment = player.getEquipment();
        if (currentEquipment == null) {
            return false;
        }
        if (this == TARGET_WITH_MISSILE) {
            return currentEquipment.hasItemOfType(8)
                    && currentEquipment.hasItemOfType(10);
        } else if (this == TARGET_WITH_SPELL) {
            return currentEquipment.hasItemOfType(19);
        } else if (this == TARGET_WITH_TRINKET) {
            return currentEquipment.hasItemOfType(20);
        }
        return true;
    }

    /**
     * Writes the fields directly, skipping the fixed checks, and keeps a fixed flag only for a
     * bound slot. So configure(c, Integer.MAX_VALUE, 3, true, true) leaves slot unbound and
     * unfixed, but altSlot 3 fixed.
     */
    public static void configure(GameCommand current, int slot,
            int altSlot, boolean slotFixed, boolean altSlotFixed) {
        current.slot = slot;
        current.altSlot = altSlot;
        current.slotFixed = slotFixed && slot != Integer.MAX_VALUE;
        current.altSlotFixed = altSlotFixed && altSlot != Integer.MAX_VALUE;
    }

    /**
     * Empties the given vector first, so it ends up holding exactly the registered commands in
     * Hashtable enumeration order.
     */
    public static void collectAll(Vector collector) {
        collector.removeAllElements();
        Enumeration commands = COMMANDS_BY_NAME.elements();
        while (commands.hasMoreElements()) {
            collector.addElement((GameCommand) commands.nextElement());
        }
    }
    /**
     * One shared vector is cleared and refilled by each getCommandsFor call, so a caller must copy
     * it before the next call.
     */
    private static Vector FILTER_RESULTS = new Vector();

    /**
     * Matches the argument against slot and altSlot, not the code field. Scope matches go to the
     * front, GLOBAL matches to the back, and others are dropped: with MINIMAP on slot 5 and MENU
     * on altSlot 5, getCommandsFor(5, "MAP") gives [MINIMAP, MENU]. Within the front group, order
     * is Hashtable enumeration order reversed.
     */
    public static Vector getCommandsFor(int code, String scope) {
        FILTER_RESULTS.removeAllElements();
        Enumeration commands = COMMANDS_BY_NAME.elements();
        GameCommand current;
        while (commands.hasMoreElements()) {
            current = (GameCommand) commands.nextElement();
            if (current.getSlot() == code || current.getAltSlot() == code) {
                if (current.scope.equals(scope)) {
                    FILTER_RESULTS.insertElementAt(current, 0);
                } else if (current.scope.equals("GLOBAL")) {
                    FILTER_RESULTS.addElement(current);
                }
            }
        }
        return FILTER_RESULTS;
    }

    /**
     * Returns false when the record is missing or cannot be opened, and true after reading it.
     */
    public static boolean load(Storage gameStorage) throws IOException {
        if (!gameStorage.exists("cmds")) {
            return false;
        }
        DataInputStream dataInput = gameStorage.open("cmds");
        if (dataInput == null) {
            return false;
        }
        GameCommand currentCmd;
        String currentCmdKey;
        int currentSlot, currentAltSlot;
        try {
            // A truncated record ends in an IOException from the reads, leaving earlier entries
            // applied; the finally block still closes the stream.
            int commandsCount = dataInput.readInt();
            for (int i = 0; i < commandsCount; i++) {
                currentCmdKey = dataInput.readUTF();
                // Unknown names still have their two ints read, keeping the stream aligned with
                // the next entry.
                currentCmd = (GameCommand) COMMANDS_BY_NAME.get(currentCmdKey);
                currentSlot = dataInput.readInt();
                currentAltSlot = dataInput.readInt();
                if (currentCmd != null) {
                    // Assigned directly, so stored values replace even fixed slots, and the fixed
                    // flags are left as they are.
                    currentCmd.slot = currentSlot;
                    currentCmd.altSlot = currentAltSlot;
                }
            }
        } finally {
            dataInput.close();
        }
        return true;
    }

    /**
     * Writes the count, then name, slot and altSlot for each registered command, the layout load
     * reads back; unbound slots are stored as Integer.MAX_VALUE.
     */
    public static void save(Storage gameStorage) throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        dataOutput.writeInt(COMMANDS_BY_NAME.size());
        Enumeration commands = COMMANDS_BY_NAME.elements();
        GameCommand currentCmd;
        while (commands.hasMoreElements()) {
            currentCmd = (GameCommand) commands.nextElement();
            dataOutput.writeUTF(currentCmd.commandName);
            dataOutput.writeInt(currentCmd.getSlot());
            dataOutput.writeInt(currentCmd.getAltSlot());
        }
        // The bytes are already in byteOutput because DataOutputStream writes straight through, so
        // writing before close loses nothing.
        gameStorage.write("cmds", byteOutput);
        dataOutput.close();
    }

    public String toString() {
        // An unbound slot prints as 2147483647.
        return commandName + "_" + getDisplayName() + " " + getSlot();
    }

    /**
     * Re-reads localised names for registered commands only; unregistered constants keep the name
     * read at construction.
     */
    public static void refreshDisplayNames() {
        Enumeration commands = COMMANDS_BY_NAME.elements();
        GameCommand current;
        while (commands.hasMoreElements()) {
            current = (GameCommand) commands.nextElement();
            current.displayName = Localiser.get(current.commandName);
        }

    }

}
