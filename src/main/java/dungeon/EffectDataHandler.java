/*
 * Loads the Effect definitions from a stream and finds them by position, by name or by type
 * number. load must run before CellEffect, QuestData and item templates are read, because they
 * resolve their effects here.
 */
package dungeon;

import area.Effect;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class EffectDataHandler {
	
	static private Logger log = Log.getLogger("EffectDataHandler");

	private static Effect[] effects;

	public static final void load(final DataInputStream file) throws IOException {
		int count = file.readInt();
		effects = new Effect[count];
		for (int i = 0; i < count; i++) {
			effects[i] = new Effect(file);
		}
	}

	public static final Effect getEffect(final int index) {
		// Out-of-range indexes, including negative bytes read from data files, give null instead
		// of throwing.
		return (index >= 0 && index <= effects.length-1) ? effects[index] : null;
	}
	
	public static final Effect findEffect(final String name) {
		// Only the search name is uppercased, so stored names must be uppercase to be found.
		final String toFind = name.toUpperCase();
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].getName().equals(toFind)) {
				return effects[i];
			}
		}
		return null;
	}

	public static final Effect getEffectOfType(final int type) {
		return findEffect(EffectDataConstants.effectTypeName(type));
	}

	/**
	 * Calls reinit on every loaded effect.
	 */
	public static void reinitEffects() {
		for (int i = 0; i < effects.length; i++) {
			effects[i].reinit();
		}
	}
}
