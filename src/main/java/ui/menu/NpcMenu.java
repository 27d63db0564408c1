/*
 * Builds the menu shown for one creature and acts on the row picked. The rows are a name header,
 * talk, one hand-in row for each of the player's quests that has this creature as target, one
 * accept row for each of the creature's quests that passes canCompleteQuest, buy and sell when the
 * creature trades, and back. onChoice compares the constant rows by reference and recognises quest
 * rows by their QuestChoice type.
 */
package ui.menu;

import core.Localiser;
import game.Creature;
import game.GameHandler;
import game.Player;
import quest.Quest;
import quest.QuestHandler;

import java.util.Enumeration;

/**
 * Offered on bumping a friendly creature: talk, take its quests, hand in finished ones, buy and
 * sell.
 */
public class NpcMenu extends BaseMenu {

    private static final Integer TALK = new Integer(0);
    private static final Integer TRADE = new Integer(1);
    private static final Integer BUY = new Integer(2);

    private final Creature npc;

    private NpcMenu(Creature npc) {
        this.npc = npc;
    }

    /** A quest row: taken from the creature, or handed in to it. */
    private static final class QuestChoice {
        final Quest quest;
        final boolean handIn;

        QuestChoice(Quest quest, boolean handIn) {
            this.quest = quest;
            this.handIn = handIn;
        }
    }

    public static BaseMenu create(Creature npc) {
        NpcMenu menu = new NpcMenu(npc);
        Player player = GameHandler.getInstance().getPlayer();
        menu.addItem(npc.getTitledName(false));
        menu.addChoice(Localiser.get("MENU_TALK"), TALK);
        // Hand-in rows are added before accept rows, so finished quests are listed above new
        // offers.
        for (Enumeration e = player.getQuests(); e.hasMoreElements();) {
            Quest quest = (Quest) e.nextElement();
            if (player.isQuestTarget(quest, npc)) {
                menu.addChoice(Localiser.format("MENU_QUESTCOMPLETE", quest.getTitle()), new QuestChoice(quest, true));
            }
        }
        for (Enumeration e = npc.getQuests(); e.hasMoreElements();) {
            Quest quest = (Quest) e.nextElement();
            if (player.canCompleteQuest(quest)) {
                menu.addChoice(Localiser.format("MENU_QUESTACCEPT", quest.getTitle()), new QuestChoice(quest, false));
            }
        }
        if (npc.isTrader()) {
            menu.addChoice(Localiser.get("MENU_BUY"), BUY);
            // The sell row carries TRADE. In onChoice it opens the exchange with the player first
            // and the creature second. BUY passes them in the reverse order.
            menu.addChoice(Localiser.get("MENU_SELL"), TRADE);
        }
        // Back carries null. No branch of onChoice matches null, so nothing happens here.
        menu.addChoice(Localiser.get("MENU_BACK"), null);
        return menu;
    }

    protected void onChoice(Object data) {
        GameHandler game = GameHandler.getInstance();
        Player player = game.getPlayer();
        if (data == TALK) {
            // Talking only adds the creature's template name to the player's messages.
            player.addMessage(npc.getTemplateName());
        } else if (data == TRADE) {
            game.showExchange(player, npc);
        } else if (data == BUY) {
            game.showExchange(npc, player);
        } else if (data instanceof QuestChoice) {
            QuestChoice choice = (QuestChoice) data;
            if (choice.handIn) {
                // A hand-in completes the quest through QuestHandler, given the number of the
                // current level.
                QuestHandler.completeQuest(choice.quest, game.getWorld().getLevel());
            } else {
                // Accepting gives the player a new Quest made from the offered quest's definition,
                // not the creature's own Quest object.
                player.addQuest(new Quest(player, choice.quest.getDefinition()));
            }
        }
    }
}
