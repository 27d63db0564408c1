/*
 * Maps each ActionType to an ordered list of Effect objects. An instance starts empty or is read
 * from a stream in which effect ids are resolved through EffectDataHandler. The stream layout is a
 * byte count of actions, then for each action its name as UTF, a byte count of its effects and
 * each effect id as UTF, and write emits the same layout. Most queries go through effectsOf, which
 * gives an empty enumeration for an unknown action. They then scan that list for a flag, a sum of
 * cost or size, or a minimum or maximum value for a creature.
 */
package area;

import dungeon.EffectDataHandler;
import game.ActionType;
import game.Creature;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ActionEffects {

    private static Logger log;

    static {
        log = Log.getLogger("ActionEffects");
    }

    /**
     * Keys are ActionType and values are Vectors of Effect. A key is created by the first add for
     * that action and stays in the table after remove takes out its last effect, so actions() and
     * effects.size() can include actions with empty lists.
     */
    private Hashtable effects;

    /**
     * Constructs an empty ActionEffects instance.
    **/
    public ActionEffects() {
        effects = new Hashtable();
    }

    /**
     * Constructs an ActionEffects instance by reading a DataInputStream.
    **/
    public ActionEffects(DataInputStream dis) throws IOException {
        effects = new Hashtable();

        // The count is a signed byte, and the post-decrement loop runs while the old value was
        // positive, so a count of 0 or a negative byte reads no actions.
        byte count = dis.readByte();
        while (count-- > 0) {
            ActionType action = ActionType.byName(dis.readUTF());
            byte effectCount = dis.readByte();
            log.debug("effectCount = " + effectCount);
            for (int i = 0; i < effectCount; i++) {
                // add skips a null effect, so if findEffect yields null for an id, that id is
                // dropped and the list ends up shorter than effectCount.
                Effect effect = EffectDataHandler.findEffect(dis.readUTF());
                log.debug("\taction = " + action + " effect = " + effect);
                add(action, effect);
            }
        }
    }

    /**
     * Writes this instance to a DataOutputStream.
    **/
    public final void write(DataOutputStream dos) throws IOException {
        // The key enumeration and the size come from the same table, so the number of names
        // written matches the count as long as the table is not changed during the write.
        Enumeration e = effects.keys();
        dos.writeByte(effects.size());
        while (e.hasMoreElements()) {
            ActionType action = (ActionType)e.nextElement();
            dos.writeUTF(action.getName());
            Enumeration effectEnum = effectsOf(action);
            // An action whose list was emptied by remove is still written, with an effect count of
            // 0.
            dos.writeByte(effectCount(action));
            while (effectEnum.hasMoreElements()) {
                Effect effect = (Effect)effectEnum.nextElement();
                dos.writeUTF(effect.getId());
            }
        }
    }

    /**
     * Gives 0 for an action never added, and otherwise the list size, which can be 0 after
     * removals.
     */
    public final int effectCount(ActionType action) {
        Vector v = (Vector)effects.get(action);
        if (v == null) return 0;
        return v.size();
    }

    /**
     * An unknown action gets the enumeration of a fresh empty Vector, so callers can loop without
     * a null check.
     */
    public final Enumeration effectsOf(ActionType action) {
        Vector v = (Vector)effects.get(action);
        if (v == null) {
            v = new Vector();
            return v.elements();
        }
        return v.elements();
    }

    /**
     * Returns an enumeration of the ActionTypes that have effects.
     */
    public final Enumeration actions() {
        return effects.keys();
    }

    /**
     * True only when at least one effect remains, which is stricter than the action appearing in
     * actions().
     */
    public final boolean hasEffects(ActionType action) {
        return effectCount(action) > 0;
    }

    /**
     * An Effect that is equal but a distinct object is not found here.
     */
    public final boolean contains(Effect effect, ActionType action) {
        // Compares by reference
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if ((Effect)e.nextElement() == effect) return true;
        }
        return false;
    }

    /**
     * Vector.removeElement drops only the first matching occurrence, and the emptied list stays in
     * the table under its key.
     */
    public final void remove(ActionType action, Effect effect) {
        Vector v = (Vector)effects.get(action);
        if (v != null) {
            v.removeElement(effect);
        }
    }

    /**
     * Duplicates are kept. An effect added twice appears twice and counts twice in effectCount,
     * getCost and the totals.
     */
    public final void add(ActionType action, Effect effect) {
        if (effect == null) return;
        Vector v = (Vector)effects.get(action);
        if (v == null) {
            v = new Vector();
            effects.put(action, v);
        }
        v.addElement(effect);
    }

    /**
     * The copy gets new Vectors but holds the same Effect references. Actions whose lists are
     * empty are left out, because add is never called for them.
     */
    public final ActionEffects copy() {
        ActionEffects copy = new ActionEffects();
        Enumeration ae = actions();
        while (ae.hasMoreElements()) {
            ActionType action = (ActionType)ae.nextElement();
            Enumeration e = effectsOf(action);
            while (e.hasMoreElements()) {
                Effect effect = (Effect)e.nextElement();
                copy.add(action, effect);
            }
        }
        return copy;
    }

    /**
     * Determine if two ActionEffects are equivalent and include the same
     * types of actions and the same effects.
     */
    public final boolean sameAs(ActionEffects that) {
        // Check to see if the counts are the same
        if (this.effects.size() != that.effects.size()) return false;

        // Check for the same actions
        Enumeration e = this.effects.keys();
        // Because hasEffects needs at least one effect, an action whose list has been emptied in
        // this instance leads to false.
        while (e.hasMoreElements()) {
            ActionType action = (ActionType)e.nextElement();
            if (that.hasEffects(action) == false) return false;

            // Check for same effects
            Vector myEffects = (Vector)this.effects.get(action);
            Vector theirEffects = (Vector)that.effects.get(action);
            // Sizes must match per action. Together with the table-size check, this means both
            // sides have the same actions with the same list lengths.
            if (myEffects.size() != theirEffects.size()) return false;
            Enumeration myEffectsEnum = myEffects.elements();
            while (myEffectsEnum.hasMoreElements()) {
                Effect myEffect = (Effect)myEffectsEnum.nextElement();
                // Vector.contains compares with equals, and order and repeats are not checked: [a,
                // a] against [a, b] passes, since each a is found.
                if (theirEffects.contains(myEffect) == false) return false;
            }
        }

        return true;
    }

    /**
     * False for an action with no effects, and true as soon as any effect is delayed.
     */
    public final boolean hasDelayedEffect(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isDelayed()) return true;
        }
        return false;
    }

    /**
     * With no effects the result stays Integer.MAX_VALUE. For effects worth 3 and 7 to the
     * creature it gives 3.
     */
    public final int minEffect(ActionType action, Creature creature) {
        Enumeration elist = effectsOf(action);
        int min = Integer.MAX_VALUE;
        while (elist.hasMoreElements()) {
            Effect effect = (Effect)elist.nextElement();
            min = Math.min(min, effect.valueFor(creature));
        }
        return min;
    }

    /**
     * With no effects the result stays Integer.MIN_VALUE. For effects worth 3 and 7 it gives 7.
     */
    public final int maxEffect(ActionType action, Creature creature) {
        Enumeration elist = effectsOf(action);
        int max = Integer.MIN_VALUE;
        while (elist.hasMoreElements()) {
            Effect effect = (Effect)elist.nextElement();
            max = Math.max(max, effect.valueFor(creature));
        }
        return max;
    }

    public final boolean hasPersistentEffect(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isPersistent()) return true;
        }
        return false;
    }

    public final boolean hasTimedEffect(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isTimed()) return true;
        }
        return false;
    }

    public final boolean hasStackingEffect(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isStacking()) return true;
        }
        return false;
    }

    public final boolean hasHiddenEffect(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isHidden()) return true;
        }
        return false;
    }

    /**
     * Sums Effect.size() over every effect of every action rather than counting effects. Two
     * effects of sizes 2 and 3 give 5.
     */
    public final int totalEffectCount() {
        Enumeration e = effects.keys();
        int count = 0;
        while (e.hasMoreElements()) {
            Enumeration f = effectsOf((ActionType)e.nextElement());
            while (f.hasMoreElements()) {
                count += ((Effect)f.nextElement()).size();
            }
        }
        return count;
    }

    /**
     * Same sum limited to one action, with 0 for an action that has no effects.
     */
    public final int totalEffectCountFor(ActionType action) {
        Enumeration k = effectsOf(action);
        int count = 0;
        while (k.hasMoreElements()) {
            Effect effect = (Effect)k.nextElement();
            count += effect.size();
        }
        return count;
    }

    /**
     * Null for an action never added. An index outside the list makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public Effect effectAt(ActionType action, int i) {
        Vector v = (Vector)effects.get(action);
        if (v == null) return null;
        return (Effect)v.elementAt(i);
    }

    /**
     * One "name: id" line per effect, with actions in Hashtable key order. Gives an empty string
     * when there are no effects.
     */
    public String toString() {
        String str = "";
        Enumeration e = effects.keys();
        while (e.hasMoreElements()) {
            ActionType action = (ActionType)e.nextElement();
            Enumeration k = effectsOf(action);
            while (k.hasMoreElements()) {
                Effect effect = (Effect)k.nextElement();
                str += action.getName() + ": " + effect.getId() + "\n";
            }
        }
        return str;
    }

    /**
     * Same test as hasEffects.
     */
    public final boolean allows(ActionType action) {
        return effectCount(action) > 0;
    }

    /**
     * True if an effect of the action is friendly, so it is aimed at allies.
     */
    public final boolean acceptsCategory(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isFriendly()) return true;
        }
        return false;
    }

    /**
     * True if an effect of the action is offensive, so it is aimed at enemies.
     */
    public final boolean rejectsCategory(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isOffensive()) return true;
        }
        return false;
    }

    /**
     * Neither aimed at allies nor at enemies: any target will do.
     */
    public final boolean allowsCategory(ActionType action) {
        // Also true for an action with no effects at all, since neither scan finds a match.
        return !acceptsCategory(action) && !rejectsCategory(action);
    }

    public final boolean targetsAllies(ActionType action) {
        return acceptsCategory(action);
    }

    /**
     * True if an effect works on an item of the inventory, which is then picked.
     */
    public final boolean needsConfirm(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).isInventoryOnly()) return true;
        }
        return false;
    }

    /**
     * True unless some effect needs a target, so an action with no effects counts as
     * self-targeted.
     */
    public final boolean targetsSelf(ActionType action) {
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            if (((Effect)e.nextElement()).needsTarget()) return false;
        }
        return true;
    }

    /** The actions that have effects. */
    public final Enumeration keys() {
        // Same enumeration as actions(), including actions whose lists were emptied.
        return effects.keys();
    }

    /** The summed cost of the action's effects. */
    public final int getCost(ActionType action) {
        // 0 when there are no effects. A duplicated effect is paid for twice.
        int cost = 0;
        Enumeration e = effectsOf(action);
        while (e.hasMoreElements()) {
            cost += ((Effect)e.nextElement()).getCost();
        }
        return cost;
    }
}
