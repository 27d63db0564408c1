/*
 * Reads effects from a data stream and applies them to the entities their area collects. Each
 * record read gets the next index, and the first one becomes NONE. An apply call resets the
 * effect's single ScanState, stores the source and the total amount in fields, and then runs
 * applyTo on each collected entity. applyTo picks the action from the effect's type name, counts
 * each hit entity and records an FxAnimation for it. Because the state and those fields belong to
 * the effect, every apply on the same effect overwrites what the previous one returned.
 */
package area;

import anim.FxAnimation;
import core.BitArray;
import core.Localiser;
import core.Rng;
import dungeon.EffectDataConstants;
import game.Creature;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * An effect read from effects.bin, applied to the creatures its area collects.
 *
 * Record: UTF name (upper case, also the id), byte type (EffectDataConstants type number),
 * BitArray flags (EffectDataConstants flag names), the area (Area.read), short cost, short power,
 * byte duration (0 instant, above 0 timed, below 0 until cleansed), UTF description key, UTF
 * suffix key.
 */
public class Effect implements CellVisitor {

    private static Logger log = Log.getLogger("Effect");

    /** The effect that does nothing; replaced by the first record of effects.bin once loaded. */
    public static Effect NONE = new Effect();

    /**
     * The number of records read so far by the stream constructor. It gives each record its index
     * and tells whether the record is the first one.
     */
    private static int count;

    private final int index;
    private final String name;
    private final int type;
    private final BitArray flags;
    private final Area area;
    private final int cost;
    private final int power;
    private final int duration;
    private final String descriptionKey;
    private final String suffixKey;
    private String description;
    private String suffix;
    /**
     * A single state object per effect. Every apply resets and returns this same object, so a
     * caller must read the results before the next apply on this effect.
     */
    private final ScanState state;

    /**
     * These are set at the start of each apply and read by applyTo, so they hold only the values
     * of the call in progress.
     */
    private Creature source;
    private int amount;

    private Effect() {
        index = 0;
        name = "NONE";
        type = 0;
        flags = new BitArray();
        area = new None();
        cost = 0;
        power = 0;
        duration = 0;
        // reinit is not called here, so this effect's description and suffix stay empty.
        descriptionKey = suffixKey = description = suffix = "";
        state = new ScanState(this);
    }

    public Effect(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        type = dis.readByte();
        flags = new BitArray(dis);
        area = Area.read(dis);
        cost = dis.readShort();
        power = dis.readShort();
        duration = dis.readByte();
        descriptionKey = dis.readUTF();
        suffixKey = dis.readUTF();
        state = new ScanState(this);
        // Looks up the localised description and suffix from the keys that were just read.
        reinit();
        // the first effect of the file is the one that does nothing
        if (count == 0) {
            NONE = this;
        }
        // The index is taken before count is raised, so the first record gets index 0.
        index = count++;
        log.debug("Effect() " + name + " " + EffectDataConstants.effectTypeName(type) + " " + area);
    }

    /**
     * Looks the description and suffix up again from their keys. The constructor calls it, and it
     * can be called later to refresh them.
     */
    public final void reinit() {
        description = Localiser.get(descriptionKey);
        suffix = Localiser.get(suffixKey);
    }

    public final String getName() {
        return name;
    }

    public final String getId() {
        return name;
    }

    public final int getIndex() {
        return index;
    }

    public final String getDescription() {
        return description;
    }

    public final String getSuffix() {
        return suffix;
    }

    public final int getCost() {
        return cost;
    }

    public final int getPower() {
        return power;
    }

    /** The cost doubles as the range a creature casts this effect at. */
    public final int costFor(Creature creature) {
        return cost;
    }

    public final int valueFor(Creature creature) {
        // The effect's own power plus the creature's rank; power 3 at rank 2 gives 5.
        return power + creature.getRank();
    }

    public final int size() {
        return area.getLength();
    }

    private boolean isType(String typeName) {
        // The type number is turned into its name through EffectDataConstants on each call, and
        // the name is compared as a string.
        return EffectDataConstants.effectTypeName(type).equals(typeName);
    }

    private boolean isDamage() {
        return isType("DAMAGE") || isType("MELEE") || isType("MISSILE") || isType("DART") || isType("FIRE") || isType("DRAIN") || isType("POISON");
    }

