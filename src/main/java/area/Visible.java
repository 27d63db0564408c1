/*
 * Collects the creature at dest without calling the visitor, ignoring the start coordinates.
 * Unlike None, it is repeatable and reports -1 for both count limit and length.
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
 * VISIBLE collects the creature at the destination position without
 * visiting any cell.
 */

public class Visible extends Area {
    
    private static Logger log;

    static {
        log = Log.getLogger("Visible");
    }

    public Visible(BitArray flags) {
        super("VISIBLE", flags);
    }
    
    /**
     * Only flags follow the name in the stream, as for Single and None.
     */
    public Visible(DataInputStream dis) throws IOException {
        super("VISIBLE", dis);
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
        
        // The flags are not consulted here, so startsAtTarget and excludesTarget make no
        // difference to the result.
        cells.removeAllElements();

        Creature thisCreature = map.getCreature(endx, endy);
        if (thisCreature != null) {
            cells.addElement(thisCreature);
        }
        
        return cells.elements();
    }
    
    public boolean isRepeatable() {
        return true;
    }
    
    public int countLimit() {
        return -1;
    }

    public boolean isExpandable() {
        return false;
    }

    public int getLength() {
        // A fixed -1 rather than any measured distance.
        return -1;
    }
}
