package ui;

import anim.Animation;
import anim.AnimationGroup;
import core.Localiser;
import platform.Canvas;
import platform.DataSource;
import platform.Font;
import platform.Graphics;
import platform.KeyEvent;
import platform.Options;
import platform.Symbols;
import game.Creature;
import game.Entity;
import game.GameCommand;
import game.GameHandler;
import game.Item;
import game.Player;
import game.ui.UiComponent;
import java.util.Vector;
import logging.Log;
import logging.Logger;
import ui.menu.BaseMenu;
import widget.ModalListBox;

/**
 * A base UI that handles core functionality
 * which is useful for most screens.
 * <p/>
 * Handles key commands.
 */
public abstract class GameUI extends UiComponent
{
	/**
	 * All changes to the group are made while holding its lock, so adding, removing and clearing
	 * never overlap a tick or a draw.
	 */
	private static Logger log = Log.getLogger( "GameUI" );

	// screens to appear in sequence
	protected Vector modalQueue = new Vector();

	/**
	 * The one modal attached now, or null when none is.
	 */
	protected ModalListBox currentModal;

	protected Canvas surface;

	protected GameHandler game;

	protected DataSource platform;

	/**
	 * Once set, nothing here clears it.
	 */
	private boolean dismissed = false;

	private int scrollY;

	// active effects
	private AnimationGroup animations = new AnimationGroup( false );


	/**
	 * Must be initialised before use.
	 *
	 * @param game the game
	 */
	public GameUI( GameHandler game )
	{
		super( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );

		this.game = game;
		this.platform = game.getPlatform();
		// The surface is taken from the platform at construction, so the game must already have
		// its platform.
		this.surface = platform.getCanvas();
	}

	public final boolean isDismissed()
	{
		return dismissed;
	}

	public void dismiss()
	{
		dismissed = true;
	}

	public final boolean isSoundOn()
	{
		return Options.isSoundOn();
	}

	public final boolean isTouchDevice()
	{
		return Options.isTouchDevice();
	}

	public final int getFontSize()
	{
		return Options.getFontSize();
	}

	/**
	 * Returns the font from Options, which is null until the platform sets it.
	 */
	public final Font getGameState()
	{
		return Options.getFont();
	}

	public final boolean isPaused()
	{
		return Options.isPaused();
	}

	// ----------------
	// INPUT METHODS

	/**
	 * Gets the group of GameCommands handled by this UI.
	 *
	 * @return the menu group
	 */
	public abstract String getMenuGroup();


	public final void queueModal( ModalListBox modal )
	{
		// New modals go to the back of the queue.
		modalQueue.addElement( modal );
		// The modal is shown at once only if none is current and this UI has a parent. Otherwise
		// it waits in FIFO order.
		showNextModal();
	}

	// ----------------
	// LAYOUT METHODS

	/**
	 * Hook for subclasses; does nothing here.
	 */
	public void init()
	{
	}

	/**
	 * Clears animations immediately.
	 */
	public void clearAnimations()
	{
		synchronized( animations )
		{
			animations.clear();
		}
	}

	/**
	 * Adds an animation.
	 */
	public void addAnimation( Animation animation )
	{
		// A null animation is ignored.
		if( animation == null )
		{
			return;
		}

		log.debug( "addAnimation() " + animation );
		synchronized( animations )
		{
			animations.add( animation );
		}
	}

	/**
	 * Removes an animation.
	 */
	public void removeAnimation( Animation animation )
	{
		synchronized( animations )
		{
			animations.remove( animation );
		}
	}

	/**
	 * Draws all effects.
	 */
	public final void paintAnimations( Graphics g, int opacity )
	{
		synchronized( animations )
		{
			animations.draw( surface, g, opacity );
		}
	}

	protected void onTick( long millis )
	{
		super.onTick( millis );

		// While the group is not expired, a repaint is requested on every tick, whether or not
		// tick() reports a change. Once it expires, ticks stop marking anything.
		synchronized( animations )
		{
			// An expired group marks nothing and is not ticked.
			if( animations.isExpired() )
			{
				return;
			}

			if( animations.tick() )
			{
				markDirty();
			}

			markDirty();
		}
	}

