/*
 * Lists each language name from the localiser as a menu row; selecting a row saves its code as the
 * default language, loads it, and returns to the game menu.
 */
package ui;

import core.Localiser;
import game.GameHandler;
import java.io.IOException;
import logging.Log;
import logging.Logger;

/**
 * Menu to specify language.
 */
public class LanguageSelectUI extends MenuUI
{

    private static Logger log = Log.getLogger("SelectLanguageUI");

    public LanguageSelectUI(GameHandler game) {
        super("SELECT LANGAUGE", game, false);
        String[] names = Localiser.getLanguageNames();
        for (int i = 0; i < names.length; i++) {
            addItem(names[i]);
        }
        selectFirst();
    }

    /**
     * Set the selected language
     */
    protected int onSelect() {
        int index = getSelectedIndex();
        try {
            // The row index is used as the language index, so rows must keep the order that
            // getLanguageNames returned.
            final String langCode = Localiser.getLanguageCode(index);
            game.getSettings().setDefaultLanguage(langCode);
            game.loadLanguage(langCode);
        } catch (IOException ex) {
            game.handleError("Unable to load langauge!", ex);
        }
        game.showGameMenu();
        return 0;
    }

}
