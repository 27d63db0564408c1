package game.mode;

import static game.GameCommand.*;

import platform.Options;

import game.ActionType;
import game.Entity;
import game.GameCommand;
import game.GameHandler;
import game.GameMap;
import game.GameSettings;
import game.Player;

import core.Listener;
import core.ListenerList;
import core.Position;

import logging.Log;
import logging.Logger;

import ui.MapUI;

/**
 * Class for displaying movement controls.
 */
public class MovementMode extends ModeBase implements Listener
{
	private static Logger log = Log.getLogger("MovementMode");
	/**
	 * Indexed as [layout][variant]: the first index is the MapUI layout index (0 to 2), and
	 * variant 0 holds one command per row while variant 1 holds all of them in a single row. Only
	 * layout 0 offers SHOW_QUICKSLOTS.
	 */
	private static GameCommand[][][][] commandTable =
		{
		 {{{MENU},{INVENTORY},{LOOK},{SHOW_QUICKSLOTS}},
		  {{MENU,INVENTORY,LOOK,SHOW_QUICKSLOTS}}
		 },
		 {{{MENU},{INVENTORY},{LOOK}},
		  {{MENU,INVENTORY,LOOK}}
		 },
		 {{{MENU},{INVENTORY},{LOOK}},
		  {{MENU,INVENTORY,LOOK}}
		 },
		};

	/**
	 * Constructor.
	 * 
	 * @param mapui the MapUI
	 * @param game the game handler
	 */
	public MovementMode(MapUI mapui, GameHandler game)
	{
		super(mapui, game);
		// Registered for the game's events so onChanged can put the cursor back on the player
		// whenever they change.
		game.events.addListener(this);
	}
	
	/**
	 * Returns list of Available commands.
	 * 
	 * @return GameCommands array
	 */
	@Override
	public GameCommand[][] getCommandTable()
	{
		log.debug("getCommands()");
		// Always returns the single-row variant; a layout index outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		return commandTable[view.getLayoutIndex()][1];
	}
	
	
	/**
	 * Handles a map click.
	 * 
	 * @param player the player
	 * @param gmap the touched map
	 * @param x map x co-ordinate
	 * @param y map y co-ordinate
	 * @return true if the click was handled, false if not (the controller tries to handle it)
	 */
	@Override
	public boolean handleMapClick(Player player, GameMap gmap, int x, int y)
	{
		GameSettings settings2 = context.getSettings();
		// With the d-pad shown on a touch device, the tap is consumed here and never becomes a
		// move, unless tap-to-move with the d-pad is disabled.
		if (view.isDpadVisible() && Options.isTouchDevice()
				&& !settings2.isTapToMoveWithDpadDisabled())
		{
			return true;
		}

		// The tap is handled below only when isTapToMoveDisabled returns true; otherwise false is
		// returned so the controller can handle the tap.
		if (!settings2.isTapToMoveDisabled()) { return false; }

		// A second tap during travel stops the travel instead of choosing a new destination.
		if (player.hasTravelDestination())
		{
			player.cancelTravel();
			return true;
		}
		else
		{
			// An unreachable tap is returned unhandled so the controller can try it.
			if (!gmap.canReachAt(player, x, y)) { return false; }
			log.debug("setting destination");
			view.updateScrollOffset();
			player.setDestination(new Position(x, y));
			return true;
		}
	}

