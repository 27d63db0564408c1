package area;

import core.BitArray;
import core.BresenhamLine;
import core.Direction;
import core.Position;
import game.Creature;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Line collects the creatures along a straight path in the direction from
 * source to dest, stopping at the map bounds. A length of 0 collects
 * nothing; a length of -1 uses the distance between source and dest.
 * If it starts at the target and the length is positive, the line starts at
 * dest. If it excludes the target, the creature at the start is excluded from the
 * affected area.
 */

public class Line extends Area {
    
    private static Logger log;
    
    private BresenhamLine lineWalker;
    
    private final byte length;
    
    static {
        log = Log.getLogger("Line");
    }

    public Line(byte length, BitArray flags) {
        super("LINE", flags);
        lineWalker = new BresenhamLine();
        this.length = length;
    }

    public Line(DataInputStream dis) throws IOException {
        super("LINE", dis);
        lineWalker = new BresenhamLine();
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
        
        // Length 0 visits no cell and returns an empty result.
        if (length == 0) return cells.elements();
        
        // Get the direction from source to dest
        Direction heading = Direction.directionBetween(startx, starty, endx, endy);
        
        boolean atTargetCreature = startsAtTarget();
        // A length of -1 always starts at the source even when it starts at the target.
        int cx = atTargetCreature && length > 0 ? endx : startx;
        int cy = atTargetCreature && length > 0 ? endy : starty;
        
        // For length -1 with source and dest 3 cells apart, n is 4, so the line covers the source
        // and dest and one cell past.
        int n = length == -1 ? Position.chebyshevDistance(startx, starty, endx, endy) + 1 : length;
                
        // Length 1 touches only the start cell, with no walking.
        if (length != 1) {
            int x2 = cx + (heading.dx * n);
            int y2 = cy + (heading.dy * n);

            lineWalker.start(cx, cy, x2, y2);

            while (!lineWalker.isDone()) {
                int lx = lineWalker.getX();
                int ly = lineWalker.getY();
                
                // The walk stops at the first out-of-bounds cell; cells beyond it are not visited.
                if (map.isInBounds(lx, ly) == false) {
                    break;
                }

                visitor.visit(map, lx, ly);

                Creature thisCreature = map.getCreature(lx, ly);
                if (thisCreature != null) {
                    cells.addElement(thisCreature);
                }
                
                lineWalker.step();
            }
            
            // The end point is visited even when out of bounds or when the walk stopped early.
            visitor.visit(map, x2, y2);
        }
        else {
            visitor.visit(map, cx, cy);
            Creature thisCreature = map.getCreature(cx, cy);
            if (thisCreature != null) {
                cells.addElement(thisCreature);
            }
        }
        // Removes the creature at the start cell, which for a line from the source is normally the
        // actor.
        if (excludesTarget()) {
            // Remove the creature at the start from the affected creature list.
            Creature actorCreature = map.getCreature(cx, cy);
            cells.removeElement(actorCreature);
        }
        
        return cells.elements();
    }

    public boolean isRepeatable() {
        return true;
    }
    
    public int countLimit() {
        return (int)length;
    }

    /**
     * Line is always expandable.
     */
    public boolean isExpandable() {
        return true;
    }

    public int getLength() {
        return (int)length;
    }
}
