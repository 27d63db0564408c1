package ui;

import core.Localiser;
import game.GameHandler;
import java.util.Enumeration;
import quest.Quest;

/**
 * Menu which displays a list of all active quests
 */
public class QuestListUI extends MenuUI {

    /**
     * Create a new QuestMenu, formatting the quest list
     */
    public QuestListUI(GameHandler game) {
        super("", game, false);
        reloadText();
    }

    public void reloadText() {
        super.reloadText();
        setTitle(Localiser.get("TITLE_QUESTS"));
    }

    /**
     * update the list from the player's quests
     */
    public void refresh() {
        // The list is rebuilt on every refresh, and each item keeps its Quest as data.
        clearItems();
        // add information about active quests
        Enumeration questList = game.getPlayer().getQuests();
        while (questList.hasMoreElements()) {
            Quest quest = (Quest) questList.nextElement();
            String data = quest.getDescription();
            // Only counted quest types show progress such as "(2/5)".
            if (quest.isOneOff()
                    || quest.isCountedByKills()
                    || quest.isCountedByItems()) {
                data += " (" + quest.getProgressCount() + "/"
                        + quest.getRequiredAmount() + ")";
            }
            addItemWithData(data, quest);
        }
        super.refresh();
    }

    protected int onSelect() {
        // The data cast assumes every item holds a Quest, which refresh guarantees.
        Quest quest = (Quest) getSelectedData();
        game.showQuestDetails(quest);
        return 0;
    }
}
