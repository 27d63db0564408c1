/*
 * Shows one quest as a menu: a single text row built from its description, objective and rewards,
 * then an abandon row for special quests and an exit row. Each refresh clears and rebuilds the
 * rows, while reloadText sets the title and the localised labels. Choosing abandon drops the
 * quest, and any choice returns to the quest list.
 */
package ui;

import core.DwellerUtils;
import core.Localiser;
import dungeon.EntityData;
import game.GameHandler;
import game.Player;
import logging.Log;
import logging.Logger;
import quest.Quest;

/** Menu that displays a single quest with objectives and rewards */
public class QuestDetailsUI extends MenuUI {

    private static Logger log5 = Log.getLogger("QuestDetailsUI");

    /**
     * Static, so each instance's reloadText overwrites the shared labels; onSelect finds the
     * abandon row by comparing its text with this label.
     */
    public static String abandonLabel;
    public static String exitLabel;

    private Quest quest;

    public QuestDetailsUI(GameHandler game, Quest quest) {
        super("", game, false);
        // The quest must be set before reloadText runs, because reloadText reads the quest
        // description for the title.
        this.quest = quest;
        reloadText();
    }

    public void reloadText() {
        super.reloadText();
        setTitle(quest.getDescription());
        abandonLabel = Localiser.get("MENU_ABANDON");
        exitLabel = Localiser.get("MENU_EXIT");
    }

    public void refresh() {
        updateQuestText();
        super.refresh();
    }

    /**
     * construct the text of the quest from its description, objectives and
     * rewards.
     */
    private void updateQuestText() {
        log5.debug("update()");
        String text = Localiser.get("QUEST_DESCRIPTION");
        text += "\n" + quest.getTitle();

        text += "\n\n" + Localiser
                .get("QUEST_OBJECTIVES");
        // Only the first matching objective kind is shown. For example, a one-off quest needing 5
        // with 2 done gives "5 <name> {m:tile} (2/5)". Kill-counted quests use the {i:} tag and
        // the loot text. Item quests give no progress count but name the turn-in entity.
        if (quest.isOneOff()) {
            EntityData rule = quest.getTarget();
            String follow = quest.getRequiredAmount() + " "
                    + DwellerUtils.replaceSlots01(rule.getName(0), "@", "", "")
                    + " {m:" + rule.tile + "}" + " (" + quest.getProgressCount()
                    + "/" + quest.getRequiredAmount() + ")";
            text += "\n - ";
            text += Localiser.format("QUEST_INFO_KILL", follow);
        } else if (quest.isCountedByKills()) {
            EntityData rule = quest.getTarget();
            String follow = quest.getRequiredAmount() + " "
                    + DwellerUtils.replaceSlots01(rule.getName(0), "@", "", "")
                    + " {i:" + rule.tile + "}" + " (" + quest.getProgressCount()
                    + "/" + quest.getRequiredAmount() + ")";
            text += "\n - ";
            text += Localiser.format("QUEST_INFO_LOOT", follow);
        } else if (quest.isCountedByItems()) {
            EntityData rule = quest.getTarget();
            String follow = quest.getRequiredAmount() + " "
                    + DwellerUtils.replaceSlots01(rule.getName(0), "@", "", "")
                    + " {i:" + rule.tile + "}";
            text += "\n - ";
            EntityData deliver = quest.getDefinition()
                    .getTurnIn();
            text += Localiser.format("QUEST_INFO_DELIVER", follow,
                    deliver.getName(0));
        }

        // The quest type is used as the number of reward slots. A value of 0 or less skips the
        // section, 1 picks the singular heading, and slots without a reward character are skipped.
        int rewardCount = quest.getType();
        if (rewardCount > 0) {
            if (rewardCount == 1) {
                text += "\n\n" + Localiser
                        .get("QUEST_REWARD");
            } else {
                text += "\n\n" + Localiser
                        .get("QUEST_REWARDS");
            }

            for (int i = 0; i < rewardCount; i++) {
                EntityData rewardCharacter = quest.getRewardCharacter(i);
                if (rewardCharacter != null) {
                    text += "\n - ";
                    text += quest.getExperienceReward(i) + " "
                            + DwellerUtils.replaceSlots01(
                                    rewardCharacter.getName(0), "@", "", "")
                            + " {i:"
                            + rewardCharacter.tile + "}";
                }
            }
        }
        // Clearing first stops repeated refreshes from stacking rows. The text is prepended so it
        // stays the first row, above the abandon and exit rows.
        clearItems();
        addItemFirst(text);
        if (quest.isSpecial()) {
            addItem(abandonLabel);
        }
        addItem(exitLabel);

    }

    protected int onSelect() {
        Player player = game.getPlayer();
        // Rows are matched by text rather than index because the abandon row exists only for
        // special quests.
        if (getSelectedText().equals(abandonLabel)) {
            player.abandonQuest(quest);
        }
        game.showQuestList();
        return 0;
    }
}
