package ai;

import area.ActionEffects;
import area.Effect;
import core.Direction;
import core.Localiser;
import core.Position;
import core.PositionSearch;
import core.Rng;
import game.ActionType;
import game.Creature;
import game.Entity;
import game.GameHandler;
import game.GameMap;
import game.Monster;
import game.Player;
import logging.Log;
import logging.Logger;

import java.util.Enumeration;

/**
 * contains monster behaviour ai
 *
 * monsters will:
 * - cast buff spells to improve own chances
 * - swarm if surrounded by allies
 * - wander if nothing else to do
 * 
 */
public class MonsterAI extends AiBehavior {
   
   /**
    * Shared by every monster's AI; it only carries debug traces of which branch was taken.
    */
   private static Logger log = Log.getLogger("MonsterAI");

   private final Monster monster;

   /**
    * Stays null throughout, so the fallback in act2 always wanders instead of moving to
    * targetX/targetY.
    */
   private Creature target = null;

   private int targetX;
   private int targetY;

   /**
    * One behaviour object per monster; every decision is made for this host.
    */
   public MonsterAI(Monster host) {
      monster = host;
   }

   /**
    * performs the next action available to the monster
    *
    */
   public int act(GameHandler owner) {
      // A charmed ally takes no action of its own but still gets a turn cost, so the scheduler
      // keeps advancing it.
      if (monster.isCharmedAlly())
         return monster.getAttackSpeed();

      Player player = owner.getPlayer();
      GameMap world = owner.getWorld();

      /* distance between monster and player */
      int distance = Position.chebyshevDistance(monster, player);

      // Monsters more than 6 tiles from the player (Chebyshev, so diagonals count as 1) do nothing
      // at all, even when allied.
      if (distance > 6)
         return monster.getAttackSpeed();
   
      // Only marked cells produce messages; the AI decision itself ignores visibility.
      boolean isVisible = world.isMarkedFor(monster.getX(), monster.getY());
      boolean nearPlayer = world.canReach(monster, player);

      /* check if monster is asleep */
      if (monster.isSleeping()) {
         // The wake-up chance falls as the player's rank rises, and it only applies when the
         // monster can reach the player. A sleeping monster always loses its turn, even the turn
         // it wakes.
         if (Rng.nextBoolean(2 + player.getRank()/2) && nearPlayer) { 
            monster.onAttackedBy(player);
            if (isVisible) {
               player.addMessage(Localiser.format("EFFECT_SLEEP_WAKEUP_OBSERVER",
                        monster.getTitledName(false)));
            }
         }
         return monster.getAttackSpeed();
      }

      /* check if monster is feared */
      if (monster.isFeared()) {
         if (nearPlayer) {
            // The further away the player is, the less likely the monster is to notice. The second
            // roll never uses a value below 4, so a low rank gap cannot push it to certainty.
            if (Rng.nextBoolean(distance) ||
                  Rng.nextBoolean(Math.max(4, player.getRank() - monster.getRank()))) {
               monster.onAttackedBy(player);
               if (isVisible) {
                  player.addMessage(Localiser.format("EFFECT_IDLE_NOTICE_OBSERVER", 
                           monster.getTitledName(false)));
               }
            }
         }
         // A feared monster never acts this turn, whether or not it was alerted.
         return monster.getAttackSpeed();
      }

      log.debug("act() is active");

      /* perform next action */
      int action = 0;

      // Order matters: ally status wins over defending, spawning and attacking, so an allied
      // monster always runs the ally AI.
      if (monster.isCharmed()) {
         action = activateAllyAI(world, player, isVisible);
      }
      else if (monster.isHostile()) {
         action = activateHostileAI(world, player, isVisible);
      }
      else if (monster.isFriendly()) {
         action = noAction(world, player, isVisible);
      }
      else if (monster.isNeutral()) {
         action = attackTarget(world, player, isVisible);
      }

      /* act on target possition */
      if (action == 0) {
         if (target != null) {
            log.debug("act() ai not successful. moving towards old target");
            action = moveToPosition(world, player, targetX, targetY);
         }
         else {
            log.debug("act() ai not successful. wandering");
            action = wander(world);
         }
      }

      /* skip turn if nothing else was done */
      if (action == 0)
         action = monster.getAttackSpeed();
      
      return action;
   }

