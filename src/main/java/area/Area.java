/*
 * Base for target-area shapes. Each subclass clears the shared cells vector, fills it with what it
 * collects and returns an enumeration over it, passing cells it walks to a CellVisitor. read picks
 * the subclass from a UTF name in a stream, and create picks it from a name, length and flags.
 * Flag bit 0 means the area starts at the target, and bit 1 means the creature at the center or
 * start is excluded.
 */
package area;

import core.BitArray;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Area defines the protocol and base implementation for target areas,
 * which collect the creatures found in a part of the map.
*/

public abstract class Area {
   
    private static Logger log;

    static {
        log = Log.getLogger("Area");
    }

    private final String name;
    /**
     * One vector per instance, cleared at the start of each collect call. The enumeration returned
     * by one call reads this same vector, so a later collect on the same Area changes what it
     * yields.
     */
    protected Vector cells;
    /**
     * Copy of the flags this area was created with.
     */
    protected final BitArray flags;   
    
    public Area(String name, BitArray flags) {
        cells = new Vector();
        this.name = name;
        this.flags = new BitArray(flags);
    }

    public Area(String name, DataInputStream dis) throws IOException {
        cells = new Vector();
        this.name = name;
        // The flags follow the name that read already consumed, and subclass constructors read
        // their own fields after this.
        flags = new BitArray(dis);
    }

    public abstract Enumeration collectBetween(GameMap map,
                                               Entity origin,
                                               Entity dest,
                                               CellVisitor visitor);

    public abstract Enumeration collectCells(GameMap map,
                                             int startx,
                                             int starty,
                                             int endx,
                                             int endy,
                                             CellVisitor visitor);

    /**
     * True if the area may be expanded.
     */
    public abstract boolean isExpandable();

    /**
     * Returns the length of the area.
     */
    public abstract int getLength();
    /**
     * Returns true if the effect may be carried out for repeated area scans.
     */
    public abstract boolean isRepeatable();

    /**
     * Returns the count limit of the area.
     */
    public abstract int countLimit();


    public final boolean startsAtTarget() {
        // Bit 0 of the flags.
        return flags.get(0);
    }

    public final boolean excludesTarget() {
        // Bit 1 of the flags.
        return flags.get(1);
    }

    public String toString() {
        return name;
    }
    
    public String getName() {
        return name;
    }
    
    public final static Area read(DataInputStream dis) throws IOException {
        String areaName = dis.readUTF();
        // The name has already been read here, so each subclass constructor starts at the flags.
        if (areaName.equals("NONE")) return new None(dis);
        else if (areaName.equals("SELF")) return new Self(dis);
        else if (areaName.equals("SINGLE")) return new Single(dis);
        else if (areaName.equals("CONE")) return new Cone(dis);
        else if (areaName.equals("LINE")) return new Line(dis);
        else if (areaName.equals("CHAIN")) return new Chain(dis);
        else if (areaName.equals("CIRCLE")) return new Circle(dis);
        else if (areaName.equals("VISIBLE")) return new Visible(dis);
        // Any other name falls back to Single, which then reads the rest of the stream as Single's
        // layout.
        return new Single(dis);
    }
    
    public final static Area create(String name, byte length, BitArray flags) {
        // None drops both length and flags, and Single and Visible drop length. Unlike read, an
        // unknown name gives null here.
        if (name.equals("NONE")) return new None();
        else if (name.equals("SELF")) return new Self(length, flags);
        else if (name.equals("SINGLE")) return new Single(flags);
        else if (name.equals("CONE")) return new Cone(length, flags);
        else if (name.equals("LINE")) return new Line(length, flags);
        else if (name.equals("CHAIN")) return new Chain(length, flags);
        else if (name.equals("CIRCLE")) return new Circle(length, flags);
        else if (name.equals("VISIBLE")) return new Visible(flags);
        return null;
    }
}
