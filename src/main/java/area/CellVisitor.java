package area;

import game.GameMap;

/**
 * Callback invoked for each map cell visited while an area is collected.
*/

public interface CellVisitor {
    /**
     * Called once per visited cell, possibly more than once for the same cell and possibly for
     * cells outside the map.
     */
    public void visit(GameMap map, int x, int y);
}