   /**
    * moves away from the player
    *
    */
   private final int attackTarget(GameMap world, Player player, boolean isVisible) {
      // The attacking state backs away from the player rather than closing in.
      return moveAdjacentToFar(world, player); 
   }

   /**
    * skip turn
    *
    */
   private final int noAction(GameMap world, Player player, boolean isVisible) {
      // Zero hands control to the fallback in act2, so a spawning monster wanders.
      return 0; 
   }

   /**
    * cast random buff/debuff on enemy or ally
    *
    */
   private final int actOnTarget(GameMap world, Player player, Creature t, Creature t2, boolean isVisible) {
      // compute how far away target is
      int d = (t == null ? Integer.MAX_VALUE : Position.chebyshevDistance(monster, t));
      // compute how far away target 2 is
      int d2 = (t2 == null ? Integer.MAX_VALUE : Position.chebyshevDistance(monster, t2));
      // spell effect count
      final int spellsCast = monster.getEffectList().effectCount(ActionType.SPELL);
      // monster is an ally
      boolean isAlly = monster.isCharmed();
      // cache target and effect
      Effect spell = null;
      Creature spellTarget = null;
      Enumeration<Effect> e = monster.getEffectsFor(ActionType.SPELL);
      while (e.hasMoreElements()) {
         Effect s = e.nextElement();
         // randomly cast spell
         if (Rng.nextBoolean(1 + spellsCast) || (isAlly && s.isPassive())) continue;
         // The effect's cost is used as its range here; a target counts only if it is within that
         // many tiles.
         int sefr = s.costFor(monster);
         boolean tt2 = (t2 != null && d2 <= sefr);
         boolean tt = (t != null && d <= sefr);
         // Non-direct spells keep scanning, so a later spell that matches can replace an earlier
         // pick. Direct spells mostly stop the scan at the first good match.
         if (!s.isDirect()) {
            // monster benefits from effect, random selection of buff spell
            if ((s.isBuff() || s.isDebuff()) && Rng.nextBoolean(2)) {
               spell = s;
               spellTarget = (tt2 && Rng.nextBoolean(2) ? t2 : monster);
            }
            else if (s.needsTarget() && tt) {
               spell = s;
               spellTarget = t;
            }
         }
         else {
            // cast healing spells if need is greatest
            // give priority to self
            if (monster.isNearlyDead()) {
               spell = s;
               spellTarget = monster;
               break;
            }
            if (tt2 && t2.isNearlyDead()) {
               spell = s;
               spellTarget = t2;
               break;
            }
            else if (monster.isBadlyHurt() && Rng.nextBoolean(2)) {
               spell = s;
               spellTarget = monster;
               break;
            }
            else if (tt2 && t2.isBadlyHurt() && Rng.nextBoolean(2)) {
               spell = s;
               spellTarget = t2;
               break;
            }
            else if (monster.isHurt() && Rng.nextBoolean(3)) {
               // No break here, so a later direct spell can still override this low-chance pick.
               spell = s;
               spellTarget = monster;
            }
            else if (tt2 && t2.isHurt() && Rng.nextBoolean(3)) {
               spell = s;
               spellTarget = t2;
            }
         }
      }

      int action = 0;

      // cast spell on target if selected
      if (spell != null && spellTarget != null) {
         log.debug("cast() "+spell);

         if (spell.needsTarget()) {
            // A targeted spell is cast only on a friendly creature that is within the player's
            // spell range and reachable. Otherwise action stays 0 and the caller tries something
            // else.
            if (isAllyTarget(spellTarget) && Position.chebyshevDistance(monster, spellTarget) <= player.getSpellRange() &&
                  world.canReach(monster, spellTarget)) {

               if (spellTarget == player && player.isTarget(monster)) {
                  player.addMessage(Localiser.format("ACTION_ALLY_CASTSPELL_YOU",
                           monster.getTitledName(false), spell.getName(), 
                           spellTarget.describe()));
               }

               // Energy is read before the cast so the message can show the change. The value
               // shown is the drop, so healing shows as a negative number.
               short oe = spellTarget.getEnergy().getCurrent();
               action = monster.castSpell(world, spellTarget, spell, 0, false, false);

               // report the energy change of the target
               if (action > 0 && isVisible && monster.isCharmed()) {
                  player.addMessage(Localiser.format("ACTION_ALLY_CASTSPELL_TARGET",
                           monster.getTitledName(false), spell.getName(), 
                           spellTarget.describe())+" ("+(oe-spellTarget.getEnergy().getCurrent())+"hp)");
               }
            }
         }
         else {
            // An untargeted spell is always cast on the monster itself.
            action = monster.castSpell(world, monster, spell, 0, false, false);
            if (action > 0 && (monster.isCharmed() || player.isTarget(monster)) && isVisible) {
               // give message about beneficial spell
               if (spell.hasNoTarget()) {
                  player.addMessage(Localiser.format("ACTION_ALLY_CASTSPELL_SELF",
                           monster.getTitledName(false), spell.getName()));
               }
               else {
                  player.addMessage(Localiser.format("ACTION_ALLY_CASTSPELL_NOTARGET", 
                           monster.getTitledName(false), spell.getName()));
               }
            }
         }
      }

      return action;
   }


