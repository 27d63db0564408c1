/*
 * Finds routes for a creature on a grid of up to 35 by 35 cells. buildCostMap floods outward from
 * the target in breadth-first layers, writing each reached cell's step distance into costs, and
 * stops once the start is touched. findNextStep and countSteps then move from the start toward the
 * cheapest neighbour. costs, frontier and frontierSize are static state reused by every call.
 */
package core;

import dungeon.CellData;
import dungeon.CellEffect;
import dungeon.EffectDataConstants;
import game.ActionType;
import game.Creature;
import game.GameMap;
import logging.Log;
import logging.Logger;

public class PathFinder {

	private static final Logger log = Log.getLogger("PathFinder");
	
	private static final int MAX_WIDTH = 35;
	private static final int MAX_HEIGHT = 35;

	private static int costs[][] = new int[MAX_WIDTH][MAX_HEIGHT];

	/**
	 * Cells are packed as y * MAX_WIDTH + x, and slots below frontierSize are live.
	 */
	private static int frontier[] = new int[MAX_WIDTH * MAX_HEIGHT];
	private static int frontierSize = 0;

	public static synchronized int[][] buildCostMap(GameMap map,Creature actor,int x1,int y1,int x2,int y2) {
		for(int x = 0; x < costs.length; x++) {
			for(int y = 0; y < costs[x].length; y++) {
				// Both fill values lie above the MAX_VALUE - 2 threshold the step methods use, so
				// no unreached cell is ever chosen.
				if(map.isFree(x,y))
					costs[x][y] = Integer.MAX_VALUE;
				else
					costs[x][y] = Integer.MAX_VALUE - 1;
			}
		}
		frontierSize = 0;
		addToFrontier(x2,y2,0);
		if(x1 != x2 || y1 != y2) {
			expandFrontier(map,actor,0,1,x1,y1);
		}
		return costs;
	}

	public static int countSteps(GameMap map,Creature actor,int x,int y,int tx,int ty) {
		buildCostMap(map,actor,x,y,tx,ty);
		// Starts at -1 and adds one per move, so a target two cells away gives 1, an adjacent one
		// gives 0, and a start with no reached neighbour gives -1.
		int ret = -1;
		Direction next;
		do {
			next = null;
			int nextCost = Integer.MAX_VALUE - 2;
			for(int i = 0; i < Direction.ALL.length; i++) {
				// Neighbours off the grid are skipped.
				if(!map.isInside(x + Direction.ALL[i].dx, y + Direction.ALL[i].dy))
					continue;
				int cost = costs[x + Direction.ALL[i].dx][y + Direction.ALL[i].dy];
				if(cost < nextCost) {
					nextCost = cost;
					next = Direction.ALL[i];
				}
			}
			if(next != null) {
				x += next.dx;
				y += next.dy;
				ret++;
			}
		} while(next != null && (x != tx || y != ty));
		return ret;
	}
	
