/*
 * Collects only the creature at the destination, with no visitor calls and ignoring the start
 * coordinates. It reports length 0 and count limit 0, and is neither repeatable nor expandable.
 */
package area;

import core.BitArray;
import game.Creature;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * NONE collects only the creature at the destination, without visiting
 * any cell.
 */

public class None extends Area {
    
    private static Logger log;
    
    static {
        log = Log.getLogger("None");
    }

    /**
     * create uses this constructor, so any length or flags passed to create are dropped.
     */
    public None() {
        super("NONE", new BitArray());
    }
    
    public None(DataInputStream dis) throws IOException {
        // Reads the flags even though collectCells never checks them, which keeps the stream
        // layout the same as for the other areas.
        super("NONE", dis);
    }

    public Enumeration collectBetween(GameMap map, 
                                      Entity origin, 
                                      Entity dest, 
                                      CellVisitor visitor) {
        return collectCells(map, origin.getX(), origin.getY(), dest.getX(), dest.getY(), visitor);
    }
    
    public Enumeration collectCells(GameMap map, 
                                    int startx, 
                                    int starty, 
                                    int endx, 
                                    int endy,
                                    CellVisitor visitor) {
        // Cleared here like the other areas, so results of an earlier call do not carry over.
        cells.removeAllElements();
        
        Creature thisCreature = map.getCreature(endx, endy);
        if (thisCreature != null) {
            cells.addElement(thisCreature);
        }
        
        return cells.elements();
    }
    
    /**
     * None is never repeatable
     */
    public boolean isRepeatable() {
        return false;
    }
    
    public int countLimit() {
        return 0;
    }

    public boolean isExpandable() {
        return false;
    }

    public int getLength() {
        return 0;
    }
}