   /**
    * basic hostile monster AI
    * repertoire: move towards target, swarm, flee, cast spell
    */
   private final int activateHostileAI(GameMap world, Player player, boolean isVisible) {
      log.debug("activateHostileAI()");

      // find most nearby creature
      Creature t = PositionSearch.findNearestUnit(world, monster, 6, 6);

      // cancel if no target to act upon
      if (t == null) return 0;

      int action = 0;

      // find alternative target
      Creature t2 = PositionSearch.findNearestUnit(world, monster, 6, -5);

      // check if target is nearby
      boolean isAdjacent = Position.isAdjacent(monster, t);
      // distance between attacker and target
      int distance = Position.chebyshevDistance(monster, t);
      // direction from monster to target
      Direction direction = Direction.directionBetween(monster, t);

      // caster monster?
      if (monster.isCaster()) {
         log.debug("activateHostileAI() caster");

         ActionEffects m = monster.getEffectList();
         // The result is discarded; only maxEffect below affects positioning.
         m.minEffect(ActionType.SPELL, monster);

         int smax = m.maxEffect(ActionType.SPELL, monster);
         if (smax > 0) {
            log.debug("activateHostileAI() position");
            // get max spell range for monster
            smax = Math.min(smax, 4);

            if (distance > smax) {
               action = moveTowardTarget(world, t);
            }
            else if (distance < Rng.nextIntRange(2,3)) {
               action = moveAdjacentToFar(world, t);
            }
         }

         if (action == 0) {
            log.debug("activateHostileAI() cast spell");
            // cast spell
            action = actOnTarget(world, player, t, t2, isVisible);
         }
      }

      // flee if the monster cannot see
      if (action == 0) {
         // A nearly dead monster that cannot see withdraws. If it is stuck with no partner, it gets
         // status 15.
         if (monster.isNearlyDead() && !monster.canSee()) {
            log.debug("activateHostileAI() flee? "+t2);
            if (t2 != null) {
               action = moveTowardTarget(world, t2);
            }
            else {
               action = moveAdjacentToFar(world, t);
               if (action == 0) {
                  if (!monster.canSee()) monster.addStatus(15);
               }
            }
         }
      }

      // check if t is adjacent
      if (action == 0) {
         if (isAdjacent) {
            log.debug("activateHostileAI() adjacent");

            // monster swarms player
            int swa = 0;

            int x = monster.getX();
            int y = monster.getY();

            // This counts occupied cells on the side away from the target (straight behind and the
            // two diagonals) to detect a line of creatures pressing in.
            if (world.hasCreature(x + direction.opposite().dx, y + direction.opposite().dy))
               swa++;
            if (world.hasCreature(x + direction.rotate(1).opposite().dx, y + direction.rotate(1).opposite().dy))
               swa++;
            if (world.hasCreature(x + direction.rotate(-1).opposite().dx, y + direction.rotate(-1).opposite().dy))
               swa++;

            // when neighboring line of monsters
            if (swa > 1 && Rng.nextBoolean(3)) {
               log.debug("activateHostileAI() swarming");

               // move directly to either side of player
               action = monster.tryMove(world, direction.rotate(Rng.nextBoolean(2) ? 1 : -1));
            }

            // move towards and attack player
            if (action == 0) {
               action = monster.meleeAttack(t, world);
            }
         }
         else {
            log.debug("activateHostileAI() move towards");

            // move towards player
            action = moveTowardTarget(world, t);
         }
      }

      return action;
   }

