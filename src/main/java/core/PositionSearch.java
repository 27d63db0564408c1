/*
 * Searches the square of radius dist around a creature, row by row, for cells that pass map, reach
 * and state-flag tests. findClosestTile returns the next passing cell after a given one, and
 * findNearestPosition runs it round all passing cells to keep the one nearest the actor. Results
 * live in static Position objects that each later search overwrites.
 */
package core;

import game.Creature;
import game.Entity;
import game.GameMap;

public class PositionSearch {

	private static Position current = new Position();
	private static Position origin = new Position();
	private static Position first = new Position();
	private static Position mostEffectiveP = new Position();
	
	public static final Creature findNearestUnit(GameMap map,Creature actor,int dist,int flag) {
		final Position p = findNearestPosition(map,actor,dist,true,flag);
		if(p != null) {
			return map.getCreature(p.getX(),p.getY());
		}
		return null;
	}
	public static final Position findNearestPosition(GameMap map,Creature actor,int dist,boolean avoidItems,int flag) {
		origin.setPosition(actor.getX(),actor.getY());
		Position found = findClosestTile(map,actor,actor.getX(),actor.getY(),dist,avoidItems,flag);
		if(found==null) {
			return null;
		}
		first.setPosition(found);
		mostEffectiveP.setPosition(found);
		current.setPosition(found);
		do {
			current = findClosestTile(map,actor,current.getX(),current.getY(),dist,avoidItems,flag);
			// The strict comparison keeps the earliest cell among equal distances, starting with
			// first.
			if(current.distanceTo(origin) < mostEffectiveP.distanceTo(origin))
				mostEffectiveP.setPosition(current);
		} while(current.distanceTo(first) > 0);
		return mostEffectiveP;
	}
	public static final Position findClosestTile(GameMap map,Creature actor,int x,int y,int dist,boolean avoidItems,int flag) {
		int actorX = actor.getX();
		int actorY = actor.getY();
		int x1 = map.clampX(actorX - dist);
		int x2 = map.clampX(actorX + dist);
		int y1 = map.clampY(actorY - dist);
		int y2 = map.clampY(actorY + dist);
		if(x < x1) {
			x = x1;
		} else if(x > x2) {
			x = x2;
		}
		if(y < y1) {
			y = y1;
		} else if(y > y2) {
			y = y2;
		}
		// Writes into the shared current object, which findNearestPosition also holds.
		Position p = current;
		boolean invalid = true;
		boolean isActor = false;
		do {
			if(++x > x2) {
				x = x1;
				if(++y > y2) {
					y = y1;
				}
			}
			Entity e = map.getCreature(x,y);
			invalid = map.isEmptyFloor(x,y) || !map.isFlagged(x,y);
			if(!invalid && avoidItems && map.hasItem(x,y) && !map.hasCreature(x, y)) {
				invalid = true;
			}
			if(!invalid && !map.canReachAt((Entity)actor,x,y)) {
				invalid = true;
			}
			if(e != null) {
			     invalid = invalid || e.hasStateFlag(flag);
			}
			if(!invalid) 
				p.setPosition(x, y);
			// The scan stops with null the second time it lands on the actor's own cell, which
			// ends the search when nothing passes.
			if(e == actor) {
				if(isActor) {
					invalid = false;
					p = null;
				} else {
					isActor = true;
				}
			}
		} while(invalid);
		return p;
	}
}
