/*
 * Holds one quest's definition read from a binary stream: localisation keys, giver and turn-in
 * entity keys, an objective type, rewards, parallel target keys and counts, a minimum depth, a
 * follow-up quest key and an options bit set. Entity, item and follow-up references are stored as
 * keys and resolved on each call through EntityDataHandler and QuestDataHandler. rewardEffect is
 * resolved once in the constructor, so EffectDataHandler must be loaded first. previous is the
 * only mutable field; callers set it to link a chain backwards.
 */
package dungeon;

import area.Effect;
import core.Localiser;
import effects.ItemFactory;
import game.Item;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class QuestData {

	public final static Logger log = Log.getLogger("QuestData");

	private final static String[] optionNames = new String[] { "NONE", "ENDSGAME", "NOABANDON", "FROMSTART" };

	private final String key;
	private final String nameKey;
	private final String descriptionKey;
	private final byte category;
	private final String giverKey;
	private final String turnInKey;
	private final String objectiveType;
	private final String reward;
	private final short experience;
	private final Effect rewardEffect;
	private final String[] targetKeys;
	private final short[] targetCounts;
	private final short minDepth;
	private final String nextKey;
	private final byte options;
	private QuestData previous;

	private final static String[] objectiveTypes = new String[] { "KILL", "LOOT", "GOTODEPTH", "DELIVER", "NONE" };

	/**
	 * Reads fields in fixed stream order. The target pairs sit between experience and the reward
	 * effect name.
	 */
	public QuestData(final DataInputStream file) throws IOException {
		key = file.readUTF();
		nameKey = file.readUTF();
		descriptionKey = file.readUTF();
		category = file.readByte();
		giverKey = file.readUTF();
		turnInKey = file.readUTF();
		objectiveType = file.readUTF();
		reward = file.readUTF();
		experience = file.readShort();
		final byte targetCount = file.readByte();
		targetKeys = new String[targetCount];
		// Parallel to targetKeys: the key at position i needs the count at position i.
		targetCounts = new short[targetCount];
		for (int i = 0; i < targetCount; i++) {
			targetKeys[i] = file.readUTF();
			targetCounts[i] = file.readShort();
		}
		// An unknown effect name leaves rewardEffect null.
		rewardEffect = EffectDataHandler.findEffect(file.readUTF());
		minDepth = file.readShort();
		nextKey = file.readUTF();
		options = file.readByte();
	}

	public String getId() {
		return key;
	}

	public String getName() {
		return Localiser.get(nameKey);
	}

	public String getDescription() {
		return Localiser.get(descriptionKey);
	}

	public byte getCategory() {
		return category;
	}

	public EntityData getGiver() {
		return EntityDataHandler.findEntity(giverKey);
	}

	public EntityData getTurnIn() {
		return EntityDataHandler.findEntity(turnInKey);
	}

	public int getTargetCount() {
		return targetKeys.length;
	}

	/**
	 * Returns null only when the quest has no targets; otherwise index must be valid. The created
	 * item's level is set to the required count, so a count of 3 gives level 3.
	 */
	public Item createTarget(final int index) {
		if (targetKeys.length == 0) {
			return null;
		}
		final Item thing = ItemFactory.createItemFromTemplate(EntityDataHandler.findItem(targetKeys[index]), 1, true, true);
		thing.setLevel(targetCounts[index]);
		return thing;
	}

	public int getTargetAmount(final int index) {
		return targetCounts[index];
	}

	public EntityData getTargetEntity(final int index) {
		return EntityDataHandler.findItem(targetKeys[index]);
	}

	public String getReward() {
		return reward;
	}

	public int getExperience() {
		return experience;
	}

	public int getMinDepth() {
		return minDepth;
	}

	/**
	 * True when the follow-up key names this quest itself.
	 */
	public boolean isSelfChained() {
		return key.equals(nextKey);
	}

	public QuestData getNextQuest() {
		return QuestDataHandler.findQuest(nextKey);
	}

	/**
	 * Objective checks compare exact, case-sensitive strings.
	 */
	public boolean isKillObjective() {
		return objectiveType.equals("KILL");
	}

	public boolean isDeliverObjective() {
		return objectiveType.equals("DELIVER");
	}

	public boolean isDepthObjective() {
		return objectiveType.equals("GOTODEPTH");
	}

	public boolean isLootObjective() {
		return objectiveType.equals("LOOT");
	}

	/**
	 * options is a bit set: endsGame tests bit 1, canAbandon bit 2 and isFromStart bit 4. For
	 * example, options 5 ends the game, starts from the start and can be abandoned.
	 */
	public boolean isFromStart() {
		return (options & 4) != 0;
	}

	public boolean endsGame() {
		return (options & 1) != 0;
	}

	public boolean canAbandon() {
		return (options & 2) == 0;
	}

	/**
	 * False when there is no follow-up key. Otherwise it looks up the next quest, so that key must
	 * resolve to a loaded quest.
	 */
	public boolean isChainedWithoutGiver() {
		if (!hasNextQuest()) {
			return false;
		}
		return getNextQuest().getGiver() == null;
	}

	public void setPrevious(final QuestData previous) {
		this.previous = previous;
	}

	public QuestData getPrevious() {
		return previous;
	}

	public boolean hasPrevious() {
		return previous != null;
	}

	/**
	 * An empty nextKey means there is no follow-up quest.
	 */
	public boolean hasNextQuest() {
		return nextKey.length() > 0;
	}

	public String toString() {
		return key;
	}

	public Effect getRewardEffect() {
		return rewardEffect;
	}
}
