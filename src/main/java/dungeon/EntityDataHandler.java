/*
 * Loads monster, item and feature templates from three streams and serves them by list position,
 * by kind and by key. Each stream starts with a short count, then groups of templates, each group
 * headed by a kind byte that becomes its slot in entitiesByKind. Items are read first because
 * monster and feature spawn lists look up items by key. Item effects come from EffectDataHandler,
 * which must already be loaded. After reading, items and monsters are sorted by sortOrder, and
 * allEntities is filled with monsters, then items, then features.
 */
package dungeon;

import area.Effect;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class EntityDataHandler {

	private static Logger log = Log.getLogger("EntityDataHandler");

	private static EntityData[] monsters;
	private static EntityData[] items;
	private static EntityData[] features;
	private static EntityData[] allEntities;
	private static EntityData[][] entitiesByKind;

	public static final void load(final DataInputStream monsterFile, final DataInputStream itemFile, final DataInputStream featureFile) throws IOException {
		log.debug("Loading entity data");
		monsters = new EntityData[monsterFile.readShort()];
		items = new EntityData[itemFile.readShort()];
		features = new EntityData[featureFile.readShort()];
		allEntities = new EntityData[monsters.length + items.length + features.length];
		// Sized by the total template count, so every kind byte must be below that total. A kind
		// that appears twice replaces the earlier group in this table, while the flat arrays keep
		// both groups.
		entitiesByKind = new EntityData[monsters.length + items.length + features.length][];
		// This order matters: loadSpawns calls findItem, which only sees items that are already
		// loaded.
		loadItems(itemFile);
		loadMonsters(monsterFile);
		loadFeatures(featureFile);
		// Closes all three streams, so the caller must not read them afterwards.
		itemFile.close();
		monsterFile.close();
		featureFile.close();
		// Runs after every spawn lookup. spawnTemplates hold references, so they are unaffected,
		// while getItem and getMonster indexes refer to the sorted order. entitiesByKind keeps
		// file order, and features are not sorted.
		sortBySortOrder(items);
		sortBySortOrder(monsters);
		for (short i = 0; i < monsters.length; i++) {
			allEntities[i] = monsters[i];
		}
		for (short i = 0; i < items.length; i++) {
			allEntities[monsters.length + i] = items[i];
		}
		for (short i = 0; i < features.length; i++) {
			allEntities[monsters.length + items.length + i] = features[i];
		}
		log.debug("Done loading entity data");
	}

	/**
	 * An exchange sort taking O(n²) steps. It is not stable: [2a, 2b, 1] becomes [1, 2b, 2a].
	 */
	private final static void sortBySortOrder(final EntityData[] choices) {
		for (int i = 0; i < choices.length; i++) {
			for (int j = i + 1; j < choices.length; j++) {
				if (choices[i].sortOrder > choices[j].sortOrder) {
					final EntityData temp = choices[i];
					choices[i] = choices[j];
					choices[j] = temp;
				}
			}
		}
	}

	private static final void loadItems(final DataInputStream file) throws IOException {
		int index = 0;
		final byte typeCount = file.readByte();
		for (int i = 0; i < typeCount; i++) {
			final byte kind = file.readByte();
			final byte effectCount = file.readByte();
			// One effects array is shared by every template in the group. Out-of-range indexes
			// give null entries.
			final Effect[] effects = new Effect[effectCount];
			for (int j = 0; j < effectCount; j++) {
				effects[j] = EffectDataHandler.getEffect(file.readByte());
			}
			final byte categoryCount = file.readByte();
			entitiesByKind[kind] = new EntityData[categoryCount];
			for (int j = 0; j < categoryCount; j++) {
				final EntityData data = new EntityData(file, kind);
				data.effects = effects;
				// index runs across all groups, so the group sizes must add up to the header count
				// read in load.
				items[index++] = data;
				entitiesByKind[kind][j] = data;
			}
		}
	}

	private static final void loadFeatures(final DataInputStream file) throws IOException {
		int index = 0;
		final byte typeCount = file.readByte();
		for (int i = 0; i < typeCount; i++) {
			final byte kind = file.readByte();
			final byte categoryCount = file.readByte();
			entitiesByKind[kind] = new EntityData[categoryCount];
			for (int j = 0; j < categoryCount; j++) {
				final EntityData data = new EntityData(file, kind);
				features[index++] = data;
				entitiesByKind[kind][j] = data;
				loadSpawns(data, file);
			}
		}
	}

	private static final void loadMonsters(final DataInputStream file) throws IOException {
		int index = 0;
		final byte typeCount = file.readByte();
		for (int i = 0; i < typeCount; i++) {
			final byte kind = file.readByte();
			final byte categoryCount = file.readByte();
			entitiesByKind[kind] = new EntityData[categoryCount];
			for (int j = 0; j < categoryCount; j++) {
				final EntityData data = new EntityData(file, kind);
				monsters[index++] = data;
				entitiesByKind[kind][j] = data;
				loadSpawns(data, file);
			}
		}
	}

	/**
	 * An unknown item key leaves a null template but still stores its weight.
	 */
	private static final void loadSpawns(final EntityData data, final DataInputStream file) throws IOException {
		final byte spawnCount = file.readByte();
		data.spawnTemplates = new EntityData[spawnCount];
		data.spawnWeights = new short[spawnCount];
		for (int i = 0; i < spawnCount; i++) {
			final String itemId = file.readUTF();
			data.spawnTemplates[i] = EntityDataHandler.findItem(itemId);
			data.spawnWeights[i] = file.readShort();
		}
	}

	public static final EntityData getItem(final int index) {
		return items[index];
	}

	public static final EntityData[] getMonsters() {
		return monsters;
	}

	public static final EntityData[] getItems() {
		return items;
	}

	public static final EntityData[] getEntitiesOfKind(final int kind) {
		return entitiesByKind[kind];
	}

	public static final EntityData getMonster(final int index) {
		return monsters[index];
	}

	public static final EntityData getFeature(final int index) {
		return features[index];
	}

	public static final int getItemCount() {
		return items.length;
	}

	public static final int getMonsterCount() {
		return monsters.length;
	}

	public static final int getFeatureCount() {
		return features.length;
	}

	/**
	 * Searches monsters, then items, then features, and the first exact key match wins.
	 */
	public static final EntityData findEntity(final String id) {
		for (int i = 0; i < allEntities.length; i++) {
			if (allEntities[i].key.equals(id)) {
				return allEntities[i];
			}
		}
		return null;
	}

	/**
	 * The first index is a kind byte from the data files, the second a position within that kind's
	 * group in file order.
	 */
	public static final EntityData getEntity(int kind, int i) {
		return entitiesByKind[kind][i];
	}

	public static final EntityData findMonster(final String id) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].key.equals(id)) {
				return monsters[i];
			}
		}
		return null;
	}

	/**
	 * Compares by key, so a different object with the same key counts as contained.
	 */
	public static final boolean containsMonster(final EntityData entity) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].key.equals(entity.key)) {
				return true;
			}
		}
		return false;
	}

	public static final EntityData findItem(final String id) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].key.equals(id)) {
				return items[i];
			}
		}
		return null;
	}

	public static final String getEffectName(final int index) {
		return EffectDataConstants.nameOf(index);
	}

	/**
	 * Refreshes every template's cached localised text, for example after the language changes.
	 */
	public static void resetEntities() {
		for (int i = 0; i < allEntities.length; i++) {
			allEntities[i].updateLocalisedText();
		}
	}
}
