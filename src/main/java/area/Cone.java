/*
 * Collects creatures in a fan around a center, which is dest when startsAtTarget is set and origin
 * otherwise. Two edge points lie width steps from the center along the heading rotated by -1 and
 * by +1. Rays are traced from the center to each point walked from the left edge in the direction
 * of the heading rotated by +2. Each ray visits its cells and adds creatures not yet collected,
 * ending at a wall. The dest creature is then added, and the center creature is removed when
 * excludesTarget is set.
 */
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
 * Cone collects the creatures reached by rays traced from a center point
 * towards a row of points across the heading from origin to dest. Rays
 * stop at walls.
*/

public class Cone extends Area {
    
    private static Logger log;

    /**
     * Used as the step count to each edge point and also reported as countLimit and getLength.
     */
    private final byte width;
    private BresenhamLine lineWalker;
    
    static {
        log = Log.getLogger("Cone");
    }

    public Cone(byte width, BitArray flags) {
        super("CONE", flags);
        lineWalker = new BresenhamLine();
        this.width = width;
    }
    
    public Cone(DataInputStream dis) throws IOException {
        super("CONE", dis);
        lineWalker = new BresenhamLine();
        width = dis.readByte();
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
        
        Direction heading = Direction.directionBetween(startx, starty, endx, endy);
        Direction left = heading.rotate(-1);
        Direction right = heading.rotate(+1);
        Direction away = heading.rotate(+2);
        
        boolean atTargetCreature = startsAtTarget();
        int cx = atTargetCreature ? endx : startx;
        int cy = atTargetCreature ? endy : starty;
        
        // Left edge start point
        int x1 = cx + (left.dx * width);
        int y1 = cy + (left.dy * width);
        
        int x2 = cx + (right.dx * width);
        int y2 = cy + (right.dy * width);
        // Chebyshev distance plus one counts both edge points. Edges at (2,0) and (2,4) give
        // distance 4, so 5 rays are cast.
        int n = Position.chebyshevDistance(x1, y1, x2, y2) + 1;
        
        for (int i = 0; i < n; i++) {
            int x = x1 + (away.dx * i);
            int y = y1 + (away.dy * i);
            
            // trace a ray from the center to x,y
            lineWalker.start(cx, cy, x, y);
            while (!lineWalker.isDone()) {
                lineWalker.step();
                int lx = lineWalker.getX();
                int ly = lineWalker.getY();
                
                // The wall cell itself is passed to the visitor before the check, but a creature
                // on it is not collected.
                visitor.visit(map, lx, ly);

                // A wall ends this ray
                if (map.isWallBlocked(lx, ly)) break;
                
                Creature thisCreature = map.getCreature(lx, ly);
                // Rays overlap near the center, so the contains check keeps each creature once.
                if (thisCreature != null && cells.contains(thisCreature) == false) {
                    cells.addElement(thisCreature);
                }
            }
        }
        
        // The dest creature is added even when no ray reached it, for example past a wall.
        Creature targetCreature = map.getCreature(endx, endy);
        if (targetCreature != null && cells.contains(targetCreature) == false) {
            cells.addElement(targetCreature);
        }
        
        if (excludesTarget()) {
            // Remove the creature at the center from the affected creature list.
            Creature actorCreature = map.getCreature(cx, cy);
            // With startsAtTarget set the center is dest, so the dest creature added above is
            // taken out again.
            cells.removeElement(actorCreature);
        }
        
        return cells.elements();
    }
    
    public boolean isRepeatable() {
        return true;
    }
    
    public int countLimit() {
        return (int)width;
    }

    public boolean isExpandable() {
        return true;
    }

    public int getLength() {
        return (int)width;
    }
}