    /**
     * The sign of duration picks exactly one of these: 0 means instant, above 0 means timed, below
     * 0 means it lasts until cleansed.
     */
    public final boolean isPermanent() { return duration == 0; }
    public final boolean isTimed() { return duration > 0; }
    public final boolean isPersistent() { return duration < 0; }
    public final boolean isDelayed() { return area.startsAtTarget(); }
    public final boolean isFinished() { return type == 0; }
    public final boolean isActive() { return type != 0; }
    public final boolean isTriggered() { return flags.get(4); }
    public final boolean isStacking() { return !flags.get(3); }
    public final boolean isInventoryOnly() { return flags.get(0); }
    public final boolean isPassive() { return flags.get(7); }
    public final boolean isHidden() { return flags.get(5); }
    public final boolean isSilent() { return flags.get(5); }
    public final boolean isDirect() { return flags.get(2); }
    public final boolean isFriendly() { return flags.get(2) || area instanceof Self; }
    public final boolean isOffensive() { return !isFriendly() && type != 0; }
    public final boolean isBuff() { return isFriendly() && !isPermanent(); }
    public final boolean isDebuff() { return isOffensive() && !isPermanent(); }
    public final boolean needsTarget() { return !hasNoTarget(); }
    public final boolean hasNoTarget() { return area instanceof None || area instanceof Self; }
    public final boolean hasAnimation() { return needsTarget() && !isHidden(); }

    public final boolean canApply(Creature caster, Entity target, Creature source) {
        // A targeted effect may fall on its own caster only when it is friendly. Effects with no
        // target, or with a Self area, accept any target that is not null.
        return target != null && (hasNoTarget() || target != caster || isFriendly());
    }

    public final ScanState applyFromSource(GameMap map, Creature source, Entity target, int power, boolean iterating) {
        return apply(map, source, target, power, iterating);
    }

    public final ScanState apply(GameMap map, Entity target, int power, boolean iterating) {
        return apply(map, null, target, power, iterating);
    }

    /**
     * Applies the effect to every creature the area collects between the source (or the target
     * itself) and the target; an item target takes it directly.
     */
    public final ScanState apply(GameMap map, Creature source, Entity target, int power, boolean iterating) {
        state.reset();
        this.source = source;
        // The total is the base power plus the extra power passed in; base 4 with extra 2 gives 6.
        this.amount = this.power + power;
        // A target that is not a creature skips area collection and takes the effect alone.
        if (!(target instanceof Creature)) {
            applyTo(target);
            return state;
        }
        // With no source, the area is collected from the target to itself.
        Entity origin = source != null ? source : target;
        Enumeration e = area.collectBetween(map, origin, target, this);
        while (e.hasMoreElements()) {
            applyTo((Entity) e.nextElement());
        }
        return state;
    }

    public final ScanState apply(GameMap map, int x, int y, int power, boolean iterating) {
        state.reset();
        this.source = null;
        this.amount = this.power + power;
        // The given cell is passed as both ends of the span the area collects.
        Enumeration e = area.collectCells(map, x, y, x, y, this);
        while (e.hasMoreElements()) {
            applyTo((Entity) e.nextElement());
        }
        return state;
    }

    /**
     * The effect is handed to its area as the cell visitor, but this callback does nothing. The
     * work happens on the entities that the enumeration returns.
     */
    public void visit(GameMap map, int x, int y) {
    }

    private void applyTo(Entity target) {
        // Null entries are ignored. When the area excludes the target, the source itself is
        // skipped.
        if (target == null || (area.excludesTarget() && target == source)) {
            return;
        }
        if (isDamage()) {
            // With a source, the bonus comes from Rng.nextIndex with a bound of 1 plus half the
            // source's current health, where negative health counts as 0. Health 9 gives a bound
            // of 1 + 4 = 5. With no source there is no bonus.
            int bonus = source == null ? 0 : Rng.nextIndex(1 + Math.max(0, source.getHealth().getCurrent()) / 2);
            // The shield is subtracted, but a hit always does at least 1 damage: amount 6, bonus 2
            // and shield 10 still deal 1.
            target.takeDamage(source, Math.max(1, amount + bonus - target.getShield()));
        } else if (isType("HEAL")) {
            // Healing adds at least 1 energy, through addCapped.
            target.getEnergy().addCapped(Math.max(1, amount));
        } else if (isType("SLEEP") && target instanceof Creature) {
            ((Creature) target).fallAsleepEffect();
        } else if (isType("WAKE") && target instanceof Creature) {
            ((Creature) target).wakeUp();
        } else if (isType("SLOW") && target instanceof Creature) {
            ((Creature) target).setSlowed(true);
        } else if (type == 0) {
            // A finished effect (type 0) returns here, so it is neither counted nor animated.
            return;
        }
        // This runs for every entity reached with a non-zero type, including types that match none
        // of the branches above.
        state.count++;
        state.visited.add(FxAnimation.create(target));
    }

    public String toString() {
        return name;
    }
}
