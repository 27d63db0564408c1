package area;

import core.BitArray;
import core.BresenhamLine;
import game.Creature;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Circle collects the creatures within a radius of a center point. If it
 * starts at the target, the circle is centered on the destination; otherwise on the
 * origin. Only cells with a path to the center are collected. If it
 * excludes the target, the creature at the center is excluded from the affected area.
 */

public class Circle extends Area {
    
    private static Logger log;
    private final int radius;
    private BresenhamLine lineWalker;
    
    static {
        log = Log.getLogger("Circle");
    }

    public Circle(int length, BitArray flags) {
        super("CIRCLE", flags);
        lineWalker = new BresenhamLine();
        radius = length;
    }
    
    public Circle(DataInputStream dis) throws IOException {
        super("CIRCLE", dis);
        lineWalker = new BresenhamLine();
        radius = dis.readInt();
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
        
        boolean atTargetCreature = startsAtTarget();
        // Starting at the target centres the circle on dest, otherwise on the start position.
        int cx = atTargetCreature ? endx : startx;
        int cy = atTargetCreature ? endy : starty;
        traceCircle(map, cx, cy, visitor);
        
        if (excludesTarget()) {
            // Remove the creature at the center from the affected creature list.
            Creature thisCreature = map.getCreature(cx, cy);
            // Removes one occurrence; a centre creature added several times by overlapping spans
            // can remain.
            cells.removeElement(thisCreature);
        }
        
        return cells.elements();
    }
    
    /**
     * Returns -1 if the circle is centered on the destination, otherwise 0.
     */
    public int countLimit() {
        // Per the doc: -1 when centred on the destination, otherwise 0.
        return (startsAtTarget() ? -1 : 0);
    }

    public boolean isRepeatable() {
        return (radius > 0);
    }
    
    /**
     * Fills the circle with horizontal spans (midpoint circle algorithm).
     */
    protected void traceCircle(GameMap map, int cx, int cy, CellVisitor visitor) {
        // Radius 1 is filled as a full 3x3 square, corners included, rather than by the midpoint
        // loop.
        if (radius == 1) {
            traceSpan(map, cx - radius, cy - 1, cx + radius, cy - 1, cx, cy, visitor);
            traceSpan(map, cx - radius, cy, cx + radius, cy, cx, cy, visitor);
            traceSpan(map, cx - radius, cy + 1, cx + radius, cy + 1, cx, cy, visitor);
            return;
        }
        // Midpoint circle: f is the decision value, and ddf_x, ddf_y its step sizes; e.g. radius 3
        // starts f=-2, ddf_y=-6.
        int f = (1 - radius);
        int ddf_x = 1;
        int ddf_y = -2 * radius;
        int x = 0;
        int y = radius;
    
        traceSpan(map, cx - radius, cy, cx + radius, cy, cx, cy, visitor);
    
        while (x < y)
        {
            if (f >= 0) {
                y--;
                ddf_y += 2;
                f += ddf_y;
            }
            x++;
            ddf_x += 2;
            f += ddf_x;    
        
            // Skips a zero row so the centre row, already drawn above, is not traced twice.
            if (y != 0) {
                traceSpan(map, cx - x, cy + y, cx + x, cy + y, cx, cy, visitor);
                traceSpan(map, cx - x, cy - y, cx + x, cy - y, cx, cy, visitor);
            }
        
            // When x equals y the swapped spans would repeat the rows just drawn.
            if (x != y)
            {
                traceSpan(map, cx - y, cy + x, cx + y, cy + x, cx, cy, visitor);
                traceSpan(map, cx - y, cy - x, cx + y, cy - x, cx, cy, visitor);
            }
        }  
    }
    
    private void traceSpan(GameMap map, int x1, int y1, int x2, int y2, int cx, int cy, CellVisitor visitor) {
        // A row off the map is skipped; it would fall onto the edge row and visit it again.
        if (y1 != map.clampY(y1)) return;
        // Clamp the span to the map limits.
        x1 = map.clampX(x1);
        x2 = map.clampX(x2);
        y1 = map.clampY(y1);
        y2 = map.clampY(y2);
        
        lineWalker.start(x1, y1, x2, y2);
        // The walker is stepped once before the loop, and both endpoints are handled separately,
        // so the first interior point starts the loop.
        lineWalker.step();
        
        // Only cells with a path to the centre count; a creature on a span endpoint may be added
        // again if the walker also yields that endpoint.
        if (map.hasPath(x1, y1, cx, cy)) {
            visitor.visit(map, x1, y1);
            addCreatureAt(map, x1, y1);
        }
        
        if (map.hasPath(x2, y2, cx, cy)) {
            visitor.visit(map, x2, y2);
            addCreatureAt(map, x2, y2);
        }
        
        while (!lineWalker.isDone()) {
            int x = lineWalker.getX();
            int y = lineWalker.getY();
            // See if there is a path from here to the center
            if (map.hasPath(x, y, cx, cy)) {
                visitor.visit(map, x, y);
                addCreatureAt(map, x, y);
            }
            
            lineWalker.step();
        }
    }
    
    private void addCreatureAt(GameMap map, int x, int y) {
        Creature creature = map.getCreature(x, y);
        if (creature != null) {
            cells.addElement(creature);
        }
    }

    public boolean isExpandable() {
        return startsAtTarget();
    }

    public int getLength() {
        return radius;
    }
}
