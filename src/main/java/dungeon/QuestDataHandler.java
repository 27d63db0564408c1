package dungeon;

import core.ArrayEnumerator;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * quests.bin: int count, then count QuestData records. Each quest that names a next quest is
 * then set as that quest's previous one.
 */
public class QuestDataHandler {

	private static Logger log = Log.getLogger("QuestDataHandler");

	private static QuestData[] quests = new QuestData[0];

	public static final void load(final DataInputStream file) throws IOException {
		quests = new QuestData[file.readInt()];
		for (int i = 0; i < quests.length; i++) {
			quests[i] = new QuestData(file);
		}
		// Linked only after every quest is read, since a next quest may come later in the file. A
		// self-chained quest is skipped so it never becomes its own previous quest.
		for (int i = 0; i < quests.length; i++) {
			if (quests[i].hasNextQuest() && !quests[i].isSelfChained()) {
				quests[i].getNextQuest().setPrevious(quests[i]);
			}
		}
	}

	public static final QuestData findQuest(final String id) {
		for (int i = 0; i < quests.length; i++) {
			if (quests[i].getId().equals(id)) {
				return quests[i];
			}
		}
		return null;
	}

	/**
	 * The same QuestData objects on every call, as quests are compared by identity.
	 */
	public static final Enumeration getAllQuests() {
		return new ArrayEnumerator(quests);
	}
}
