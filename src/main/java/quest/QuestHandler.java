/*
 * Drives quest flow between the quest data and the game world. startNewGame hands the player the
 * quests that start at the beginning, and loadMap attaches quests to giver creatures on the
 * current map and scatters their objective items. The onMoveToWorld, onKill and onItemGained hooks
 * walk the player's active quests, post progress text and complete any finished quest that has no
 * turn-in giver. completeQuest is the shared ending: it removes the quest, awards experience and
 * any reward item, announces the result, hands out the next quest in the chain and may end the
 * game. No state is kept here; the player and map come from the GameHandler instance.
 */
package quest;

import anim.AnimationGroup;
import anim.DelayAnimation;
import anim.EntityTextAnimation;
import core.Localiser;
import core.Position;
import dungeon.EntityData;
import dungeon.Level;
import dungeon.QuestData;
import dungeon.QuestDataHandler;
import effects.ItemFactory;
import game.Creature;
import game.Entity;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;
import logging.Log;
import logging.Logger;

import java.util.Enumeration;

public class QuestHandler
{
    private static Logger log = Log.getLogger("QuestHandler");
	
	
	public static void startNewGame()
	{
        log.debug("newGame()");

        Player player = GameHandler.getInstance().getPlayer();

        // Start new game with quests that start from the beginning.
        Enumeration quests = QuestDataHandler.getAllQuests();
        while (quests.hasMoreElements())
        {
            QuestData tmpDefinition = (QuestData) quests.nextElement();
            // Only definitions flagged to start from the beginning are given, each as a fresh
            // Quest owned by the player with progress zero.
            if (tmpDefinition.isFromStart())
            {
                Quest quest = new Quest(player, tmpDefinition);
                log.debug("newGame() from start = " + quest);
                player.addQuest(quest);
            }
        }
	}
	
	
	public static void loadMap()
	{
        log.debug("newMap()");

        Player player = GameHandler.getInstance().getPlayer();
        GameMap map = GameHandler.getInstance().getWorld();

        Enumeration quests = QuestDataHandler.getAllQuests();
        questLoop:
        while (quests.hasMoreElements())
        {
            QuestData tmpDefinition = (QuestData) quests.nextElement();
            // Definitions the player has completed are skipped, so they are not offered on this
            // map.
            if (player.hasCompletedQuest(tmpDefinition))
            {
                continue questLoop;
            }

            Enumeration entities = map.getEntities();
            entityLoop:
            while (entities.hasMoreElements())
            {
                Entity entity = (Entity) entities.nextElement();
                // A giver is matched only when its template is the very object the definition
                // names, a reference comparison.
                if (entity.getTemplate() != tmpDefinition.getGiver())
                {
                    continue entityLoop;
                }
                // The cast assumes an entity whose template matches a giver is a Creature.
                Creature questGiver = (Creature) entity;

                // A giver that already carries this quest is passed over and the scan goes on, so
                // another creature with the same template can still receive it.
                if (questGiver.hasQuest(tmpDefinition))
                {
                    continue entityLoop;
                }

                log.debug("newMap() accepted quest");
                // The new Quest is attached to the giver creature, not to the player.
                Quest newQuest = new Quest(questGiver, tmpDefinition);
                questGiver.addQuest(newQuest);

                // Going by Quest, these are true for loot and deliver objectives, whose progress
                // is read from the inventory.
                if (newQuest.isCountedByKills() || newQuest.isCountedByItems())
                {
                	EntityData objectiveTemplate = newQuest.getTarget();

                    // Place the required number of objective items on free floor tiles.
                    if (objectiveTemplate.isUnique())
                    {
	                    // Items are scattered only for unique templates, one per required unit, so
	                    // a requirement of 3 places three items.
	                    for (int i = 0; i < newQuest.getRequiredAmount(); i++)
	                    {
	                        Position tmpPosition = map.findAllFloor();
	                        // With no floor position found, placement stops early and fewer items
	                        // than required may be on the map.
	                        if (tmpPosition == null)
	                        {
	                            break;
	                        }
	                        map.placeItemAt(ItemFactory.createItemFromTemplate(objectiveTemplate, map.getLevel(), true, false), tmpPosition);
	                    }
                    }
                }

                // Only the first eligible giver gets the quest; the scan then moves to the next
                // definition.
                break entityLoop;
            }
        }
	}

	
    public static void onMoveToWorld(Level tmpLevel)
    {
    	log.debug("moveToWorld()");
        Player player = GameHandler.getInstance().getPlayer();
        Enumeration playerQuests = player.getQuests();
        while (playerQuests.hasMoreElements())
        {
            Quest quest = (Quest) playerQuests.nextElement();
            quest.getReward(tmpLevel.getDepth());
            // A finished quest with no turn-in giver completes on the spot at reward level 0.
            if (quest.isComplete())
            {
                if (!quest.hasLinkedQuest())
                {
                    completeQuest(quest, 0);
                }
            }
        }
    }


