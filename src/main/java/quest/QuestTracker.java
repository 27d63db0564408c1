package quest;

import dungeon.QuestData;
import game.Creature;
import game.Player;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Active and completed quests of one creature, saved as two byte-counted lists.
 */
public class QuestTracker
{
    private static Logger log = Log.getLogger("QuestTracker");

    /**
     * Quests this player currently has.
     */
    private Vector activeQuests = new Vector();

    /**
     * Quests that have been completed already.
     */
    private Vector completedQuests = new Vector();

    private Creature player;


    public QuestTracker(Creature player)
    {
    	this.player = player;
	}
    
    
    public QuestTracker(Creature player, DataInputStream stream)
    	throws IOException
    {
        log.debug("QuestTracker() loading from stream");
        this.player = player;
        
    	// activeQuests list
    	byte count = stream.readByte();
        while(count-- > 0)
        {
            Quest quest = new Quest(player, stream);
            activeQuests.addElement(quest);
        }

        // completedQuests list
        count = stream.readByte();
        while(count-- > 0)
        {
            Quest quest = new Quest(player, stream);
            completedQuests.addElement(quest);
        }        
    }
    
    
	public final void save(DataOutputStream stream)
			throws IOException
	{
        // Write the current quests
        stream.writeByte(activeQuests.size());
        Enumeration enumeration = activeQuests.elements();
        while(enumeration.hasMoreElements())
        {
        	Quest quest = (Quest) enumeration.nextElement();
            quest.write(stream);
        }
        
        // Write the completed quests
        stream.writeByte(completedQuests.size());
        enumeration = completedQuests.elements();
        while(enumeration.hasMoreElements())
        {
        	Quest quest = (Quest) enumeration.nextElement();
            quest.write(stream);
        }
	}


    /**
     *  Any game creature can have a quest written in a journal. Call this to
     *  give the creature a quest.
     *
     *@param  quest Quest to own
     */
    public void add(Quest quest)
    {
        activeQuests.addElement(quest);
    }


    /**
     *  Updates the quest and removes it from the active quests. Quests that are
     *  not repeatable are recorded as completed.
     *
     *@param  quest Quest to remove
     *@return  boolean True if quest was removed successfully
     */
    public boolean removeActive(Quest quest)
    {
    	// update() runs before removal, so rewards and item changes happen even if the quest was
    	// not in the list.
    	quest.update();
    	
        boolean success = activeQuests.removeElement(quest);
        // Repeatable quests are dropped without being recorded, so they can be started again.
        if (!quest.isRepeatable() && success)
        {
            completedQuests.addElement(quest);
        }
        return success;
    }


    /**
     *  Gets an enumeration of the active quests
     *
     *@return  Enumeration of active quests
     */
    public Enumeration getActiveQuests()
    {
        return activeQuests.elements();
    }


    /**
     * Gets an enumeration of quests that have already been completed.
     */
    public Enumeration getCompletedQuests()
    {
        return completedQuests.elements();
    }


    /**
     * Tells whether a this player has already done a specific quest or not.
     */
    public boolean hasCompleted(QuestData questId)
    {
        Enumeration enumeration = completedQuests.elements();
        while(enumeration.hasMoreElements())
        {
        	Quest quest = (Quest) enumeration.nextElement();
            // Definitions are compared by reference, relying on one shared object per id.
            if (quest.getDefinition() ==questId)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a this player has already accepted a specific quest or not.
     */
    public final boolean isActive(QuestData questData)
    {
        Enumeration enumeration = activeQuests.elements();
        while(enumeration.hasMoreElements())
        {
        	Quest quest = (Quest) enumeration.nextElement();
            if (quest.getDefinition() == questData)
            {
                return true;
            }
        }
        return false;
    }

    /**
     *  Given a quest, remove the active quest with the same definition.
     *
     *@param  quest Quest to cancel
     *@return  boolean If quest was canceled successfully
     */
    public boolean cancel(Quest quest)
    {
    	Enumeration enumeration = getActiveQuests();
    	while(enumeration.hasMoreElements())
    	{
        	Quest check = (Quest) enumeration.nextElement();
    		// Matches by definition so a different Quest object for the same definition still
    		// cancels it.
    		if(check.getDefinition() == quest.getDefinition())
    		{
    			// Returns right after removing, so the enumeration is not advanced over the
    			// changed vector.
    			activeQuests.removeElement(check);
    			return true;
    		}
    	}
        return false;
    }


    public boolean hasMatching(Player player)
    {
        Enumeration enumeration = getActiveQuests();
        while (enumeration.hasMoreElements())
        {
        	Quest greyQuest = (Quest) enumeration.nextElement();
            if (player.canCompleteQuest(greyQuest))
            {
                return true;
            }
        }
        return false;
    }

    
    /**
     *  Returns true if this player is capable of receiving the given quest.
     */
    public boolean canStart(Quest quest, Creature player)
    {
        boolean levelOk = player.getRank() >= quest.getRequiredLevel();
        boolean notStarted = !isActive(quest.getDefinition());
        // Repeatable quests pass even when already completed.
        boolean notCompleted = !hasCompleted(quest.getDefinition()) || quest.isRepeatable();
        boolean otherCompleted = true;
        // A chained quest also needs its predecessor completed.
        if(quest.getDefinition().hasPrevious()) {
	        otherCompleted = hasCompleted(quest.getDefinition().getPrevious());        	
        }
        return levelOk && notStarted && notCompleted && otherCompleted;
    }

    
    public boolean isReadyToComplete(Quest tmpQuest, Creature questGiver)
    {
        // Ready only when complete and this giver's template is the turn-in template.
        return tmpQuest.isComplete() && tmpQuest.getDefinition().getTurnIn() == questGiver.getTemplate();
    }

    
    public boolean hasReadyQuest(Creature questGiver)
    {

        Enumeration quests = getActiveQuests();
        while (quests.hasMoreElements())
        {
            Quest tmpQuest = (Quest) quests.nextElement();

            if (isReadyToComplete(tmpQuest, questGiver))
            {
                return true;
            }
        }

        return false;
    }

    public int getCompletedCount()
    {
        return completedQuests.size();
    }

}
