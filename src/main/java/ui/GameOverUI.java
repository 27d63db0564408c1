/*
 * Shows the end-of-game screen. If the player is flagged as alerted, the constructor adds a
 * message and two choices and stops early. Otherwise it shows a death or win image, and show()
 * picks matching music from the same isDead() check. While pendingSummary is true, renderContent
 * draws a "press any key" prompt. The first key or command clears the flag and queues a summary
 * menu, and only later input reaches the inherited handling.
 */
package ui;

import core.Localiser;
import platform.Font;
import platform.Graphics;
import platform.KeyEvent;
import platform.Options;
import game.GameCommand;
import game.GameHandler;
import game.Player;
import game.ui.IconWidget;
import java.util.Vector;
import logging.Log;
import logging.Logger;
import ui.layout.BoxLayout;
import ui.menu.BaseMenu;

/**
 * Game summary UI, with new game, stats, and manage buttons.
 */
public class GameOverUI extends MenuUI
{
	private static Logger log = Log.getLogger( "GameOverUI" );

	/**
	 * True until the first key or command, and it also decides whether the prompt is drawn.
	 */
	private boolean pendingSummary = true;

	private BoxLayout container = new BoxLayout( 1 );

	public GameOverUI( GameHandler game, String title, String subTitle )
	{
		super( title, game, false );

		Player player = game.getPlayer();

		if( player.isAlerted() )
		{
			addItem( Localiser.get( "GAMEOVER_CHEATER" ) );

			addItemWithData( Localiser.get( "MENU_NEWGAME" ), GameCommand.RESERVED_12 );
			addItemWithData( Localiser.get( "MENU_MAINMENU" ), GameCommand.MENU );
			// Returning here leaves the image container unattached and skips setBackground and
			// markDirty.
			return;
		}

		addChild( container );

		// The image and the music in show() both branch on isDead(): true gives the game-over
		// versions and false gives the win versions.
		if( player.isDead() )
		{
			container.addChild( new IconWidget( game.getPlatform().loadImage( "gameover.png" ) ) );
		}
		else
		{
			container.addChild( new IconWidget( game.getPlatform().loadImage( "win.png" ) ) );
		}

		setBackground( 0xff000000 );
		markDirty();
	}


	// ----------------
	// LAYOUT METHODS

	public void layout()
	{
		super.layout();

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

		if( game.getPlayer().isDead() )
		{
			game.playMusic( "death.mp3", false );
		}
		else
		{
			game.playMusic( "win.mp3", false );
		}
	}

	private void showSummaryMenu()
	{
		BaseMenu menu = new BaseMenu();
		Player player = game.getPlayer();

		StringBuffer buffer = new StringBuffer();

		if( player.isDead() )
		{
			Vector v = player.getRecentMessages();

			// Takes at most four messages from the front, removing each from the returned vector.
			// For example, 6 messages give 4 newline-terminated lines and 0 messages give an empty
			// string.
			for( int c = 0; c < 4 && !v.isEmpty(); c++ )
			{
				String cmd = (String) v.elementAt( 0 );

				buffer.append( cmd + "\n" );

				v.removeElementAt( 0 );
			}
		}

		// When the player is alive the buffer stays empty, so an empty item still leads the menu.
		menu.addItem( buffer.toString() );

		// menu choice
		menu.addItemWithAction( Localiser.get( "MENU_NEWGAME" ), GameCommand.RESERVED_12 );
		// In GameUI.handleCommand, RESERVED_5 maps to game.showSummary(), RESERVED_6 to
		// game.shareSummary() and RESERVED_12 to game.showNewGame().
		menu.addItemWithAction( Localiser.get( "MENU_SHOWCHARDUMP" ), GameCommand.RESERVED_5 );
		menu.addItemWithAction( Localiser.get( "MENU_SHARECHARDUMP" ), GameCommand.RESERVED_6 );
		menu.addItemWithAction( Localiser.get( "MENU_MAINMENU" ), GameCommand.MENU );

		queueModal( menu );
	}

	public boolean handleKey( KeyEvent event )
	{
		if( pendingSummary )
		{
			pendingSummary = false;
			showSummaryMenu();
			// The first key is consumed only to open the summary, so it never triggers a command.
			return true;
		}

		return super.handleKey( event );
	}


	public int handleCommand( GameCommand cmd )
	{
		if( pendingSummary )
		{
			pendingSummary = false;
			showSummaryMenu();
		}
		// a shortcut to view your stats
		else if( cmd == GameCommand.CHARACTER )
		{
			// Passes this screen as the second argument, where GameUI's handling passes null.
			game.showEntityInfo( game.getPlayer(), this );
		}
		else
		{
			super.handleCommand( cmd );
		}

		// Returns 0 even for commands the super call ignores, so GameUI.handleKey treats every
		// command as handled and calls game.onPlayerActed(0) when the game is active.
		return 0;
	}


	// ----------------
	// RENDER METHODS

	public void renderContent( Graphics g )
	{
		if( pendingSummary )
		{
			Font font = Options.getTitleFont();
			int h = font.getHeight();

			String label = Localiser.get( "INIT_PRESSANYKEY" );

			// The prompt sits one font height plus 10 pixels above the bottom and is centred
			// horizontally. For example, a width of 480 and a label width of 200 give x = 140.
			int y = surface.getHeight() - h - 10;
			int x = ( surface.getWidth() - font.stringWidth( label ) ) / 2;

			g.drawString( label, Colour.WHITE.argb, x, y, font, getEffectiveOpacity() );
		}

		// The base content is drawn after the prompt, so it paints on top of it.
		super.renderContent( g );
	}
}
