/*
 * Holds one monster, item or feature template read from a binary stream: localisation keys, depth
 * and frequency, base stats each paired with a variance, attack effects, display data, flags and
 * faction tags. The roll methods draw one instance's stat from the range base minus variance to
 * base plus variance. updateLocalisedText caches the localised names and description; the
 * constructor calls it, and it must run again after a language change. spawnTemplates,
 * spawnWeights and effects are filled by the loader after construction.
 */
package dungeon;

import area.ActionEffects;
import area.Effect;
import core.BitArray;
import core.DwellerUtils;
import core.Localiser;
import core.Rng;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class EntityData {

	private static Logger log = Log.getLogger("EntityData");

	public final String key;
	public final String nameKey;// | separated into individual names
	/**
	 * One entry per variant of the localised name, filled by updateLocalisedText.
	 */
	private String[] names;
	public final String descriptionKey;
	private String description;
	public final String spriteKey;
	public final byte depth;
	public final byte frequency;
	public final short sortOrder;
	public final byte group;
	public final byte tier;
	public final byte ageLimit;
	public final short attack;
	public final byte attackVariance;
	public final short defence;
	public final byte defenceVariance;
	public final short accuracy;
	public final byte accuracyVariance;
	public final short evasion;
	public final byte evasionVariance;
	public final short speed;
	public final byte speedVariance;
	public final short health;
	public final byte healthVariance;
	public final short mana;
	public final byte manaVariance;
	public final short sight;
	public final byte sightVariance;
	public final byte resistance;
	public final ActionEffects attackType;
	public final byte size;
	public final char glyph;
	public final short tile;
	public final BitArray flags;
	public final String[] tags;
	public final int kind;
	/**
	 * Parallel to spawnWeights: the template at position i has the weight at position i.
	 */
	public EntityData[] spawnTemplates;
	public short[] spawnWeights;
	public Effect[] effects;

	/**
	 * kind comes from the caller's group header, not from the record. The fields are read in
	 * stream order, which differs from their declaration order.
	 */
	public EntityData(final DataInputStream file, final byte kind) throws IOException {
		this.kind = kind;
		key = file.readUTF();
		nameKey = file.readUTF();
		descriptionKey = file.readUTF();
		spriteKey = file.readUTF();
		depth = file.readByte();
		frequency = file.readByte();
		sortOrder = file.readShort();
		group = file.readByte();
		ageLimit = file.readByte();
		attack = file.readShort();
		attackVariance = file.readByte();
		defence = file.readShort();
		defenceVariance = file.readByte();
		accuracy = file.readShort();
		accuracyVariance = file.readByte();
		evasion = file.readShort();
		evasionVariance = file.readByte();
		speed = file.readShort();
		speedVariance = file.readByte();
		health = file.readShort();
		healthVariance = file.readByte();
		mana = file.readShort();
		manaVariance = file.readByte();
		sight = file.readShort();
		sightVariance = file.readByte();
		resistance = file.readByte();
		attackType = new ActionEffects(file);
		size = file.readByte();
		glyph = file.readChar();
		tile = file.readShort();
		// tier comes after tile in the stream, not next to group as declared.
		tier = file.readByte();
		flags = new BitArray(file);
		tags = new String[file.readByte()];
		for (int i = 0; i < tags.length; i++) {
			tags[i] = file.readUTF();
		}
		updateLocalisedText();
		log.debug("EntityTemplate() " + nameKey + " " + tags);
	}

	public final boolean isUnique() {
		return flags.get(16);
	}

	public final boolean hasFlag(final int flag) {
		return flags.get(flag);
	}

	/**
	 * Hands out attackType.copy() rather than the shared template field.
	 */
	public final ActionEffects getAttackType() {
		return attackType.copy();
	}

	/**
	 * variant indexes the names split at '|'. A value past the last name throws.
	 */
	public final String getName(final int variant) {
		return names[variant];
	}

	public String getDescription() {
		return description;
	}

	/**
	 * True for Faction.NONE or a template with no tags. Otherwise true only if some tag equals
	 * menu.tag exactly.
	 */
	public final boolean appliesTo(final Faction menu) {
		if (menu == Faction.NONE || tags.length == 0) {
			return true;
		}
		for (int i = 0; i < tags.length; i++) {
			if (tags[i].equals(menu.tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With attack 10 and variance 3, the value comes from Rng.nextIntBell(7, 13). Only this roll
	 * returns an int.
	 */
	public final int rollAttack() {
		return Rng.nextIntBell(attack - attackVariance, attack + attackVariance);
	}

	/**
	 * Uses the same base-plus-or-minus-variance range, drawn through Rng.nextByte.
	 */
	public final byte rollDefence() {
		return Rng.nextByte(defence - defenceVariance, defence + defenceVariance);
	}

	public final byte rollAccuracy() {
		return Rng.nextByte(accuracy - accuracyVariance, accuracy + accuracyVariance);
	}

	public final byte rollEvasion() {
		return Rng.nextByte(evasion - evasionVariance, evasion + evasionVariance);
	}

	public final byte rollSpeed() {
		return Rng.nextByte(speed - speedVariance, speed + speedVariance);
	}

	public final byte rollHealth() {
		return Rng.nextByte(health - healthVariance, health + healthVariance);
	}

	public final byte rollMana() {
		return Rng.nextByte(mana - manaVariance, mana + manaVariance);
	}

	public final String toString() {
		return names[0] + " " + tile + " " + flags;
	}

	/**
	 * When Localiser.get returns the key unchanged, it logs a warning and splits the key itself
	 * into names. The constructor runs this, and EntityDataHandler.resetEntities runs it for every
	 * template.
	 */
	public void updateLocalisedText() {
		final String name = Localiser.get(nameKey);
		if (nameKey.equals(name)) {
			log.warn("Unable to find translation for " + nameKey);
		}
		names = DwellerUtils.split(name, '|');
		description = Localiser.get(descriptionKey);
		log.debug("updateFromLocaliser() " + descriptionKey + " = " + description);
	}
}
