/*
 * Static name tables for effect data: effect flags, target flags, effect types indexed by type
 * number, and category words for item kinds. effectTypeName turns a type number into the name that
 * EffectDataHandler.getEffectOfType looks up. nameOf turns an item kind into a category word and
 * covers every int without throwing.
 */
package dungeon;

import logging.Log;
import logging.Logger;

public class EffectDataConstants {

	static private Logger log = Log.getLogger("EffectDataConstants");

	private static final String[] flagNames = new String[] { "INVENTORYONLY", "CLEANSABLE", "HEALING", "NOSPAM", "SUMMON", "NODESCRIPTION", "NOFAIL", "NORANDOM" };
	private static final String[] targetFlagNames = new String[] { "STARTATTARGET", "EXCLUDETARGET" };
	/**
	 * An entry's position is its type number, so reordering changes what stored numbers mean.
	 */
	private static final String[] effectTypeNames = new String[] { "NONE", "FIRE", "SLOW", "POISON", "HEAL", "TELEPORT", "ENCHANT", "RECHARGE", "DRAIN", "DAMAGE", "CLONE", "CHARM", "MAPPING", "TRAIN", "SUMMONEVIL", "SUMMONRANDOMALLY", "DISEASE", "DISARM", "KNOCKBACK", "CUREPOISON", "STUN", "RECALL", "MUTATION", "MELEE", "DETECTMONSTERS", "SHAPESHIFT", "CANCELSHAPESHIFT", "FALLDOWN", "CREATERANDOMITEM", "CREATEBOOK", "TRIGGERMAP", "DART", "CLEANSE", "LEVITATE", "ENDLEVITATE", "SLEEP", "MAGICPOISON", "WAKE", "SUMMON", "BANISH", "USEPORTAL", "TICKLE", "SUMMONALLY", "MISSILE", "ADDMOVEEFFECT", "REMOVEMOVEEFFECT", "MERGESAMETYPE", "MERGEANYWEAKER", "DEPLETE", "ADDACTIONEFFECT", "REMOVEACTIONEFFECT", "CREATEITEM", "EXTINGUISHFIRE", "CREATECELL" };

	/**
	 * No bounds check: 3 gives "POISON", and numbers outside 0 to 53 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String effectTypeName(int type) {
		return effectTypeNames[type];
	}

	/**
	 * Names of the item kinds 8 to 29, as used in the ITEMCATEGORY_ texts; other kinds are MISC.
	 */
	private static final String[] kindNames = new String[] { "AMMO", "MELEE", "RANGEDWEAPON", "SHIELD", "BOOTS", "CLOAK", "HELMET", "CHEST", "RING", "MISC", "MAGIC", "BOOK", "TRINKET", "MISSILE", "MISSILE", "MISSILE", "FOOD", "AMULET", "JEWELLERY", "MISSILE", "ARMOUR", "MISC" };

	/**
	 * Kind 8 gives kindNames[0], "AMMO". Kind 24 gives kindNames[16], "FOOD". Kind 7 or kind 30
	 * falls outside the range and gives "MISC".
	 */
	public static String nameOf(int kind) {
		return (kind >= 8 && kind < 8 + kindNames.length) ? kindNames[kind - 8] : "MISC";
	}
}
