package game;

import ai.MonsterAI;
import core.Direction;
import effects.ItemFactory;
import dungeon.EntityData;
import java.io.DataInputStream;
import java.io.IOException;
import logging.Log;
import logging.Logger;

/**
 * Monster of any kind.
 */
public class Monster extends Creature {
    private static Logger LOG = Log.getLogger("Monster");

    public Monster(EntityData pattern) {
        // Every way of building a monster, including copies and loads from a stream, attaches a
        // new MonsterAI to it.
        super(pattern);
        this.setBehavior(new MonsterAI(this));
    }

    public Monster(Entity copy) {
        super(copy);
        this.setBehavior(new MonsterAI(this));
    }

    public Monster(DataInputStream dis) throws IOException {
        super(dis);
        this.setBehavior(new MonsterAI(this));
    }

    public Entity copy() {
        return new Monster(this);
    }

    public void addMessage(String name) {
        // monsters keep no message log
    }

    public void setAwake() {
        this.addStatus(16);
    }

    /**
     * Moves a Monster.
     *
     * @return Number of turns gone
     */
    public int tryMove(GameMap level, Direction dir) {
        if (this.isCharmedAlly()) {
            return 0;
        }
        int x = getX() + dir.dx;
        int y = getY() + dir.dy;
        if (level.isWallBlocked(x, y) && this.isSolid()) {
            return 0;
        }
        if (level.isPassableOverlay(x, y) && this.isUnique()) {
            return 0;
        }
        int result = super.tryMove(level, dir);
        // A move that took no turns may instead swap with a living non-monster in the target cell,
        // but only if this monster's health is strictly greater. The other creature is told after
        // the swap, and the turn cost then comes from addQuest(MOVE).
        if (result == 0) { // swap places with a weaker creature in our way
            Creature target = level.getCreature(x, y);
            if (target != null && !target.isPlayer()
                && !target.isCharmedAlly() && this.health.getCurrent() > target.health.getCurrent()) {
                level.placeCreatureSwap(this, target);
                target.notifySwapped(this);
                result = getActionCost(ActionType.MOVE);
            }
        }
        return result;
    }

    protected int computeRank(int turn) {
        // Rank depends only on the template depth; the turn is ignored.
        return getTemplate().depth;
    }

    /**
     * Monsters aren't allowed to pick up items.
     */
    public boolean canUse(Item item) {
        // Always false, so monsters never take items.
        return false;
    }

    /**
     * The first item of the monster's spawn list, or null if it has none.
     */
    public Item getStartingItem() {
        EntityData[] spawns = getTemplate().spawnTemplates;
        return spawns.length == 0 ? null : ItemFactory.createItemFromTemplate(spawns[0], 1, true, true);
    }
}
