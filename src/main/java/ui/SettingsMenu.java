/*
 * Builds a list with one row per SETTINGS entry plus rows for key bindings and language, each row
 * carrying a data object. onSelect reads that data: the two marker objects open a new screen,
 * while an Integer index is toggled through GameSettings and the list is rebuilt so its labels
 * show the new states. A setting's index is its position in SETTINGS, which isOn and toggle switch
 * on.
 */
package ui;

import core.Localiser;
import game.GameHandler;
import game.GameSettings;

/**
 * The configuration settings: each row toggles one setting, which is saved at once; the last rows
 * open the key bindings and the language choice.
 */
public class SettingsMenu extends MenuUI
{
    /**
     * Order matters: positions 4 and 5 are shown and cycled as values, and position 11 falls to
     * the default branches of isOn and toggle.
     */
    private static final String[] SETTINGS = { "MUSIC", "LARGETILES", "FULLSCREEN", "DPAD", "DPADSCALE",
            "DPADPOSITION", "MESSAGELOG", "MINIMAP", "MINIMAPFRAME", "HINTS", "MOREPROMPTS", "TAPTOMOVE" };

    /**
     * These are matched by identity in onSelect, so they never mix with the Integer indices the
     * setting rows carry, which are separate objects and never negative.
     */
    private static final Integer KEYS = new Integer( -1 );
    private static final Integer LANGUAGE = new Integer( -2 );

    public SettingsMenu( GameHandler game )
    {
        super( Localiser.get( "TITLE_SETTINGS" ), game, false );
        fill();
    }

    private void fill()
    {
        // Keeps the selection across a rebuild; a negative index becomes 0.
        int selected = Math.max( 0, getSelectedIndex() );
        clearItems();
        for( int i = 0; i < SETTINGS.length; i++ )
        {
            String state = isOn( i ) ? Localiser.get( "SETTING_ON" ) : Localiser.get( "SETTING_OFF" );
            if( i == 4 || i == 5 )
            {
                // DPADSCALE and DPADPOSITION show their stored string rather than on or off.
                state = game.getSettings().getString( i == 4 ? "DPADSCALE" : "DPADPOSITION" );
            }
            addItemWithData( Localiser.get( "SETTING_" + SETTINGS[i] ) + ": " + state, new Integer( i ) );
        }
        addItemWithData( Localiser.get( "TITLE_COMMANDS" ), KEYS );
        addItemWithData( Localiser.get( "TITLE_LANGUAGE" ), LANGUAGE );
        selectIndex( selected );
    }

    private boolean isOn( int setting )
    {
        GameSettings s = game.getSettings();
        switch( setting )
        {
            case 0: return s.isMusicOn();
            case 1: return !s.isSmallTiles();
            case 2: return s.isFullscreen();
            case 3: return s.isDpadShown();
            case 4:
            case 5: return true;
            case 6: return s.isMessageLogShown();
            case 7: return s.isMinimapShown();
            case 8: return s.isMinimapRectangle();
            case 9: return s.isHelpShown();
            case 10: return s.isMorePromptsEnabled();
            // taps move the player while isTapToMoveDisabled() is true; the setters follow it
            default: return s.isTapToMoveDisabled();
        }
    }

    private void toggle( int setting )
    {
        GameSettings s = game.getSettings();
        // The current state is read first so each branch sets the opposite.
        boolean on = isOn( setting );
        switch( setting )
        {
            case 0: if( on ) s.disableMusic(); else s.enableMusic(); break;
            case 1: if( on ) s.useSmallTiles(); else s.useLargeTiles(); break;
            case 2: if( on ) s.disableFullscreen(); else s.enableFullscreen(); break;
            case 3: if( on ) s.hideDpad(); else s.showDpad(); break;
            // Cycled settings ignore that state.
            case 4: s.cycleDpadScale(); break;
            case 5: s.cycleDpadPosition(); break;
            case 6: if( on ) s.hideMessageLog(); else s.showMessageLog(); break;
            case 7: if( on ) s.disableMinimap(); else s.enableMinimap(); break;
            case 8: if( on ) s.disableMinimapRectangle(); else s.enableMinimapRectangle(); break;
            case 9: if( on ) s.hideHelp(); else s.showHelp(); break;
            case 10: if( on ) s.disableMorePrompts(); else s.enableMorePrompts(); break;
            default: if( on ) s.enableTapToMove(); else s.disableTapToMove(); break;
        }
    }

    protected int onSelect()
    {
        Object data = getSelectedData();
        if( data == KEYS )
        {
            game.showScreen( new KeyBindingMenu( game ) );
        }
        else if( data == LANGUAGE )
        {
            game.showScreen( new LanguageSelectUI( game ) );
        }
        else if( data instanceof Integer )
        {
            toggle( ( (Integer) data ).intValue() );
            // Rebuilds to refresh the label; fill restores the selected row.
            fill();
        }
        // Returns 0 for every row.
        return 0;
    }
}