	/**
	 * Updates based on a change in game state.
	 */
	public void onStateChanged( Player player )
	{
	}

	protected void layout()
	{
		super.layout();
	}

	public boolean isModalShowing()
	{
		if( currentModal != null )
		{
			return currentModal.isVisible();
		}

		return false;
	}

	public void hideModal()
	{
		// Does nothing when no modal is showing.
		if( currentModal == null )
		{
			return;
		}

		log.debug( "hideModal() currModal = " + currentModal );

		// hide last modal
		removeChild( currentModal );

		// transfer focus down the stack
		requestFocus();

		// This must be cleared before showNextModal(). Otherwise that call would only refocus the
		// modal that was just removed.
		currentModal = null;

		// queue the next modal (if any)
		showNextModal();
		markDirty();
	}

	public void show()
	{
		super.show();
		surface.requestRedraw();
		// Every show resets opacity to full.
		setOpacity( 255 );

		// Modals queued before this UI had a parent are shown from here.
		showNextModal();
	}

	public final void showNextModal()
	{
		log.debug( "showModal() current = " + currentModal );

		// Only one modal is attached at a time. A second call just returns focus to it.
		if( currentModal != null )
		{
			currentModal.requestFocus();
			return;
		}
		// show blocking components
		else if( !modalQueue.isEmpty() && hasParent() )
		{
			log.debug( "showModal() next = " + modalQueue.elementAt( 0 ) );

			currentModal = (ModalListBox) modalQueue.elementAt( 0 );
			// Taken off the queue before it is attached, so it is never shown twice.
			modalQueue.removeElementAt( 0 );
			addChild( currentModal );

			// center after adding
			currentModal.center();
			markDirty();
		}
	}


	// ----------------
	// INPUT METHODS

	public boolean handleKey( KeyEvent event )
	{
		// iterate over the possible commands
		Vector commands = GameCommand.getCommandsFor( event.keyCode, getMenuGroup() );

		// Commands bound to the key are tried in order. The first one that is handled (result >=
		// 0) while the game is active ends the loop. A command that runs while the game is
		// inactive does not stop the loop, so later commands for the same key also run.
		while( commands.size() > 0 )
		{
			// The vector from getCommandsFor is emptied as the commands are tried.
			GameCommand command = (GameCommand) commands.elementAt( 0 );
			commands.removeElementAt( 0 );

			int result = handleCommand( command );

			if( result >= 0 && game.isGameActive() )
			{
				game.onPlayerActed( result );
				return true;
			}
		}

		// False when no command was handled or the game is inactive; the event is not marked
		// consumed here.
		return false;
	}


	public final void dispatchCommand( GameCommand command )
	{
		// Unlike handleKey, the result is passed on even when it is -1 or the game is inactive.
		game.onPlayerActed( handleCommand( command ) );
	}

	/**
	 * Override handleCommand to handle more commands.<br>
	 * Returns -1 if the command is not handled.
	 */
	public int handleCommand( GameCommand cmd )
	{
		log.debug( "handleCommand() " + cmd );

		Player player = game.getPlayer();

		// The base class passes null where GameOverUI passes itself.
		if( cmd == GameCommand.CHARACTER )
		{
			game.showEntityInfo( player, null );
		}
		else if( cmd == GameCommand.RESERVED_3 )
		{
			game.quitGame();
		}
		else if( cmd == GameCommand.RESERVED_7 )
		{
			// The current modal is dropped first. If other modals are already queued, they show
			// before this menu.
			hideModal();
			queueModal( BaseMenu.createSendGameMenu( game ) );
		}
		else if( cmd == GameCommand.RESERVED_6 )
		{
			game.shareSummary();
		}
		else if( cmd == GameCommand.RESERVED_5 )
		{
			game.showSummary();
		}
		else if( cmd == GameCommand.RESERVED_4 )
		{
			game.sendBugReport();
		}
		else if( cmd == GameCommand.RESERVED_2 )
		{
			game.showSettings();
		}
		else if( cmd == GameCommand.INVENTORY || cmd == GameCommand.NONE )
		{
			// NONE also opens the inventory.
			game.showInventory( null );
		}
		else if( cmd == GameCommand.EQUIPMENT )
		{
			game.showEquipment();
		}
		else if( cmd == GameCommand.MINIMAP )
		{
			game.showQuestList();
		}
		else if( cmd == GameCommand.QUESTS )
		{
			game.showQuestList();
		}
		else if( cmd == GameCommand.RESERVED_12 )
		{
			game.showNewGame();
		}
		else if( cmd == GameCommand.RESERVED_10 )
		{
			game.showMainMenu();
		}
		else if( cmd == GameCommand.RESERVED_9 )
		{
			game.showAbout();
		}
		else if( cmd == GameCommand.RESERVED_8 )
		{
			// If the platform cannot open the link, the failure goes to the game's error handler.
			if( !platform.openUrl( "http://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID" ) )
			{
				game.handleError( "Unable to open PayPal donation link. Please make a manual donation at http://www.roguelike.example", null );
			}
		}
		else
		{
			// not handled
			return -1;
		}

		// Every handled command returns 0, so from here the result is only 0 or -1.
		return 0;
	}