   /**
    * - attempts to protect player
    * - focuses attention to next hostile target
    * - follows the player otherwise
    */
   private final int activateAllyAI(GameMap world, Player player, boolean isVisible) {
      Creature f = null;
      Entity t = player.getTarget();

      // use the player's current target if it is a valid target
      if (t != null && t.isHostile() && !t.isItem() && t != player && t != monster)
         f = (Creature) t;
      else {
         // otherwise look for a target next to the player
         f = findNearestTarget(world, player.getX(), player.getY(), 1, Direction.NONE);
      }

      int action = 0;
      int oa, px, py;

      // act on any target
      action = actOnTarget(world, player, f, isVisible);

      px = monster.getX();
      py = monster.getY();

      // or act on neighbouring target
      if (action == 0) {
         f = findNearestTarget(world, px, py, 1, Direction.NONE);
         action = actOnTarget(world, player, f, isVisible);
      }
      if (action == 0) {
         // act on far away target
         f = findNearestTarget(world, px, py, 6, Direction.directionBetween(monster, player).opposite());
         // oa is never read.
         oa = (f != null ? Position.chebyshevDistance(monster, f) : 0);
         action = actOnTarget(world, player, f, isVisible);
      }
      if (action == 0) {
         // follow the player
         action = moveTowardTarget(world, player);
      }

      return action;
   }

   /**
    * helper method: casts a spell, moves towards the target
    * or attacks it if adjacent
    *
    */
   private int actOnTarget(GameMap world, Player player, Creature f, boolean isVisible) {
      int action = 0;

      if (monster.isCaster())
         action = actOnTarget(world, player, f, player, isVisible);

      if (action == 0 && f != null) {
         // move towards target if not adjacent
         if (!Position.isAdjacent(monster, f)) {
            action = moveTowardTarget(world, f);
         }
         // if adjacent to target, then attack
         else {
            action = attackEnemy(world, player, f, isVisible);
         }
      }

      return action;
   }

   private int attackEnemy(GameMap world, Player player, Creature f, boolean isVisible) {
      int action = 0;
      // Allies only attack creatures that pass isAllyTarget, which for an allied monster means
      // defending creatures.
      if (Position.isAdjacent(monster, f) && isAllyTarget(f)) {
         short oe = f.getEnergy().getCurrent();
         action = monster.meleeAttack(f, world);

         // report the damage dealt if visible
         if (action > 0 && monster.isCharmed() && isVisible && !f.isDead()) {
            player.addMessage(Localiser.format("ACTION_ALLY_ATTACK", 
                     monster.describe(),f.describe())+" ("+(oe-f.getEnergy().getCurrent())+"hp)");
         }
      }
      return action;
   }

