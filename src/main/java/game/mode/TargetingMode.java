package game.mode;

import static game.GameCommand.*;

import platform.Font;

import game.ActionType;
import game.Creature;
import game.Entity;
import game.GameCommand;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;

import core.DwellerUtils;
import core.Listener;
import core.ListenerList;
import core.Localiser;
import core.Position;
import core.PositionSearch;

import logging.Log;
import logging.Logger;

import ui.EntityInfoMenu;
import ui.MapUI;

import widget.Popup;

/**
 * Class for displaying a targeting cursor which can be used for items and looking about.
 */
public class TargetingMode extends ModeBase implements Listener
{
	private static Logger log = Log.getLogger("TargetingMode");
	/**
	 * Same [layout][variant] layout as in MovementMode, but all three layouts offer the same
	 * commands here.
	 */
	private static GameCommand[][][][] commandTable =
		{
		 {{{CYCLE_TARGET},{LOOK_SECONDARY},{EXIT}},
		  {{CYCLE_TARGET,LOOK_SECONDARY,EXIT}}
		 },
		 {{{CYCLE_TARGET},{LOOK_SECONDARY},{EXIT}},
		  {{CYCLE_TARGET,LOOK_SECONDARY,EXIT}}
		 },
		 {{{CYCLE_TARGET},{LOOK_SECONDARY},{EXIT}},
		  {{CYCLE_TARGET,LOOK_SECONDARY,EXIT}}
		 },
		};

	private Item item = null;

	private Entity followTarget = null;
	/**
	 * Static, so the help popup appears at most once per run across all TargetingMode instances.
	 */
	private static boolean helpShown = false;
	/**
	 * Slot 0 comes from getItem(8), slots 1 and 2 from getItem(19) and getItem(20);
	 * cycleEquipment2 refills the array on every call.
	 */
	private final Item[] equipment = new Item[3];

	/**
	 * Constructor.
	 * 
	 * @param mapui the MapUI
	 * @param game the game handler
	 */
	public TargetingMode(MapUI mapui, GameHandler game)
	{
		super(mapui, game);
		// This listens on a static list, so the mode gets used-item notifications from any player.
		Player.usedItems.addListener(this);
	}
	
