/*
 * Binds one trigger action type on a cell to a list of Effects, plus an argument string and a
 * text, all read from a stream. The constructor resolves effect names through EffectDataHandler,
 * so that table must be loaded first, and unknown names leave null entries. apply and applyAt run
 * every effect in list order. The first aims them through an actor and the second at a map
 * position.
 */
package dungeon;

import area.Effect;
import game.ActionType;
import game.Entity;
import game.GameMap;

import java.io.DataInputStream;
import java.io.IOException;

public class CellEffect {

	public final ActionType effectType;
	public final Effect[] actions;
	public final String args;
	public final String text;

	public CellEffect(final DataInputStream file) throws IOException {
		effectType = ActionType.byName(file.readUTF());
		byte actionCount = file.readByte();
		actions = new Effect[actionCount];
		for (int i = 0; i < actionCount; i++) {
			actions[i] = EffectDataHandler.findEffect(file.readUTF());
		}
		args = file.readUTF();
		text = file.readUTF();
	}

	/**
	 * Only the first action is compared with Effect.NONE.
	 */
	public final boolean hasRealEffect() {
		return actions.length > 0 && actions[0] != Effect.NONE;
	}

	public final void apply(final GameMap map, final Entity actor, final int range, final boolean forbidSummonGates) {
		for (int i = 0; i < actions.length; i++) {
			// The second argument is passed as null.
			actions[i].apply(map, null, actor, range, forbidSummonGates);
		}
	}

	public final void applyAt(final GameMap map, final int x, final int y, final int magnitude, final boolean checkTarget) {
		for (int i = 0; i < actions.length; i++) {
			actions[i].apply(map, x, y, magnitude, checkTarget);
		}
	}

	/**
	 * The comparison is exact and case-sensitive, unlike the uppercased lookups in the handlers.
	 */
	public final boolean hasEffectNamed(final String name) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return effectType.toString();
	}
}
