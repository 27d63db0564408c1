/*
 * Builds the main menu screen: the constructor adds a centred logo container whose images and
 * background depend on whether Options reports a touch device. Each show() first queues any
 * welcome or version popups, then clears the menu items and queues the main menu from BaseMenu.
 * GameUI.queueModal keeps a first-in, first-out queue and shows one modal at a time, so the popups
 * come before the menu. versionOk is fixed at construction, and welcomeShown limits the first-run
 * welcome to once per instance.
 */
package ui;

import core.Localiser;
import game.GameCommand;
import game.GameHandler;
import game.ui.IconWidget;
import logging.Log;
import logging.Logger;
import ui.layout.BoxLayout;
import ui.menu.BaseMenu;
import widget.Popup;

/**
 * Main game menu, specialised from the more general MenuUI.
 */
public class GameMenuUI extends MenuUI
{
	private static Logger log = Log.getLogger( "GameMenuUI" );

	/**
	 * Set only after the first-run popups are queued. The version branch neither checks nor sets
	 * it, so its popup returns on every show().
	 */
	private boolean welcomeShown = false;

	// Logo
	private BoxLayout container = new BoxLayout( 1 );

	private boolean versionOk;


	public GameMenuUI( GameHandler game, boolean versionOk )
	{
		// The title starts empty; init() below replaces it with the localised main menu title.
		super( "", game, false );

		this.versionOk = versionOk;

		addChild( container );
		showMenuList();
		init();

		if( isTouchDevice() )
		{
			container.addChild( new IconWidget( game.getPlatform().loadImage( "splash.png" ) ) );
			setBackground( 0xff333333 );
		}
		else
		{
			container.addChild( new IconWidget( game.getPlatform().loadImage( "king.png" ) ) );
			container.addChild( new IconWidget( game.getPlatform().loadImage( "heroes.png" ) ) );
			setBackground( 0xff000000 );
		}

		container.center();
		markDirty();
	}

	/**
	 * Sets the menu title.
	 */
	public void init()
	{
		super.init();
		setTitle( Localiser.get( "TITLE_MAINMENU" ) );
	}

	public void layout()
	{
		super.layout();

		// Guards against container still being null, which would be the case if a superclass
		// constructor called this override before this class's field initialisers ran.
		if( container != null )
		{
			container.center();
		}
	}

	// ----------------
	// INPUT METHODS

	public void show()
	{
		super.show();

		// A bad version takes precedence: the first-run welcome is skipped entirely while
		// versionOk is false.
		if( !versionOk )
		{
			Popup popup1 = new Popup();
			popup1.addPopupMessage( Localiser.format( "POPUP_WELCOMEVERSION", platform.getVersion() ) );
			popup1.addPopupMessage( Localiser.get( "POPUP_VERSIONNOTOK" ) );

			queueModal( popup1 );
		}
		else if( game.getSettings().isFirstRun() && !welcomeShown )
		{
			Popup popup1 = new Popup();
			popup1.addPopupMessage( Localiser.format( "POPUP_WELCOMEVERSION", platform.getVersion() ) );
			popup1.addPopupMessage( Localiser.get( "POPUP_WELCOMEDONATE" ) );

			queueModal( popup1 );

			Popup popup2 = new Popup();

			// This uses the canvas's touch flag, while the constructor's image choice uses
			// Options.isTouchDevice(). Non-touch users get the bound key names for moving up, down
			// and selecting.
			if( !surface.isTouch() )
			{
				popup2.addPopupMessage( Localiser.format( "POPUP_WELCOMEHELPNAVIGATE", game.getTileNames( GameCommand.MOVE_UP ), game.getTileNames( GameCommand.MOVE_DOWN ) ) );
				popup2.addPopupMessage( Localiser.format( "POPUP_WELCOMEHELPSELECT", game.getTileNames( GameCommand.MOVE_CENTER ) ) );
				popup2.addPopupMessage( Localiser.get( "POPUP_WELCOMEHELPREDEFINE" ) );
			}
			else
			{
				popup2.addPopupMessage( Localiser.get( "POPUP_WELCOMEHELPTOUCH" ) );
			}

			queueModal( popup2 );
			welcomeShown = true;
		}

		// Clearing first means repeated shows do not pile up items before the fresh main menu
		// modal is queued.
		clearItems();
		queueModal( BaseMenu.createMainMenu( game, true ) );
	}


}