   /**
    * steps in the given direction, or in a nearby direction if blocked
    *
    */
   private int tryStep(GameMap world, Direction direction) {
      int action = monster.tryMove(world, direction);

      if (action > 0) return action;
      // try rotating one step to either side
      int s = Rng.randomElement(new int[]{-1, 1});

      if (action == 0)
         action = monster.tryMove(world, direction.rotate(s));
      if (action == 0)
         action = monster.tryMove(world, direction.rotate(s * -1));

      if (action > 0) return action;
      // try rotating two steps to either side
      s = Rng.randomElement(new int[]{-2, 2});

      if (action == 0)
         action = monster.tryMove(world, direction.rotate(s));
      if (action == 0)
         action = monster.tryMove(world, direction.rotate(s * -1));

      return action;
   }

   /**
    * moves to current position target
    *
    */
   private int moveToPosition(GameMap world, Player player, int tx, int ty) {
      int action = 0;
      // move towards desired location
      Direction direction = Direction.directionTo(monster, tx, ty);
      // Moving to a stored position needs target to be non-null.
      if (direction != Direction.NONE && isHostileTarget(target)) {
         // check if coordinate is adjacent to creature
         if (!Position.isAdjacent(monster, target)) {
            // step in requested direction
            action = tryStep(world, direction);
         }
      }
      return action;
   }

   /**
    * moves towards target if not currently adjacent
    *
    */
   private int moveTowardTarget(GameMap world, Creature f) {
      if (f == null) return 0;
      int action = 0;
      if (!Position.isAdjacent(monster, f)) {
         action = tryStep(world, Direction.directionBetween(monster, f));
      }
      return action;
   }

   /**
    * moves away from target
    *
    */
   private int moveAdjacentToFar(GameMap world, Creature f) {
      if (f == null) return 0;
      return tryStep(world, Direction.directionBetween(monster, f).opposite());
   }

   /**
    * wanders to next location
    *
    */
   private int wander(GameMap world) {
      int action = 0;
      // The range excludes the last direction as a start, but the modulo loop still tries all of
      // them.
      int start = Rng.nextIndex(Direction.ALL.length-1);
      int x = monster.getX();
      int y = monster.getY();

      // attempt to step in any direction, beginning at a random one
      for (int i = 0; i < Direction.ALL.length && action == 0; i++) {
         int d = (start + i) % Direction.ALL.length;
         action = monster.tryMove(world, x+Direction.ALL[d].dx, y+Direction.ALL[d].dy);
      }

      if (action == 0)
         action = monster.getAttackSpeed();
      return action;
   }

   /**
    * checks if creature is friendly to monster
    *
    */
   private boolean isAllyTarget(Creature other) {
      // Operator precedence groups this as three alternatives joined by OR, each one an AND of two
      // conditions.
      return monster.isCharmed() && other.isHostile() ||
         monster.isHostile() && other.isPlayer() ||
         monster.isHostile() && other.isCharmed();
   }

   private boolean isHostileTarget(Creature other) {
      return monster.isCharmed() ||
         monster.isHostile() && other.isPlayer() && 
         !monster.isCaster() && (!monster.isNearlyDead() || monster.canSee()) ||
         monster.isHostile() && other.isHostile() && monster.isNearlyDead();
   }

   /**
    * Helper method that finds next creature creature to monster
    *
    */
   private Creature findNearestTarget(GameMap world, int x, int y, int radius, Direction direction) {
      Creature f = null;
      int minLeft = world.clampX(x - radius);
      int maxRight = world.clampX(x + radius);
      int minUp = world.clampY(y - radius);
      int maxDown = world.clampY(y + radius);

      for (int rx = minLeft; rx <= maxRight; rx++) {
         for (int ry = minUp; ry <= maxDown; ry++) {
            if (world.hasCreature(rx, ry)) {
               Creature other = world.getCreature(rx, ry);
               // ignore wanted direction
               Direction d = Direction.directionBetween(monster, other);

               if (!Direction.isAdjacent(d, direction) && 
                     other.isHostile() &&
                     world.canReach(monster, other)) {
                  if (f == null)
                     f = other;
                  else if (Position.chebyshevDistance(monster, f) > Position.chebyshevDistance(monster, other)) {
                     f = other;
                  }
               }
            }
         }
      }

      return f;
   }
}
