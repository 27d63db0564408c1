/*
 * Runs the new-game menu in steps: with a game running it first asks whether to abandon it,
 * otherwise it lists character templates, then the game modes. onSelect tells the screens apart by
 * the selected item's text, and the Player built from the chosen template waits in a field until a
 * mode starts the game.
 */
package ui;

import core.Localiser;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import game.GameHandler;
import game.Player;
import ui.list.View;
import logging.Log;
import logging.Logger;

public class BirthUI extends MenuUI
{
	private static Logger log = Log.getLogger("BirthUI");
    /**
     * These labels are refreshed from Localiser on every show, so onSelect compares against the
     * current text.
     */
    private static String persistentLevelsLabel = "";
    private static String randomLevelsLabel = "";
	private static String abandonQuestionLabel = "";
	private static String yesLabel = "";
	private static String noLabel = "";
    
    /**
     * Null until a character is picked; once set, showing the menu again opens the game mode list.
     */
    private Player player = null;
	
	public BirthUI(GameHandler game)
	{
		super("", game, false);
	}
	
	public void onShow()
	{
		super.onShow();
		
        persistentLevelsLabel = Localiser.get("GAMEMODE_PERSISTENTLEVELS");
        randomLevelsLabel = Localiser.get("GAMEMODE_RANDOMLEVELS");
		abandonQuestionLabel = Localiser.get("MENU_ABANDONGAMEQUESTION");
		yesLabel = Localiser.get("MENU_YES");
		noLabel = Localiser.get("MENU_NO");
		
		if(game.isGameActive()) {
			showAbandonPrompt();
		} else if(player == null) {
			showCharacterList();
		} else {
			showGameModeList();
		}
	}
	
	private void showAbandonPrompt()
	{
        clearItems();
        setTitle(Localiser.get("TITLE_SELECTCHARACTER"));
		addItem(abandonQuestionLabel);
		addItem(yesLabel);
		addItem(noLabel);
	}
	
	private void showCharacterList() 
	{
        clearItems();
        setTitle(Localiser.get("TITLE_SELECTCHARACTER"));

        for (int idx = 0; idx < EntityDataHandler.getFeatureCount(); idx++)
        {
        	EntityData characterTemplate = EntityDataHandler.getFeature(idx);
            // Each entry shows tile markup, name and description, and carries the template as data
            // for onSelect.
            View menuItem = addItem("{m:" + characterTemplate.tile + "} " + characterTemplate.getName(0) + "\n" + characterTemplate.getDescription());
            menuItem.setData(characterTemplate);
        }
    }

	private void showGameModeList()
	{
        clearItems();
        setTitle(Localiser.get("TITLE_SELECTGAMEMODE"));

        // Random levels.
        addItem(randomLevelsLabel);

        // Persistent levels.
        addItem(persistentLevelsLabel);
		
	}
	
	
    protected int onSelect()
    {
    	String itemText = getSelectedText();

    	// Matching is by text prefix in this order, so the yes, no and question labels win over
    	// mode labels, and any other item is taken as a character.
    	if(itemText.startsWith(yesLabel)) {
    		showCharacterList();
    	}
    	else if(itemText.startsWith(noLabel) || itemText.startsWith(abandonQuestionLabel)) {
    		game.showGameMenu();
        }
    	else if(itemText.startsWith(randomLevelsLabel)) {
    		game.newGame(player, false);
        }
    	else if(itemText.startsWith(persistentLevelsLabel)) {
    		game.newGame(player, true);
    	}
    	else {
			// Picking a character leads on to the game mode list.
			player = new Player("Player", (EntityData) getSelectedData());
			showGameModeList();
    	}
		
		return 0;
    }

}
