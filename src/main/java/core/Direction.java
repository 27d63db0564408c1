/*
 * Defines the eight compass directions and NONE as fixed shared instances carrying unit grid
 * offsets, with y growing southward. Indices run clockwise from North at 0, so rotation is
 * arithmetic on positions in ALL; NONE has index -1 and is in neither array. The static helpers
 * reduce the offset between two points, positions or entities to one of these directions.
 */
package core;

import game.Entity;
import logging.Log;
import logging.Logger;

/** represents one of eight possible directions
    ALL can be indexed

    0: north, then clockwise

    90 degree (two unit offset) via +- 2 from id/index
*/


public class Direction {
		
  private static Logger tag = Log.getLogger("Direction");

  /**
   * The constructor is private, so these nine are the only instances, and the helpers test them by
   * identity with ==.
   */
  public static final Direction
  NORTH     = new Direction( 0,-1, "North", 0),
  NORTHEAST =  new Direction( 1,-1, "Northeast", 1),
  EAST      =   new Direction( 1, 0, "East", 2),
  SOUTHEAST = new Direction( 1, 1, "Southeast", 3),
  SOUTH     = new Direction( 0, 1, "South", 4),
  SOUTHWEST = new Direction(-1, 1, "Southwest", 5),
  WEST      =  new Direction(-1, 0, "West", 6),
  NORTHWEST =  new Direction(-1,-1, "Northwest", 7),
  NONE      =       new Direction( 0, 0, "None", -1);
	
  /**
   * ALL must stay in index order, because rotate looks directions up by index in it.
   */
  public static final Direction[] 
  ALL = {
    NORTH, NORTHEAST, EAST, SOUTHEAST,
    SOUTH, SOUTHWEST, WEST, NORTHWEST  },

  CARDINALS = {
    NORTH, EAST, SOUTH, WEST
  };

  public final int 
    dx, // deltaX
    dy; // deltaY

  public final String label;

  public final int index;
  
  private Direction(int dx, int dy, String label, int i) {
    this.dx = dx;
    this.dy = dy;
    this.label = label;
    this.index = i;
  }

  // wraps around ALL
  public Direction rotate(int amount) {
    if (this == NONE) return NONE;
    // After the remainder, amount lies in -7 to 7, so one wrap fixes i; WEST.rotate(3) gives 6 + 3
    // = 9, then 1, NORTHEAST.
    amount %= ALL.length;

    int i = index + amount; 
    if (i < 0) {
      i += ALL.length; 
    } 
    else if (i >= ALL.length) {
      i -= ALL.length;
    }

    return ALL[i];
  }
    
  public Direction opposite() {
    return rotate(4);
  }

  public boolean isDiagonal() {
    return dx != 0 && dy != 0; 
  }

  public static final Direction directionBetween(Position start, Position end) {
    if (start == null || end == null) return NONE; 
    return directionBetween(start.getX(), start.getY(), end.getX(), end.getY()); 
  }


  public static final Direction directionBetween(int x1, int y1, int x2, int y2) {
    int deltaX = x2 - x1;
    int deltaY = y2 - y1;
	
    // Equal axis lengths count as north or south, so an offset of (3, 3) reaches the last branch
    // and yields SOUTHEAST.
    boolean ew = Math.abs(deltaX) > Math.abs(deltaY);
	
    if (ew && deltaX < 0) {
      // A straight direction needs the major axis to be over 5/3 of the minor: (-6, -3) gives 18 >
      // 15 and WEST, while (-5, -3) gives 15, not above 15, and NORTHWEST.
      if(Math.abs(deltaX) * 3 > Math.abs(deltaY) * 5) // three-to-five ratio
        return WEST;
      return deltaY < 0 ? NORTHWEST : SOUTHWEST;
    } else if (ew && deltaX > 0) {
      if(Math.abs(deltaX) * 3 > Math.abs(deltaY) * 5)
        return EAST;
      return deltaY < 0 ? NORTHEAST : SOUTHEAST;
    } else if (!ew && deltaY < 0) {
      if(Math.abs(deltaY) * 3 > Math.abs(deltaX) * 5)
        return NORTH;
      return  deltaX < 0 ? NORTHWEST: NORTHEAST;
    } else if (!ew && deltaY > 0) {
      if(Math.abs(deltaY) * 3 > Math.abs(deltaX) * 5)
        return SOUTH;
      return  deltaX < 0 ? SOUTHWEST : SOUTHEAST;
    }
    else {
      // same position
      return NONE;
    }
  }
	
  // true when e is d or one of d's two neighbours
  public static final boolean isAdjacent(Direction d, Direction e) {
    if (d == NORTH) {
      return e == NORTH || e == NORTHEAST || e == NORTHWEST; 
    } else if (d == NORTHEAST) {
      return e == NORTH || e == NORTHEAST || e == EAST;
    } else if (d == EAST) {
      return e == NORTHEAST || e == EAST || e == SOUTHEAST; 
    } else if (d == SOUTHEAST) {
      return e == EAST || e == SOUTHEAST || e == SOUTH;
    } else if (d == SOUTH) {
      return e == SOUTHEAST || e == SOUTH || e == SOUTHWEST;
    } else if (d == SOUTHWEST) {
      return e == SOUTH || e == SOUTHWEST || e == WEST;
    } else if (d == WEST) {
      return e == SOUTHWEST || e == WEST || e == NORTHWEST;
    } else if (d == NORTHWEST) {
      return e == WEST || e == NORTHWEST || e == NORTH; 
    }
   
    // NONE and any unlisted value reach here, so NONE is adjacent to nothing, not even itself.
    return false; 
  }


  public static final boolean isNotAdjacent(Direction d, Direction e) {
    return !isAdjacent(d, e);
  }


  public static final Direction directionBetween(Entity start, Entity end) {
    if (start == null || end == null) return NONE;
    return directionBetween(start.getX(), start.getY(), end.getX(), end.getY()); 
  }

  
  public static final Direction directionTo(Entity entity, int x, int y) {
    // A null entity yields NONE rather than an exception.
    return entity == null ? NONE : directionBetween(entity.getX(), entity.getY(), x, y);
  }


  public String toString() {
    return label;
  }
}
