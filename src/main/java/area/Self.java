/*
 * Affects only the source position. collectCells visits the start cell and collects the creature
 * there. collectBetween visits the origin cell and collects the origin entity itself, without
 * looking it up on the map. The stored length is only reported by getLength and does not change
 * what is collected.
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
 * SELF defines no radius, affecting only the cell occupied by the source.
 */

public class Self extends Area {
    
    private static Logger log;
    private final byte length;
    
    static {
        log = Log.getLogger("Self");
    }

    public Self(byte length, BitArray flags) {
        super("SELF", flags);
        this.length = length;
    }
    
    public Self(DataInputStream dis) throws IOException {
        super("SELF", dis);
        // The length byte follows the flags in the stream.
        length = dis.readByte();
    }
    
    public Enumeration collectCells(GameMap map, 
                                    int startx, 
                                    int starty, 
                                    int endx, 
                                    int endy,
                                    CellVisitor visitor) {

        cells.removeAllElements();
        // The end coordinates are ignored, and the start cell is visited even when it is empty.
        visitor.visit(map, startx, starty);
        Creature targetCreature = map.getCreature(startx, starty);
        if (targetCreature != null) {
            cells.addElement(targetCreature);
        }

        return cells.elements();
    }
    
    public Enumeration collectBetween(GameMap map, 
                                      Entity origin, 
                                      Entity dest, 
                                      CellVisitor visitor) {
        // Process the origin cell
        visitor.visit(map, origin.getX(), origin.getY());
        // Add the entity to the cells collector
        cells.removeAllElements();
        // The origin goes in whatever it is and whatever the map holds at its cell. This differs
        // from collectCells, which needs getCreature to return a creature.
        cells.addElement(origin);
        return cells.elements();
    }
    
    public boolean isRepeatable() {
        // Neither repeatable nor given a count limit, matching None.
        return false;
    }
    
    public int countLimit() {
        return 0;
    }

    public boolean isExpandable() {
        return false;
    }

    public int getLength() {
        return (int)length;
    }
}
