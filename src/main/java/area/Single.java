/*
 * Visits the dest cell and collects the creature standing there, ignoring the start coordinates.
 * No length is stored, so getLength is fixed at 1 and countLimit at -1. It is expandable but not
 * repeatable.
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
 * SINGLE visits the destination cell and collects the creature there.
 */

public class Single extends Area {
    
    private static Logger log;
    
    static {
        log = Log.getLogger("Single");
    }

    public Single(BitArray flags) {
        // create passes no length here, so any length given to it is dropped.
        super("SINGLE", flags);
    }
    
    public Single(DataInputStream dis) throws IOException {
        // Area.read also lands here for names it does not recognise.
        super("SINGLE", dis);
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
        cells.removeAllElements();
        
        // The visitor is called even when no creature stands at dest.
        visitor.visit(map, endx, endy);
        
        Creature thisCreature = map.getCreature(endx, endy);
        if (thisCreature != null) {
            cells.addElement(thisCreature);
        }
        
        return cells.elements();
    }
    
    /**
     * Single is never repeatable
     */
    public boolean isRepeatable() {
        return false;
    }
    
    public int countLimit() {
        return -1;
    }

    public boolean isExpandable() {
        return true;
    }

    public int getLength() {
        return 1;
    }
}