	/**
	 * Executes a command.
	 * 
	 * @param cmd the command
	 * @return > 0 if time has passed, 0 if not or < 0 if immediate player action is required.
	 */
	@Override
	public int handleCommand(GameCommand cmd)
	{
		log.debug("handleCommand() " + cmd);
		// key press when controls are not locked. Use arrow keys to move:
		GameMap gmap = context.getWorld();
		Player player = context.getPlayer();
		
		int x = player.getX();
		int y = player.getY();
		// Stays -1 for commands other than the eight moves and MOVE_CENTER, so those report that
		// immediate player action is required.
		int result = -1;
		if (cmd == MOVE_DOWN_LEFT)
		{
			result = player.tryMove(gmap, x - 1, y + 1);
		}
		else if (cmd == MOVE_DOWN_RIGHT)
		{
			result = player.tryMove(gmap, x + 1, y + 1);
		}
		else if (cmd == MOVE_UP_LEFT)
		{
			result = player.tryMove(gmap, x - 1, y - 1);
		}
		else if (cmd == MOVE_UP_RIGHT)
		{
			result = player.tryMove(gmap, x + 1, y - 1);
		}
		else if (cmd == MOVE_LEFT)
		{
			result = player.tryMove(gmap, x - 1, y);
		}
		else if (cmd == MOVE_RIGHT)
		{
			result = player.tryMove(gmap, x + 1, y);
		}
		else if (cmd == MOVE_UP)
		{
			result = player.tryMove(gmap, x, y - 1);
		}
		else if (cmd == MOVE_DOWN)
		{
			result = player.tryMove(gmap, x, y + 1);
		}
		else if (cmd == MOVE_CENTER)
		{
			// Precedence on the player's own tile: item pickup, then map travel down the stairs,
			// then up the stairs, then opening, and finally a search.
			if (gmap.getItem(x, y) != null)
			{
				result = player.pickUpFromFloor(gmap, false);
				return result;
			}
			else if (gmap.isStairsDown(x, y))
			{
				context.moveToMap(gmap.getTravelTarget(x, y), false);
				// A map change reports 0 and skips the cursor refresh below, since the cursor
				// would be placed on the old map.
				return 0;
			}
			else if (gmap.isStairsUp(x, y))
			{
				context.moveToMap(gmap.getMapInfo().getDestinationMap(), false);
				return 0;
			}
			else
			{
				if (gmap.placeTile(ActionType.OPEN, x, y))
				{
					return player.openDoor(gmap, x, y);
				}
				else
				{
					player.searchNearby(gmap, true);
					return player.getSearchResult();
				}
			}
		}

		// The cursor and scroll follow the player only when the move took time; a refused move
		// leaves the view where it was.
		if (result > 0)
		{
			// x and y still hold the cell the player left, so the player's new cell is read again.
			view.getMapPos(player.getX(), player.getY());
			view.setCursorPosition(player.getX(), player.getY());
			view.updateScrollOffset();
		}
		return result;
	}

	/**
	 * Called when the game is waiting for player command.
	 * 
	 * @param creature a reference to the player
	 */
	@Override
	public void onWaitingForPlayer(Player creature)
	{
		// do nothing
	}

	/**
	 *  Shows this control.
	 */
	@Override
	public void show()
	{
		log.debug("show()");
		Entity player = context.getPlayer();
		view.setCursorPosition(player.getX(), player.getY());
	}

	/**
	 * Returns the current cursor position, or the player position if no such thing exists.
	 * 
	 * @return a Position
	 */
	@Override
	public Position getCursorPosition()
	{
		Entity player = context.getPlayer();
		if (player == null)
		{
			return view.getCursorPos();
		}
		else
		{
			return view.getMapPos(player.getX(), player.getY());
		}
	}
	
	/**
	 * Returns whether this Mode uses a target cursor;
	 * 
	 * @return true for TargetingMode, false for MovementMode
	 */
	@Override
	public boolean usesTargetCursor()
	{
		return false;
	}

	/**
	 * Called when a class which we registered as a listener to with an
	 * ListenerList object has changed.
	 * @param source a ListenerList object reference
	 * @param data a class-specific reference or null
	 */
	@Override
	public void onChanged(ListenerList source, Object data)
	{
		// Events keep arriving while targeting mode is active; ignoring them then keeps the target
		// cursor from snapping back onto the player.
		if (!isActive()) { return; }
		Entity player = context.getPlayer();
		if (player != null)
		{
			// reposition cursor at player's position
			view.setCursorPosition(player.getX(), player.getY());
		}
	}

}