	/**
	 * Returns list of Available commands.
	 * 
	 * @return GameCommands array
	 */
	@Override
	public GameCommand[][] getCommandTable()
	{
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
		log.debug("handleMapClick()");
		// A tap on the tile already under the cursor confirms it, exactly like MOVE_CENTER; any
		// other tap only moves the cursor. Both return true, so the controller never sees map taps
		// in this mode.
		if (view.getCursorPos().isAt(x, y))
		{
			view.dispatchCommand(MOVE_CENTER);
			log.debug("handleMapClick() handled");
			return true;
		}
		else
		{
			updateCursorPosition(x, y);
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
		log.debug("handleCommand() cmd = " + cmd);

		// arrow key input in TargetingMode:
		Player player = context.getPlayer();
		GameMap gmap = context.getWorld();
		log.debug("handleCommand() player = " + player + " mapUI = " + view + " map is null = "
		        + (gmap == null));

		Position cursor = view.getCursorPos();
		int x = cursor.getX();
		int y = cursor.getY();
		
		if (cmd == MOVE_DOWN_LEFT)
		{
			x--;
			y++;
		}
		else if (cmd == MOVE_DOWN_RIGHT)
		{
			x++;
			y++;
		}
		else if (cmd == MOVE_UP_LEFT)
		{
			x--;
			y--;
		}
		else if (cmd == MOVE_UP_RIGHT)
		{
			x++;
			y--;
		}
		else if (cmd == MOVE_LEFT)
		{
			x--;
		}
		else if (cmd == MOVE_RIGHT)
		{
			x++;
		}
		else if (cmd == MOVE_UP)
		{
			y--;
		}
		else if (cmd == MOVE_DOWN)
		{
			y++;
		}
		else
		{
			// Commands that are not moves return early; only the eight move commands, or unknown
			// ones, reach the cursor update at the bottom.
			if (cmd == EXIT)
			{
				// The target is cleared before leaving, so movement mode does not keep a stale
				// target.
				player.setTarget((Entity)null);
				view.switchToMovementMode();
				return 0;
			}
			else if (cmd == LOOK_SECONDARY)
			{
				cycleEquipment(gmap, player);
				return 0;
			}
			else if (cmd == MOVE_CENTER)
			{
				return selectCell(gmap, player, x, y);
			}
			else if (cmd == CYCLE_TARGET)
			{
				// A null result leaves the cursor where it is, but the cursor and its message are
				// still refreshed.
				Position nearest = nextSuitableTarget(gmap, player, x, y);
				if (nearest != null)
				{
					x = nearest.getX();
					y = nearest.getY();
				}
				updateCursorPosition(x, y);
				return 0;
			}
		}

		// move the cursor for all other commands:
		updateCursorPosition(x, y);
		// Cursor moves take no game time; -1 keeps the game waiting for the player.
		return -1;
	}

	/**
	 * Displays a message to describe a targeting action.
	 * 
	 * @param player the player
	 * @param item the selected Item, or null
	 */
	private void showTargetingMessage(Player player, Item item)
	{
		log.debug("showTargetingMessage()");
		String message = "";
		if (item != null)
		{
			if (item.getEffectList().allowsCategory(item.category()))
			{
				message = Localiser.format("TARGET_SELECTANY", item.getTitledName(false));
			}
			else
			{
				message = Localiser.format("TARGET_SELECT", item.getTitledName(false));
			}
		}
		else
		{
			message = Localiser.get("TARGET_LOOKAROUND");
		}
		player.addMessage(message);
	}

	/**
	 * Positions the cursor at the last target, if possible.
	 */
	private final void followLastTarget(GameMap gmap)
	{
		log.debug("followLastTarget()");
		if (followTarget == null)
		{
			return;
		}
		Entity player = context.getPlayer();
		// The cursor sticks to the last target only if that target lives, has a path from the
		// player and is on a flagged tile; otherwise the target is dropped for good.
		if (!followTarget.isDead()
				&& gmap.hasPath(player.getX(), player.getY(), followTarget.getX(), followTarget
				        .getY())
				        && gmap.isFlagged(followTarget.getX(), followTarget.getY()))
		{
			view.getCursorPos().setPosition(followTarget.getX(), followTarget.getY());
		}
		else
		{
			followTarget = null;
		}
	}

	/**
	 * Gets allowed target alignments.
	 * 
	 * @return a bitmask.
	 */
	private final int getSuitableTargetAlignments()
	{
		log.debug("getSuitableTargetAlignments()");
		// With no item set, the mask is 0x7F; an item that meets none of the branches below gets
		// mask 0.
		if (item == null)
		{
			return 0x7F;
		}
		int mask = 0;
		ActionType category = item.category();
		if (item.getSize() == 8)
		{
			mask = 6;
		}
		else if (item.hasUnfinishedEffect(category))
		{
			if (item.getEffectList().acceptsCategory(category))
			{
				mask = 9;
			}
			else if (item.getEffectList().rejectsCategory(category))
			{
				mask = 6;
			}
			else
			{
				mask = 0x7F;
			}
		}

		return mask;
	}

	/**
	 * Finds the next suitable target near the given position.
	 * 
	 * @param player the player
	 * @return a Position, or null if none found
	 */
	private final Position nextSuitableTarget(GameMap gmap, Player player, int x, int y)
	{
		log.debug("nextSuitableTarget()");
		if (item == null)
		{
			return PositionSearch.findClosestTile(gmap, player, x, y, 35,
			        false, 0);
		}
		else
		{
			// The item's chargesFor value serves as the search radius, and the mask is inverted
			// before it is passed on.
			int r = item.chargesFor(player);
			return PositionSearch.findClosestTile(gmap, player, x, y, r, true,
			        ~getSuitableTargetAlignments());
		}
	}

	/**
	 * Updates the location of the target cursor when the waitingForPlayer displayed.
	 * 
	 * @param player reference to player
	 */
	@Override
	public void onWaitingForPlayer(Player player)
	{
		log.debug("waitingForPlayer()");
		updateTarget(item, true);
	}

	/**
	 * Updates the current target according to whether an item has been set.
	 * 
	 * @param item the current Item, or null for look mode
	 * @see #setItem(Item)
	 */
	private void updateTarget(Item item, boolean exitTargetting)
	{
		log.debug("update() " + item);
		// This stores the item before followLastTarget2 runs, so later cursor updates use the new
		// item.
		this.item = item;
		GameMap gmap = context.getWorld();
		Player player = context.getPlayer();
		followLastTarget(gmap);
		if (followTarget == null && item != null)
		// cursor position is automatically positioned at nearest valid target:
		{
			Position nearestTarget = PositionSearch.findNearestPosition(gmap, player, Math.max(35,
					        35), true, ~getSuitableTargetAlignments());
			if (nearestTarget != null)
			{
				log.debug("update() found new closest target");
				// A target beyond the item's range is swapped for null, which makes updateCursorAt
				// place the cursor on the player. Example: with chargesFor returning 4, a target
				// at distance 6 is ignored.
				if (nearestTarget.distanceTo(player.getX(), player.getY()) > item.chargesFor(player))
				{
					nearestTarget = null;
				}
				updateCursorAt(nearestTarget);
			}
			else
			// put cursor at player, show message:
			{
				log.debug("update() no visible target");
				player.addMessage(Localiser.get("TARGET_NOVISIBLETARGET"));
				// With no visible target, the item is dropped, so the mode falls back to look
				// behaviour.
				this.item = null;
				// Only the waiting-for-player path leaves the mode; show3 passes false so that
				// showing the mode never switches straight back.
				if (exitTargetting)
				{
					view.switchToMovementMode();
				}
			}
		}
		else
		{
			updateCursor();
		}
	}

	/**
	 * Updates the player name according to where the cursor is.
	 * 
	 * @param position a Position, or null to snap to the player's position
	 */
	private void updateCursorAt(Position position)
	{
		log.debug("updateCursorPosition() " + position);
		if (position == null)
		{
			Entity player = context.getPlayer();
			position = new Position(player.getX(), player.getY());
		}
		updateCursorPosition(position.getX(), position.getY());
	}
	
	private void updateCursorPosition(int x, int y) 
	{
		log.debug("updateCursorPosition()");
		view.updateScrollOffset();
		// The state and hint are reset before the bounds check, so an outside tap shows a neutral
		// cursor with no hint.
		cursorState = CURSORSTATE_NEUTRAL;
		hint = "";
		// Coordinates off the map leave the cursor where it is.
		if (!context.getWorld().isInside(x, y)) { return; }
		view.setCursorPosition(x, y);
		updateCursor();
	}

	/**
	 * Updates the player name with respect to the selected cell.
	 */
	private void updateCursor()
	{
		// x and y are the values returned by getCursorPos():
		log.debug("updateCursor()");
		GameMap gmap = context.getWorld();
		Player player = context.getPlayer();
		Position position = view.getCursorPos();
		cursorState = CURSORSTATE_NEUTRAL;
		hint = "";

		String message = "";
		int x = position.getX();
		int y = position.getY();
		String creatureName = null;
		// check things on a tile in order of precedence. First check for creatures:
		if (gmap.hasCreature(x, y) && gmap.isFlagged(x, y))
		{
			log.debug("updateCursor() has creature");
			Entity guardian = gmap.getCreature(x, y);
			creatureName = null;
			String align;
			if (guardian.isCharmedAlly())
			{
				align = Localiser.get("ALIGNMENT_CHARMED");
			}
			else if (guardian.isFriendly())
			{
				align = Localiser.get("ALIGNMENT_FRIENDLY");
			}
			else if (guardian.isNeutral())
			{
				align = Localiser.get("ALIGNMENT_NEUTRAL");
			}
			else
			{
				align = Localiser.get("ALIGNMENT_HOSTILE");
			}
			if (item == null)
			// look mode:
			{
				String action = Localiser.get("ACTION_INSPECT");
				if (guardian == player)
				{
					message = Localiser.get("TARGET_ITISYOU");
				}
				else
				{
					message = Localiser.format("TARGET_CREATURE_ACTION",guardian.getFullName(false),align,action);
				}
				hint = action;
				player.setTarget(guardian);
			}
			else
			// target mode:
			{
				hint = item.describe() + " " + hint;
				int r = item.chargesFor(player);
				int d = Position.chebyshevDistance(player, guardian);
				boolean canTarget = item.hasTriggeredEffect(item.category());
				boolean isPlayer = player == guardian;
				// GOOD means one of two cases: the player is under the cursor and the item has no
				// triggered effect for its category, or another creature is within Chebyshev range
				// r and reachable. Example: with r = 3, a creature two tiles away diagonally has d
				// = 2 and qualifies.
				if ((!canTarget && isPlayer) || (!isPlayer && (d <= r) && gmap.canReach(player, guardian)))
				// cursor is 'good':
				{
					if (isPlayer)
					{
						String action = new StringBuffer().append(Localiser.get("TARGET_ITISYOU")).append(" ").append(Localiser.get("ACTION_TARGET")).append("?").toString();
						message = action;
					}
					else
					{
						message = Localiser.format("TARGET_CREATURE_ACTION",guardian.getFullName(false),align,Localiser.get("ACTION_TARGET"));
					}
					cursorState = CURSORSTATE_GOOD;
					player.setTarget(guardian);
				}
				else
				// cursor is 'bad':
				{
					message = "";
					cursorState = CURSORSTATE_BAD;
				}
			}
		}
		else if (gmap.hasItem(x, y) && !gmap.placeTile(ActionType.CLOSE, x, y)
				&& gmap.isFlagged(x, y))
		{
			log.debug("updateCursor() has item");
			String action = new StringBuffer().append(Localiser.get("ACTION_INSPECT")).append("?").toString();
			Item item2 = gmap.getItem(x, y);
			message = new StringBuffer().append(item2.getTitledName(false)).append(". ").append(action).toString();
			player.setTarget(item2);
			hint = action;
		}
		else // empty cell
		{
			log.debug("updateCursor() empty cell");
			boolean doTapMove = context.getSettings().isTapToMoveDisabled();
			boolean isknown = !gmap.isEmptyCell(x, y);
			if (isknown)
			{
				log.debug("updateCursor() known");
				message = gmap.getDescription(x, y);
				byte cost = gmap.getMoveCost(x, y);
				if (cost > 1)
				{
					message = new StringBuffer().append(message).append(" (")
                           .append(Localiser.format("MOVEMENTCOST", cost)).append(")").toString();
				}
			}
			else
			{
				log.debug("updateCursor() unknown. player = " + player);
			}
			// look for things that might need disarming:
			if (Position.isAdjacent(player.getX(), player.getY(), x, y))
			{
				log.debug("updateCursor() adjacent");
				// has trap?
				if (gmap.placeTile(ActionType.DISARM, x, y))
				{
					String action = new StringBuffer().append(Localiser.get("ACTION_DISARM")).append("?").toString();
					message = new StringBuffer().append(message).append(". ").append(action).toString();
					hint = action;
				}
				// open/closeable?
				else if (gmap.placeTile(ActionType.CLOSE, x, y))
				{
					String action = new StringBuffer().append(Localiser.get("ACTION_CLOSE")).append("?").toString();
					message = new StringBuffer().append(message).append(". ").append(action).toString();
					hint = action;
				}
				else if (gmap.placeTile(ActionType.OPEN, x, y))
				{
					String action = new StringBuffer().append(Localiser.get("ACTION_OPEN")).append("?").toString();
					message = new StringBuffer().append(message).append(". ").append(action).toString();
					hint = action;
				}
			}
			// display item name:
			else if (item != null)
			{
				log.debug("updateCursor() item " + item);
				hint = item.describe();
				if (item.fitsFilter(item.category()))
				{
					cursorState = CURSORSTATE_BAD;
				}
			}
			else if (isknown && doTapMove)
			{
				log.debug("updateCursor() isknown");
				hint = Localiser.get("ACTION_MOVE") + "?";
			}
			log.debug("updateCursor() set target");
			// An empty cell always clears the target, so the previous creature or item is not
			// kept.
			player.setTarget((Entity)null);
		}
		// The hint is cut to canvas.getWidth() + 10 with a ".." suffix, measured in the default
		// font.
		hint = DwellerUtils.fitWithSuffix(hint, "..", canvas.getWidth() + 10, Font.defaultFont);
		player.addMessage(message);
		log.debug("updateCursor() done");
	}

	/**
	 * Changes items in order to look at creature's equipment.
	 * 
	 * @param player reference to player
	 */
	private final void cycleEquipment(GameMap gmap, Player player)
	{
		// An item the player does not own is never replaced by cycling.
		if (item != null && !player.isInQuickSlots(item))
		{
			return;
		}

		log.debug("cycleEquipment()");
		equipment[0] = player.getItem(8);
		equipment[1] = player.getItem(19);
		if ((equipment[1] != null) && !equipment[1].isUsable())
		{
			equipment[1] = null;
		}
		equipment[2] = player.getItem(20);
		if ((equipment[2] != null) && !equipment[2].isUsable())
		{
			equipment[2] = null;
		}

		int current = -1;
		// get index of currently selected item:
		for (int n = 0; n < equipment.length; n++)
		{
			if (equipment[n] != null && (equipment[n] == item))
			{
				current = n;
				break;
			}
		}

		// The loop starts after the current slot and stops at the first non-null slot. When the
		// later slots are all empty, item ends up null, which is look mode. Starting from look
		// mode (current = -1), it begins at slot 0.
		if (current != equipment.length - 1)
		{
			for (int n = current + 1; n < equipment.length; n++)
			{
				item = equipment[n];
				if (item != null)
				{
					break;
				}
			}
		}
		else
		{
			item = null;
		}

		updateCursor();
	}

	/**
	 * Attempts to apply an item.
	 * 
	 * @param player reference to player.
	 * @param x the x position of the cell to select
	 * @param y the y position of the cell to select
	 * @return the amount of time spent
	 */
	private final int selectCell(GameMap gmap, Player player, int x, int y)
	{
		log.debug("selectCell()");
		Creature guardian = gmap.getCreature(x, y);
		Item item2 = gmap.getItem(x, y);
		
		// Door and trap actions run first, and only when no creature stands there; if one of them
		// takes time, it ends targeting.
		if (Position.isAdjacent(player.getX(), player.getY(), x, y) && guardian == null)
		{
			log.debug("selectCell() adjacent");
			// check for adjacent items which can be interacted with:
			int spent = 0;
			if (gmap.placeTile(ActionType.CLOSE, x, y) && item2 == null)
			{
				spent = player.closeDoor(gmap, x, y);
			}
			else if (gmap.placeTile(ActionType.DISARM, x, y))
			{
				spent = player.handleTap(gmap, x, y);
			}
			else if (gmap.placeTile(ActionType.OPEN, x, y))
			{
				spent = player.openDoor(gmap, x, y);
			}
			if (spent > 0)
			{
				updateCursor();
				view.switchToMovementMode();
				return spent;
			}
		}

		if (item != null)
		{
			log.debug("selectCell() item = " + item);
		// selected item with target cursor:
			if (guardian != null)
			{
				if (gmap.canReachAt(player, x, y) && gmap.isFlagged(x, y))
				{
					followTarget = guardian;
					int spent = player.applyItemToCreature(context, item, guardian);
					// After the item is applied, the mode drops back to movement when the item is
					// gone, is level 0 and not flying, or is ammo; otherwise it stays so the
					// player can fire again.
					if (item == null || (item.getLevel() == 0 && !item.isFlying()) || item.isAmmo())
					// return to move mode:
					{
						view.switchToMovementMode();
					}
					return spent;
				}
				else
				{
					player.addMessage(Localiser.format("TARGET_UNABLETOTARGET", guardian.getTitledName(false)));
					return 0;
				}
			}
			else if (item2 != null)
			{
				context.showEntityInfo(item2, view);
				return 0;
			}
			else if (!item.isUsable())
			{
				view.switchToMovementMode();
				int spent = player.applyItemToCreature(context, item, player);
				updateCursor();
				return spent;
			}
		}
		else
		{
			if (guardian != null)
			{
				// look at selected creature:
				log.debug("selectCell() targetcreature = " + guardian);
				context.showScreen(new EntityInfoMenu(context, guardian, (ui.GameUI)null));
				return 0;
			}
			else if (item2 != null)
			{
				// look at selected item:
				log.debug("selectCell() targetitem = " + item2);
				context.showScreen(new EntityInfoMenu(context, item2, player.getEquipment().getItemOfType(item2.getSize()), player, view));
				return 0;
			}
			else if (context.getSettings().isTapToMoveDisabled() && gmap.canReachAt(player, x, y))
			{
				log.debug("selectCell() tap to move");
				player.setDestination(new Position(x, y));
			}
		}
		log.debug("selectCell() done");
		view.switchToMovementMode();
		return 0;
	}

	/**
	 *  Shows this control.
	 */
	@Override
	public void show()
	{
		log.debug("show()");
		view.updateScrollOffset();
		showTargetingMessage(context.getPlayer(), item);
		if (item != null)
		{
			updateTarget(item, false);
		}
		else
		{
			updateCursor();
		}
		if (context.getSettings().isHelpShown() && !helpShown)
		{
			Popup popup = new Popup();
			if (!canvas.isTouch())
			{
                popup.addPopupMessage(Localiser.format("POPUP_TARGETHELP",context.getTileNames(LOOK_SECONDARY),context.getTileNames(CYCLE_TARGET),context.getTileNames(EXIT),context.getTileNames(MOVE_CENTER)));
			}
			else
			{
				popup.addPopupMessage(Localiser.get("POPUP_TARGETHELPTOUCH"));
			}
			view.queueModal(popup);
			helpShown  = true;
		}
	}

	/**
	 * Returns the current cursor position, or the player position if no such thing exists.
	 * 
	 * @return a Position
	 */
	@Override
	public Position getCursorPosition()
	{
		Position cursor = view.getCursorPos();
		return view.getMapPos(cursor.getX(), cursor.getY());
	}

	/**
	 * Sets or clears the item to use.
	 * 
	 * @param item2 an Item, or null for default intrinsic items
	 */
	public void setItem(Item item2)
	{
		log.debug("setItem() " + item2);
		item = item2;
	}

	/**
	 * Gets the item used by this control. Specific to targeting control.
	 * 
	 * @return the current Item
	 * @see #setItem(Item)
	 */
	public Item getItem()
	{
		return item;
	}
	
	/**
	 * Returns whether this Mode uses a target cursor;
	 * 
	 * @return true for TargetingMode, false for MovementMode
	 */
	@Override
	public boolean usesTargetCursor()
	{
		return true;
	}

	/**
	 * Called when a class which we registered as a listener to with an
	 * ListenerList object has changed.
	 * 
	 * @param source a ListenerList object reference
	 * @param data a class-specific reference or null
	 */
	@Override
	public void onChanged(ListenerList source, Object data)
	{
		// Only the active mode takes the used item; a used item that is not usable leaves the
		// current item as it is.
		if (view.getMoveController() != this) { return; }
		if (source == Player.usedItems)
		{
			Item usedItem = (Item)data;
			if (!usedItem.isUsable()) { return; }
			item = usedItem;
			log.debug("update() ITEMUSED " + item);
			// A level-0 used item is not kept, so targeting goes back to look mode.
			if (item.getLevel() == 0)
			{
				item = null;
			}
		}
	}

}
