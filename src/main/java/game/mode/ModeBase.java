package game.mode;

import platform.Canvas;

import game.GameCommand;
import game.GameHandler;
import game.GameMap;
import game.Player;

import core.Position;

import ui.MapUI;

/**
 * Class for manipulating how the cursor is drawn and its position moved.
 */
public abstract class ModeBase 
{
	/**
	 * Subclasses read the game handler through this field on every command, so it has to be set
	 * before any mode method runs.
	 */
	protected GameHandler context;
	protected MapUI view;
	/**
	 * Captured once in the constructor; a canvas swapped later on the platform is not seen here.
	 */
	protected Canvas canvas;
	/**
	 * Every mode starts neutral; only a subclass moves it to BAD or GOOD, and the UI reads it
	 * through getCursorState.
	 */
	protected int cursorState = CURSORSTATE_NEUTRAL;
	protected final static int CURSORSTATE_NEUTRAL = 0;
	protected final static int CURSORSTATE_BAD = 1;
	protected final static int CURSORSTATE_GOOD = 2;
	/**
	 * Starts empty rather than null, so getHint never hands null to a caller.
	 */
	protected String hint = "";
	
	/**
	 * Constructor.
	 * 
	 * @param mapui the MapUI
	 * @param game the game handler
	 */
	public ModeBase(MapUI mapui, GameHandler game)
	{
		view = mapui;
		context = game;
		canvas = game.getPlatform().getCanvas();
	}

	/**
	 * Executes a command.
	 * 
	 * @param cmd the command
	 * @return > 0 if time has passed, 0 if not or < 0 if immediate player action is required.
	 */
	public abstract int handleCommand(GameCommand cmd);
	
	
    /**
	 *  Shows this control.
	 */
	public abstract void show();
	

	/**
	 * Gets the current cursor state.
	 * 
	 * @return the cursorState. Cursor states are: CURSORSTATE_NEUTRAL: doesn't apply to the current
	 * item or tile; CURSORSTATE_BAD: applies to the current item or tile, but action not possible
	 * (out of range/ needs target first) or CURSORSTATE_GOOD: applies to item or tile and action
	 * possible
	 */
	public int getCursorState()
	{
		return cursorState;
	}
	
	public String getHint()
	{
		return hint;
	}
	
	/**
	 * Checks if this object is currently active.
	 * 
	 * @return true if it is, false if not
	 */
	public final boolean isActive()
	{
		// Identity check: a mode counts as active only while the MapUI holds this exact instance
		// as its move controller.
		return view.getMoveController() == this;
	}
	
	/**
	 * Returns whether this Mode uses a target cursor;
	 * 
	 * @return true for TargetingMode, false for MovementMode
	 */
	public abstract boolean usesTargetCursor();
	
	/**
	 * Returns the current cursor position, or the player position if no such thing exists.
	 * 
	 * @return a Position
	 */
	public abstract Position getCursorPosition();
	
	/**
	 * Handles a map tap.
	 * 
	 * @param player the player
	 * @param gmap the touched map
	 * @param x map x co-ordinate
	 * @param y map y co-ordinate
	 * @return true if the tap was handled, false if not (the movement control tries to handle it)
	 */
	public abstract boolean handleMapClick(Player player, GameMap gmap, int x, int y);
	
	/**
	 * Called when the game is waiting for player command.
	 * 
	 * @param player reference to player
	 */
	public abstract void onWaitingForPlayer(Player player);
	
	/**
	 * Returns the available commands.
	 * 
	 * @return a GameCommand array
	 */
	public abstract GameCommand[][] getCommandTable();
	
}
