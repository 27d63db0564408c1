/*
 * Collects up to length creatures linked as neighbors, starting with the creature at dest. After
 * each link it tries three directions around the current heading, in a randomly chosen order, from
 * the last position. It moves to the first cell holding a creature and takes that step as the new
 * heading, which bends the chain as it grows. The chain stops when no neighbor is found or length
 * is reached.
 */
package area;

import core.BitArray;
import core.Direction;
import core.Rng;
import game.Creature;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Chain collects a chain of neighboring creatures, starting with the
 * creature at the destination.
 */

public class Chain extends Area {
    
    private static Logger log;

    /**
     * Each row orders the heading rotations -1, 0 and +1, so a scan checks straight ahead and one
     * step to either side.
     */
    private final int[][] neighborOffsets = {
        {-1,  0,  1},
        {-1,  1,  0},
        { 0, -1,  1},
        { 1, -1,  0},
        { 0,  1, -1},
        { 1,  0, -1}
    };
    
    private byte length;
    
    static {
        log = Log.getLogger("Chain");
    }

    public Chain(byte length, BitArray flags) {
        super("CHAIN", flags);
        this.length = length;
    }
    
    public Chain(DataInputStream dis) throws IOException {
        super("CHAIN", dis);
        length = dis.readByte();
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
        
        // Build a linked chain of creatures
        Creature chainCreature = map.getCreature(endx, endy);
        // The first heading points from start to dest, and each later step replaces it.
        Direction heading = Direction.directionBetween(startx, starty, endx, endy);

        // With length 3 at most three creatures are collected. A length of 0 or below collects
        // nothing even when a creature stands at dest.
        while (chainCreature != null && cells.size() < length) {
            cells.addElement(chainCreature);
            // Cleared so that the loop ends unless the scan below finds a neighbor.
            chainCreature = null;
            
            // Choose a random order of directions to scan
            int ni = Rng.nextIndex(neighborOffsets.length - 1);
            int[] neighborSet = neighborOffsets[ni];
            
            // Find a connected neighbor
            for (int i = 0; i < 3; i++) {
                Direction scanDir = heading.rotate(neighborSet[i]);
                int x = endx + scanDir.dx;
                int y = endy + scanDir.dy;
                // The bounds check comes first so that hasCreature and getCreature only see cells
                // on the map.
                if (map.isInBounds(x, y) && map.hasCreature(x, y)) {
                    chainCreature = map.getCreature(x, y);
                    
                    // Move to this and continue the chain
                    endx = x;
                    endy = y;
                    heading = scanDir;

                    // Only cells reached by a step go to the visitor. The starting dest cell is
                    // not passed to it here.
                    visitor.visit(map, x, y);

                    // Move to the next creature in the chain
                    break;
                }
            }
        }
        
        return cells.elements();
    }

    public boolean isRepeatable() {
        // A single-link chain is not repeatable.
        return (length > 1);
    }
    
    public int countLimit() {
        return -1;
    }

    public boolean isExpandable() {
        return true;
    }

    public int getLength() {
        return length;
    }
}
