package ai;

import dungeon.CellData;
import dungeon.CellDataHandler;
import dungeon.Level;

import game.ActionType;
import game.Creature;
import game.Entity;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;

import core.Direction;
import core.PathFinder;
import core.Position;
import core.Rng;

import logging.Log;
import logging.Logger;

/**
 * contains automatic player behaviour ai
 * 
 * players will attack adjacent enemies, interact with nearby tiles,
 * and travel to points of interest or stairs
 *
 */
public class PlayerBot extends AiBehavior {
   
   private static Logger log = Log.getLogger("PlayerBot");

   private final Player player;

   public PlayerBot(Player owner) {
      player = owner;
   }

   /**
    * Returns 0 when an action leads to travel or sets a destination, so travel itself is handled
    * elsewhere.
    */
   public int act(GameHandler game) {
      GameMap world = game.getWorld();

      // keep the bot's energy up
      if (player.getEnergy().getCurrent() < 25) {
         player.getEnergy().set(100);
      }

      int action = 0;

      int px = player.getX();
      int py = player.getY();

      // first check current location
      Item item = world.getItem(px, py);

      // An item on the player's own tile takes priority over everything else this turn. The apply
      // step overwrites the autoAct cost if it runs.
      if (item != null) {
         // perform auto action
         action = player.pickUpFromFloor(world, true);

         Item match = player.getInventory().findStackable(item);

         // use matching item
         if (match == null)
            match = item;
         if (player.canUse(match) && !match.isHostile(match.category()))
            action = player.useItem(game, match);

         return action;
      }

      // check neighbouring tiles
      for (int x = px - 1; x <= px + 1; x++) {
         for (int y = py - 1; y <= py + 1; y++) {
            Creature e = world.getCreature(x, y);

            // attack adjacent enemy
            if (e != null && e != player && (e.isHostile() || e.isNeutral()) && !e.isCharmed()) {
               action = player.meleeAttack(e, world);

               return action; 
            }

            // check for special tiles/tiles to interact with
            CellData tile = world.getTile(x, y);

            // compute direction from player to tile
            Direction d = Direction.directionBetween(px, py, x, y);

            // start actions if needed...
            CellData opened = tile.hasEffect(ActionType.OPEN) ? CellDataHandler.findCell(tile.findEffect(ActionType.OPEN).args) : null;
            if (opened != null && opened.isWalkable()) {
               action = player.openDoor(world, x, y);

               if (action > 0)
                  return action;
            }
            if (tile.hasEffect(ActionType.DISARM)) {
               action = player.handleTap(world, x, y);

               if (action > 0)
                  return action;
            }
            if (tile.hasEffect(ActionType.PICKLOCK)) {
               action = player.pickLock(world, x, y);

               if (action > 0)
                  return action;
            }
            if (tile.hasEffect(ActionType.MELEE)) {
               action = player.bashDoor(world, x, y);

               if (action > 0)
                  return action;
            }
            // Pushable tiles are entered only orthogonally, never diagonally.
            if (tile.isPushable() && !d.isDiagonal()) {
               action = player.tryMove(world, d);

               if (action > 0)
                  return action;
            }
         }
      }

      // evaluate current location for exits
      if (world.getTile(px, py).isStairsDown()) {
         // travel through exit point
         game.moveToMap(world.getTravelTarget(px, py), false);

         return 0;
      }
      else if (world.getTile(px, py).isStairsUp()) {
         // travel to exit point if connection is not visited
         Level level = world.getTravelTarget(px, py);
         if (!level.isVisited()) {
            // travel through exit point
            game.moveToMap(level, false);

            // After arriving, the player is moved off the arrival point onto a free neighbouring
            // spot.
            Position p = world.findOpenSpots(player.getX()-1, player.getY()-1, player.getX()+1, player.getY()+1);

            // move to first non-occupied position
            if (p != null) {
               player.tryMove(world, p.getX(), p.getY());
            }

            return 0;
         }
      }

      // tile actions worth travelling to
      ActionType[] types = new ActionType[]{
         ActionType.DISARM, ActionType.OPEN, ActionType.PICKLOCK, ActionType.MELEE
      };

      Position target = null; 
      int td = Integer.MAX_VALUE;

      // now search for targets of interest
      boolean seenMonster = false;
      // Scans the fixed interior from 1 to 33, skipping the border row and column.
      for (int x = 1; x < 34; x++) {
         for (int y = 1; y < 34; y++) {
            CellData tile = world.getTile(x, y);
            boolean tShouldVisit = false;
            for (int k = 0; k < types.length; k++) {
               ActionType type = types[k];
               if (tile.hasEffect(type)) {
                  CellData cell = CellDataHandler.findCell(tile.findEffect(type).args);
                  tShouldVisit = (tShouldVisit || (cell != null && cell.isWalkable()));
               }
            }
            Entity e = world.getCreature(x, y);
            // Once a visible enemy has been seen in scan order, later items no longer count.
            // tItemOfInterest is never used in the test below.
            boolean tIsEnemy = e != null && (e.isNeutral() || e.isHostile()) && world.isFlagged(x, y);
            if (tIsEnemy) seenMonster = true;
            boolean tItemOfInterest = world.hasItem(x, y) && !seenMonster && world.isFlagged(x, y);

            if (!(tShouldVisit || tIsEnemy || world.isEmptyCell(x, y) || tile.isPushable()))
               continue;

            // check neighbouring tiles from which the target can be reached
            for (int x3 = x-1; x3 <= x+1; x3++) {
               for (int y3 = y-1; y3 <= y+1; y3++) {
                  Direction d = Direction.directionBetween(x3, y3, x, y);

                  // pushable tiles need an orthogonal approach and a walkable tile on the far side
                  if (tile.isPushable() && (d.isDiagonal() ||
                           !world.getTile(world.clampX(x+d.dx), world.clampY(y+d.dy)).isWalkable()))
                     continue;

                  // The travel goal is the reachable free cell next to the point of interest that
                  // takes the fewest steps. On a tie, the earlier cell in scan order wins.
                  if ((world.isFlaggedAlt(x3, y3) || world.isFlagged(x3, y3)) && world.isFree(x3, y3) &&
                        PathFinder.hasPathTo(world, player, x3, y3)) {
                     int d2 = PathFinder.stepsTo(world, player, x3, y3); 
                     // pick best target for traversal
                     if (target == null) {
                        target = new Position(x3, y3);
                        td = d2;
                     }
                     else if (td > d2) {
                        target = new Position(x3, y3);
                        td = d2;
                     }
                  }
               }
            }
         }
      }

      // travel to the closest point of interest
      log.debug("autoPlay() closest travel destination "+target);
      if (target != null) {
         log.debug("autoPlay() closest travel destination is "+world.getFloorId(target.getX(), target.getY()));
         player.setDestination(target);
      }

      // travel to stairs if no other points of interest
      if (!player.hasTravelDestination()) {
         log.debug("autoPlay() travel to stairs");
         // pick stairs leading to a level that is not completed
         Position s = null;
         Position[] stairs = world.getStairs();
         if (stairs != null) {
            for (int i = 0; i < stairs.length; i++) {
               // The last stair whose level has an unfinished quest wins.
               if (!player.hasVisited(world.getTravelTarget(stairs[i].getX(), stairs[i].getY())))
                  s = stairs[i];
            }
         }

         // otherwise pick random stairs or the exit
         if (s == null) {
            // Precedence makes this (stairs present AND coin flip) OR no exit. If there is no exit
            // and no stairs, randomElement gets null.
            if (stairs != null && Rng.nextBoolean(2) || world.getExit() == null) {
               s = (Position) Rng.randomElement(stairs);
            }
            else {
               // travel to exit point if connection is not visited
               Position e = world.getExit();
               Level level = world.getTravelTarget(e.getX(), e.getY());
               // The exit is chosen only if its level has not been visited; otherwise s stays
               // null.
               if (!level.isVisited()) {
                  s = world.getExit();
               }
            }
         }
         player.setDestination(s);
      }


     return 0;
   }
}