    public static void onKill(Creature enemy)
    {
        Player player = GameHandler.getInstance().getPlayer();
        Enumeration quests = player.getQuests();
        while (quests.hasMoreElements())
        {
            Quest quest = (Quest) quests.nextElement();
            QuestData definition = quest.getDefinition();

            // recordKill counts only for kill objectives that are unfinished and whose target
            // template is the monster's original template.
            if (quest.recordKill(enemy))
            {
                StringBuffer message = new StringBuffer();
                // The text reads name, count and required amount; the third of five kills gives
                // "Name 3/5".
                message.append(definition.getName()).append(" ").append(quest.getProgressCount()).append("/").append(definition.getExperience());

                // The text shows over the player after a DelayAnimation of 500 and is also added
                // to the message log.
                AnimationGroup animationGroup = new AnimationGroup(true);
                animationGroup.add(new DelayAnimation(500));
                animationGroup.add(new EntityTextAnimation(message.toString(), player));
                GameHandler.getInstance().getMap().addAnimation(animationGroup);

                player.addMessage(message.toString());
            }

            // Completion is checked for every quest, not only the one that counted.
            if (quest.isComplete())
            {
                if (!quest.hasLinkedQuest())
                {
                    completeQuest(quest, 0);
                }
            }
        }
    }

    public static void onItemGained(Item newItem)
    {
        Player player = GameHandler.getInstance().getPlayer();
        Enumeration quests = player.getQuests();
        while (quests.hasMoreElements())
        {
            Quest quest = (Quest) quests.nextElement();
            QuestData definition = quest.getDefinition();

            // recordItem leaves progress unchanged and reports whether the count was below the
            // requirement before this gain; with 3 required and a stack of 4 after gaining 2, 4 -
            // 2 = 2 < 3, so "Name 3/3" shows, capped by min(4, 3).
            if (quest.recordItem(newItem))
            {
                StringBuffer message = new StringBuffer();
                message.append(definition.getName()).append(" ").append(quest.getProgressCount()).append("/").append(definition.getExperience());

                AnimationGroup animationGroup = new AnimationGroup(true);
                animationGroup.add(new DelayAnimation(500));
                animationGroup.add(new EntityTextAnimation(message.toString(), player));
                GameHandler.getInstance().getMap().addAnimation(animationGroup);

                player.addMessage(message.toString());
            }

            if (quest.isComplete())
            {
                if (!quest.hasLinkedQuest())
                {
                    completeQuest(quest, 0);
                }
            }
        }
    }

    /**
     * playerLevel goes to the reward item's creation; every caller here passes 0.
     */
    public static void completeQuest(Quest quest, int playerLevel)
    {
        GameHandler game = GameHandler.getInstance();
        Player player = game.getPlayer();
        game.getWorld();

        // If the player cannot remove the quest, an error message is shown and no experience or
        // reward is given.
        if (!player.removeQuest(quest))
        {
            player.addMessage("Unable to complete quest. Please send save game using the 'Send save game' option");
            return;
        }

        // The experience awarded is the same definition value Quest uses as its required amount.
        int experience = quest.definition.getExperience();
        player.addExperience(experience);

        Item reward = quest.getReward(playerLevel);
        String rewardText = "";
        if (reward != null)
        {
            // A reward of level above 1 shows its count, so level 3 reads "3 " then the name.
            if (reward.getLevel() > 1)
            {
                StringBuffer amount = new StringBuffer();
                amount.append(reward.getLevel()).append(" ").append(reward.getDisplayName(false));
                rewardText = amount.toString();
            }
            else
            {
                rewardText = reward.getDisplayName(false);
            }
        }

        String questName = quest.getDescription();
        String message;
        // One of four localised messages is chosen by whether experience is non-zero and whether a
        // reward exists.
        if (experience != 0)
        {
            if (reward != null)
            {
                message = Localiser.format("QUEST_COMPLETED", questName, experience, rewardText);
            }
            else
            {
                message = Localiser.format("QUEST_COMPLETED_NOREWARD", questName, experience);
            }
        }
        else if (reward != null)
        {
            message = Localiser.format("QUEST_COMPLETED_NOXP", questName, rewardText);
        }
        else
        {
            message = Localiser.format("QUEST_COMPLETED_NOXP_NOREWARD", questName);
        }
        player.addMessage(message);

        // Chained quests are handed to the player straight away.
        if (quest.definition.hasNextQuest())
        {
            QuestData nextDefinition = quest.definition.getNextQuest();
            // The next quest in the chain goes straight into the player's list, not to a giver.
            player.addQuest(new Quest(player, nextDefinition));
        }

        if (reward != null)
        {
            // The reward is picked up only after the completion message is posted.
            player.pickUpItem(reward, true);
        }

        if (quest.definition.endsGame())
        {
            // The completion message becomes the game over text.
            game.gameOver(Localiser.get("QUEST_GAME_WON"), message);
        }
    }

}
