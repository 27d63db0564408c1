package quest;

import area.Effect;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.QuestData;
import dungeon.QuestDataHandler;
import game.Creature;
import game.Entity;
import game.GameHandler;
import game.Item;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A player's or giver's instance of a quest definition, holding the kill count for kill
 * objectives; loot and deliver objectives count items in the creature's inventory instead.
 */
public class Quest
{
    private static Logger log = Log.getLogger("Quest");

    // The quest definition.
    final QuestData definition;

    // The quests progress
    private int progress = 0;

    // The creature it is attached to.
    private Creature player;


    /**
     *  Constructor for the Quest object
     *
     *@param  player Creature that is undertaking the quest.
     *@param  definition Template to the quest.
     */
    public Quest(Creature player, QuestData definition)
    {
    	this.player = player;
        this.definition = definition;
    }


    /**
     *  Constructor for a quest loaded from stream.
     *
     *@param  player Creature who started the quest.
     *@param  stream Stream of quest data.
     *@exception  IOException If file could not be read properly.
     */
    public Quest(Creature player, DataInputStream stream)
            throws IOException
    {
        this.player = player;
        // Read order must match write(): progress int first, then the definition id as UTF.
        progress = stream.readInt();
        // The id is looked up again on load, so a saved quest whose id is no longer known gets
        // whatever findQuest returns for a miss.
        definition = QuestDataHandler.findQuest(stream.readUTF());
    }


    /**
     *  Saves the quest to a stream.
     *
     *@param  stream Stream to save to.
     *@exception  IOException If could not save properly
     */
    public void write(DataOutputStream stream)
            throws IOException
    {
        // Only progress and the definition id are saved; the owning creature is supplied again on
        // load.
        stream.writeInt(progress);
        stream.writeUTF(definition.getId());
    }


    /**
     *  Updates the characters stats on successful completion of the quest.
     */
    public void update()
    {
        // For loot and deliver objectives the required amount of the target item is taken from the
        // inventory here, before any reward effect runs.
        if (definition.isLootObjective() || definition.isDeliverObjective())
        {
        	EntityData tmpTemplate = getTarget();
            Item item = player.getInventory().findFirstOf(tmpTemplate);
            player.getInventory().removeAmount(item, getRequiredAmount());
        }

        Effect effect = definition.getRewardEffect();
        if (effect != null)
        {
            // The effect is applied to the current world with the owning creature as its subject.
            effect.apply(GameHandler.getInstance().getWorld(), player, 0, false);
        }
    }

    public String getTitle()
    {
        return definition.getDescription();
    }

    public String getDescription()
    {
        return definition.getName();
    }

    public QuestData getDefinition()
    {
        return definition;
    }

    public int getRequiredLevel()
    {
        return definition.getCategory();
    }


    /**
     *  Returns the current progress of the quest.
     *
     *@return  The progressCount value
     */
    public int getProgressCount()
    {
        // Item counts are capped at the required amount, so a display of "12/10" cannot occur for
        // item objectives; kill progress is not capped here.
        if (definition.isLootObjective() || definition.isDeliverObjective()) {
            int foundCount = getCurrentProgress();
            // Example: 7 found with 5 required shows 5.
            return Math.min(foundCount, definition.getExperience());
        } else {
            return progress;
        }
    }


    public int getType()
    {
        return definition.getTargetCount();
    }


    public Item getReward(int playerLevel)
    {
        return definition.createTarget(playerLevel);
    }


    public int getExperienceReward(int playerLevel)
    {
        return definition.getTargetAmount(playerLevel);
    }


    public EntityData getRewardCharacter(int playerLevel)
    {
        return definition.getTargetEntity(playerLevel);
    }


    public boolean isRepeatable()
    {
        return definition.isSelfChained();
    }


    public boolean isSpecial()
    {
        return definition.canAbandon();
    }


    public boolean hasLinkedQuest()
    {
        return definition.getTurnIn() != null;
    }

    public boolean isOneOff()
    {
        return definition.isKillObjective();
    }


    public boolean isCountedByKills()
    {
        return definition.isLootObjective();
    }


    public boolean isCountedByItems()
    {
        return definition.isDeliverObjective();
    }


    /**
     *  Gets the target attribute of the Quest object
     *
     *@return  The target value
     */
    public EntityData getTarget()
    {
        return EntityDataHandler.findEntity(definition.getReward());
    }


    public int getRequiredAmount()
    {
        return definition.getExperience();
    }


    /**
     *  Returns true if the quest is complete and ready to be given back to its
     *  giver
     *
     *@return  true True if the quest is complete
     */
    public boolean isComplete()
    {
        // Item objectives are judged from the live inventory, so dropping items can make a
        // finished quest incomplete again.
        if (definition.isLootObjective() || definition.isDeliverObjective())
        {
            int foundCount = getCurrentProgress();
            return foundCount >= definition.getExperience();
        } else {
            return progress >= definition.getExperience();
        }
    }


    /**
     *  Records a kill by the player creature.
     *
     *@param  monster Monster created from a monster tile.
     *@return  Returns true if successfully recorded the kill
     */
    public boolean recordKill(Creature monster)
    {
        if (!definition.isKillObjective())
        {
            return false;
        }

        // Once complete, further kills are refused, so progress stops at the required amount.
        if (isComplete())
        {
            return false;
        }

        // Compared by reference: the monster must come from the same template object the target
        // lookup returns.
        if (getTarget() != monster.getOriginalTemplate())
        {
            return false;
        }

        progress++;
        return true;
    }


    public boolean recordItem(Item item)
    {
        if (!(definition.isLootObjective() || definition.isDeliverObjective()))
        {
            return false;
        }

        if (getTarget() != item.getOriginalTemplate())
        {
            return false;
        }

        // The item's level is taken as the stack amount just gained.
        int newItems = item.getLevel();
        int currentCount = getCurrentProgress();
        // True while the count before this gain was below the requirement; example: 4 held after
        // gaining 2, requirement 3, gives 2 < 3, true.
        return currentCount - newItems < definition.getExperience();
    }

    /**
     *  Fully resets the progress of the quest when the identifier names its objective.
     */
    public boolean resetIfMatches(String matchIdentifier)
    {
        // Only depth objectives are affected; others return false with progress untouched.
        if (!definition.isDepthObjective())
        {
            return false;
        }

        // Progress is cleared only when the identifier matches this quest's objective.
        boolean matches = definition.getReward().equals(matchIdentifier);
        if (matches)
        {
            progress = 0;
        }
        return matches;
    }


    /**
     * Number of target items held; 0 when none is held or the objective is not item based.
     */
    private int getCurrentProgress()
    {
        if (definition.isLootObjective() || definition.isDeliverObjective())
        {
            Entity quantity = player.getInventory().findFirstOf(getTarget());
            if(quantity == null) {
            	return 0;
            }
            return quantity.getLevel();
        } else {
        	return 0;
        }
    }


    /**
     *  Returns a string description of the quest.
     *
     *@return  String description
     */
    public final String toString()
    {
        StringBuffer message = new StringBuffer();
        message.append(getDescription()).append(" ").append(progress);
        return message.toString();
    }
}