	public static int stepsTo(GameMap map, Creature e, int x, int y) {
		return countSteps(map, e, e.getX(), e.getY(), x, y);
	}
	public static boolean hasPathTo(GameMap map, Creature e, int x, int y) {
		return findNextStep(map, e, e.getX(), e.getY(), x, y) != null;
	}
	public static Direction nextStepTo(GameMap map, Creature e, Position p) {
		return findNextStep(map, e, e.getX(), e.getY(), p.getX(), p.getY());
	}
	public static Direction findNextStep(GameMap map,Creature actor,int x,int y,int tx,int ty) {
		buildCostMap(map,actor,x,y,tx,ty);
		Direction next = null;
		int nextCost = Integer.MAX_VALUE - 2;
		for(int i = 0; i < Direction.ALL.length; i++) {
			int dx = map.clampX(x + Direction.ALL[i].dx);
			int dy = map.clampY(y + Direction.ALL[i].dy);
			int cost = costs[dx][dy];
			if(cost < nextCost) {
				nextCost = cost;
				next = Direction.ALL[i];
			} else if(cost == nextCost && next != null && next.isDiagonal()) {
				if(!Direction.ALL[i].isDiagonal()) {
					next = Direction.ALL[i];
				} else if(Rng.nextBoolean(2)) {
					next = Direction.ALL[i];
				}
			}
		}
		// Null when no neighbour was reached by the flood, which is what hasPathTo tests.
		return next;
	}
	private static void expandFrontier(GameMap map,Creature actor,int startIndex,int cost,int tx,int ty) {
		int size = frontierSize;
		for(int i = startIndex; i < size; i++) {
			int j = frontier[i];
			int x = j % MAX_WIDTH;
			int y = j / MAX_WIDTH;
			if(visitTile(map,actor,x - 1,y - 1,cost,tx,ty))
				return;
			if(visitTile(map,actor,x + 0,y - 1,cost,tx,ty))
				return;
			if(visitTile(map,actor,x + 1,y - 1,cost,tx,ty))
				return;
			if(visitTile(map,actor,x - 1,y + 0,cost,tx,ty))
				return;
			if(visitTile(map,actor,x + 1,y + 0,cost,tx,ty))
				return;
			if(visitTile(map,actor,x - 1,y + 1,cost,tx,ty))
				return;
			if(visitTile(map,actor,x + 0,y + 1,cost,tx,ty))
				return;
			if(visitTile(map,actor,x + 1,y + 1,cost,tx,ty))
				return;
		}
		// Cells queued during this pass form the next layer, one step farther from the target.
		if(size < frontierSize) {
			expandFrontier(map,actor,size,cost + 1,tx,ty);
		}
	}
	private static boolean visitTile(GameMap map,Creature actor,int x,int y,int cost,int tx,int ty) {
		// The start test comes before clamping and ends the whole flood, so the start cell never
		// gets a cost; off-grid neighbours are then clamped onto edge cells.
		if(tx == x && ty == y) {
			return true;
		}
		x = map.clampX(x);
		y = map.clampY(y);
		boolean isFlagged = map.isFlagged(x,y);
		boolean isFlaggedAlt = map.isFlaggedAlt(x,y);
		boolean isWalkable = map.isFree(x,y);
		// Branch order matters: empty cells, flagged non-free cells and alt-flagged non-free cells
		// without a creature are rejected, other flagged cells are queued only when isBlocked is
		// true, and all remaining cells are queued.
		if(map.isEmptyCell(x,y)) {
			return false;
		} else if(isFlagged && !isWalkable) {
			isWalkable = map.isFree(x,y);
			return false;
		} else if(isFlaggedAlt && !isWalkable && !map.hasCreature(x,y)) {
			return false;
		} else if((isFlaggedAlt || isFlagged) && !isBlocked(map, actor, x, y)) {
			// We don't need to visit these
		} else {
			addToFrontier(x,y,cost);
		}
		return false;
	}
	private static final boolean isBlocked(GameMap map, Creature e, int x, int y) {
		boolean canMove = map.isFree(x, y);
		// Without an actor this is plain isFree; a MOVE effect on the tile is decided by its first
		// matching effect name through canOpenDoors, canUseItems or canPickUp, and any other MOVE
		// effect gives false.
		if(e == null)
			return canMove;
		CellData tile = map.getTile(x, y);
		CellEffect eff = tile.findEffect(ActionType.MOVE);
		if(eff != null) {
			if(eff.hasEffectNamed(EffectDataConstants.effectTypeName(3))) {
				return e.canOpenDoors();
			} else if(eff.hasEffectNamed(EffectDataConstants.effectTypeName(2))) {
				return e.canUseItems();
			} else if(eff.hasEffectNamed(EffectDataConstants.effectTypeName(8))) {
				return e.canPickUp();
			} else {
				return false;
			}
		}
		return canMove;
	}
	private static void addToFrontier(int x,int y,int cost) {
		// Keeps the lowest cost seen, and the scan below stops a cell being queued twice.
		if(costs[x][y] > cost)
			costs[x][y] = cost;
		int tile = y * MAX_WIDTH + x;
		for(int i = 0; i < frontierSize; i++) {
			if(frontier[i] == tile)
				return;
		}
		frontier[frontierSize] = tile;
		frontierSize++;
	}
}