	// ----------------
	// RENDER METHODS

	public void renderContent( Graphics g )
	{
	}

	public void postPaint( Graphics g )
	{
		super.postPaint( g );

		if( platform.isDebugMode() )
		{
			Font font = Font.SMALL;
			// Only in debug mode: a symbol is drawn one small-font line above the bottom edge.
			g.drawStringBottom( "" + Symbols.GOLD, Colour.WHITE.argb, 0, getHeight() - font.getHeight(), font, getEffectiveOpacity() );
		}
	}


	protected String getDescription()
	{
		return "";
	}

	// ----------------
	// UTILITY METHODS

	protected final String getMoneyLabel()
	{
		Player player = game.getPlayer();
		Entity gold = player.getInventory().findSpecial();

		// A missing gold entity and a level of 0 both give the localised out-of-money text.
		if( gold == null || gold.getLevel() == 0 )
		{
			return Localiser.get( "OUTOFMONEY" );
		}
		else
		{
			// For example, move speed 3 and level 25 give "{i:3}25".
			return "{i:" + gold.getMoveSpeed() + "}" + gold.getLevel();
		}
	}

	protected final String getLabel( Entity entity )
	{
		// Entities reporting isItem() are cast to Item and all others to Creature. Any other
		// combination throws ClassCastException.
		return entity.isItem() ? getItemLabel( (Item) entity ) : getCreatureLabel( (Creature) entity );
	}

	protected final String getCreatureLabel( Creature creature )
	{
		// Creatures get the "{m:" prefix and items "{i:". For example, move speed 2 gives "{m:2}"
		// before the status text.
		return "{m:" + creature.getMoveSpeed() + "}" + creature.getStatusText( false );
	}

	protected final String getItemLabel( Item item )
	{
		return "{i:" + item.getMoveSpeed() + "}" + item.statsString( false );
	}

	public int getScrollY()
	{
		return scrollY;
	}

	public void setScrollY( int scrollY )
	{
		// Changing the value always requests a repaint.
		this.scrollY = scrollY;

		// repaint immediately
		markDirty();
	}


	/**
	 * The default background is opaque black.
	 */
	private int background = 0xFF000000;

	private boolean initialized = false;

	public void setBackground( int argb )
	{
		background = argb;
		markDirty();
	}

	public int getBackdrop()
	{
		return background;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Called once, before the screen is shown for the first time.
	 */
	public void initialize()
	{
		// Nothing here resets it to false.
		initialized = true;
	}

	/**
	 * Called when the screen becomes the current one.
	 */
	public void onShow()
	{
		// Modals queued while the screen was away are shown through show().
		show();
	}

	/**
	 * Called when another screen replaces this one.
	 */
	public void onHide()
	{
		hide();
	}

	/**
	 * Brings the screen up to date with the game.
	 */
	public void refresh()
	{
		// Only marks the screen for repaint; subclasses do any real update.
		markDirty();
	}

	/**
	 * Fetches the screen's texts again after a language change.
	 */
	public void reloadText()
	{
		markDirty();
	}
}
