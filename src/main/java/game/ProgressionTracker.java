package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import logging.Log;
import logging.Logger;

/**
 * A class to track various progression aspects of the game.
 * Contains a dictionary to track how many monsters of each type were
 * killed.
 */
public class ProgressionTracker {
    private static Logger LOG = Log.getLogger("ProgressionTracker");
    private Hashtable killCounts;

    /**
     * Creates a new progress tracker.
     */
    public ProgressionTracker() {
        killCounts = new Hashtable();
    }

    /**
     * Loads an progression tracker from data stream.
     */
    public ProgressionTracker(DataInputStream dis) throws IOException {
        killCounts = new Hashtable();
        // The count is a signed byte. Counts from 128 to 255 read back as negative, and then the
        // loop reads no entries.
        byte sz = dis.readByte();
        LOG.debug("ProgressionTracker() loading from stream. count = " + sz);
        // Reads sz entries, each a UTF key followed by an int count, matching save().
        while (--sz >= 0) {
            String key = dis.readUTF();
            int kcount = dis.readInt();
            killCounts.put(key, new Integer(kcount));
        }
    }

    /**
     * Saves progression tracker to data stream.
     */
    public final void save(DataOutputStream dos) throws IOException {
        // writeByte keeps only the low 8 bits of the size, so more than 255 kinds cannot be
        // restored correctly.
        dos.writeByte(killCounts.size());
        for (Enumeration e=killCounts.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Integer kc = (Integer) killCounts.get(key);
            dos.writeUTF(key);
            dos.writeInt(kc.intValue());
            LOG.debug("ProgressionTracker() " + key + " kills " + kc);
        }
    }

    /**
     * Registers a creature type to be kill-counted.
     */
    public void register(Creature c) {
        // Kinds are keyed by describe(), so creatures with the same description share one counter.
        // Registering a kind again leaves its count unchanged.
        String key = c.describe();
        if (!killCounts.containsKey(key)) {
            killCounts.put(key, new Integer(0));
        }
    }

    /**
     * Checks if a creature type has not been registered yet.
     */
    public boolean isNew(Creature c) {
        String key = c.describe();
        return !killCounts.containsKey(key);
    }

    /**
     * Records a kill. Increments the counter for a given creature, creating it
     * if it isn't existing so far.
     *
     * @param c the creature that was killed.
     * @return updated count for this creature type.
     */
    public int recordKill(Creature c) {
        // An unknown kind is added at 0 and then raised, so its first kill returns 1.
        String key = c.describe();
        if (!killCounts.containsKey(key)) {
            killCounts.put(key, new Integer(0));
        }
        Integer count = (Integer) killCounts.get(key);
        killCounts.put(key, new Integer(count.intValue() + 1));
        return count.intValue() + 1;
    }

    /**
     * Gets an enumeration of all monster kind names the player met.
     */
    public Enumeration getNames() {
        // Includes kinds that were registered but have 0 kills.
        return killCounts.keys();
    }

    /**
     * Gets total number of kills.
     */
    public int totalKills() {
        int count = 0;
        for (Enumeration e = getNames(); e.hasMoreElements();) {
            count = count + killsOf((String) e.nextElement());
        }
        return count;
    }

    /**
     * Gets kill count for a specific name.
     */
    public int killsOf(String name) {
        // An unknown name returns 0 rather than failing.
        if (!killCounts.containsKey(name)) {
            return 0;
        }
        return ((Integer) killCounts.get(name)).intValue();
    }
}
