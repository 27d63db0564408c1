package ui;

import anim.SetDirtyAnimation;
import app.render.EntityLayer;
import app.render.Minimap;
import app.render.OverlayLayer;
import app.render.TerrainLayer;
import util.ColorUtil;
import core.Direction;
import core.Listener;
import core.ListenerList;
import core.Localiser;
import core.Position;
import core.Rectangle;
import platform.Graphics;
import platform.KeyEvent;
import game.Creature;
import game.Entity;
import game.Equipment;
import game.GameCommand;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;
import game.mode.ModeBase;
import game.mode.MovementMode;
import game.mode.TargetingMode;
import game.ui.ActionButton;
import game.ui.CommandButtonGrid;
import game.ui.QuickSlotBar;
import game.ui.UiComponent;
import logging.Log;
import logging.Logger;
import progress.SegmentedBar;
import ui.menu.BaseMenu;
import widget.EntityPanel;
import widget.MessageBox;
import widget.Popup;

/**
 * Full-screen map view with touch widgets, mini map and message box; listens to
 * Player.equippedTargets so the bottom bar follows the item target.
 */
public class MapUI extends GameUI implements Listener {

    private static Logger log = Log.getLogger("MapUI");
    /** minimum press duration in milliseconds that counts as a long press */
    protected static int longPressMillis = 500;

    /**
     * Single-cell layout holding only the minimap command, for when no direction buttons are
     * wanted.
     */
    private static GameCommand[][] emptyDpadLayout = { { GameCommand.MINIMAP }
    };
    /** the 3x3 direction layout of the D-pad buttons */
    private static GameCommand[][] dpadLayout = {
            { GameCommand.MOVE_UP_LEFT, GameCommand.MOVE_UP,
                    GameCommand.MOVE_UP_RIGHT },
            { GameCommand.MOVE_LEFT, GameCommand.MOVE_CENTER,
                    GameCommand.MOVE_RIGHT },
            { GameCommand.MOVE_DOWN_LEFT, GameCommand.MOVE_DOWN,
                    GameCommand.MOVE_DOWN_RIGHT } };

    protected QuickSlotBar quickSlotBar;
    protected CommandButtonGrid movePointer;
    /** directional buttons on a D-pad */
    protected CommandButtonGrid dpad;
    protected EntityPanel topBar;
    protected EntityPanel bottomBar;
    private Minimap hud;
    private ActionButton commandBar;

    protected MessageBox miniMap;
    private SegmentedBar playerIcon;

    private TerrainLayer statusPanel;
    private EntityLayer inventoryPanel;
    private OverlayLayer questPanel;

    /** pixel offset of the map scrolling view from the global default */
    protected int scrollX = 0;
    protected int scrollY = 0;
    /** position of the map cursor used for targeting */
    protected Position cursorPos;
    /** alternate map position object to avoid excessive object creation */
    protected Position mapPos;
    /** stores whether the help for map mode has been shown this session */
    private static boolean helpShown = false;
    private ModeBase activeController;
    /** controller for movement mode */
    private MovementMode moveController;
    /** controller for targeting mode */
    private TargetingMode targetController;
    private SetDirtyAnimation updateTimer;

    /**
     * Reused for long-press targeting so a release does not allocate a new Position.
     */
    private Position pressPos = new Position();

    public MapUI(GameHandler game) {
        super(game);
        log.debug("MapUI()");

        // Marks the screen dirty every 500 ms while shown; added in onShow and removed in onHide
        // so it runs only while the map is visible.
        updateTimer = new SetDirtyAnimation(this, 500L);

        cursorPos = new Position(0, 0);
        mapPos = new Position(0, 0);
        moveController = new MovementMode(this, game);
        targetController = new TargetingMode(this, game);
        // Movement mode is the default; the command grid below is built from whichever controller
        // is active here.
        activeController = moveController;

        // The three map layers are added in this order, terrain first, so later layers draw over
        // earlier ones.
        statusPanel = new TerrainLayer(game, this, surface.getWidth(),
                surface.getHeight());
        addChild(statusPanel);
        inventoryPanel = new EntityLayer(game, this, surface.getWidth(),
                surface.getHeight());
        addChild(inventoryPanel);
        questPanel = new OverlayLayer(game, this, surface.getWidth(),
                surface.getHeight());
        addChild(questPanel);

        Player player = game.getPlayer();

        // Panel tinting applies only when the device is both touch and coloured; a touch device
        // without colour keeps default colours.
        boolean touch = surface.isTouch() && surface.isColoured();

        // top bar of character view
        topBar = new EntityPanel(null, 0, 0, -1, false);
        if (touch) {
            topBar.setColor(isBrightMode() ? ColorUtil.BRIGHT : ColorUtil.DIM);
        }
        topBar.pack();
        addChild(topBar);

        // bottom bar of character view
        bottomBar = new EntityPanel(null, 0, 0, -1, false);
        if (touch) {
            bottomBar.setColor(isBrightMode() ? ColorUtil.BRIGHT
                    : ColorUtil.DIM);
        }
        addChild(bottomBar);

        // quick select item bar
        quickSlotBar = new QuickSlotBar(surface, 0, 0, -1);
        quickSlotBar.setScrollEnabled(false);
        // Without touch the quick slot bar stays hidden; with touch it is locked in place.
        if (!surface.isTouch()) {
            quickSlotBar.hide();
        } else {
            if (surface.isColoured()) {
                quickSlotBar.setColor(isBrightMode() ? ColorUtil.BRIGHT
                        : ColorUtil.DIM);
            }
            quickSlotBar.lock();
        }
        addChild(quickSlotBar);

        // create the button gride that displays the current move controller
        movePointer = new CommandButtonGrid(0, 0, -1,
                activeController.getCommandTable());
        movePointer.setVisible(surface.isTouch());
        if (touch) {
            movePointer.setColor(isBrightMode() ? ColorUtil.BRIGHT
                    : ColorUtil.DIM);
        }
        addChild(movePointer);

        // command button, shown only for touch
        commandBar = new ActionButton(0, 0, GameCommand.MINIMAP);
        // 0xB2 is 178 of 255, about 70% opacity.
        commandBar.setOpacity(0xB2); // 70% alpha
        if (!surface.isTouch()) {
            commandBar.hide();
        } else {
            if (surface.isColoured()) {
                // Themes at or above DIM get MEDIUM so the button stays distinct from a dim
                // background.
                if (surface.getTheme() >= ColorUtil.DIM) {
                    commandBar.setColor(ColorUtil.MEDIUM);
                } else {
                    commandBar
                            .setColor(isBrightMode() ? ColorUtil.BRIGHT
                                    : ColorUtil.DIM);
                }
            }
        }
        addChild(commandBar);

        // create directional D-pad
        int dpadGap = computeDpadGap();
        // The gap is zero when the D-pad is disabled, otherwise 12 px on large screens or 2 px
        // elsewhere.
        dpad = new CommandButtonGrid(dpadGap, 0, dpadGap, dpadLayout);

        if (surface.isColoured()) {
            // The DPADSCALE setting is passed to setColor, the same call setDpadScale uses.
            dpad.setColor(game.getSettings().getInt("DPADSCALE"));
        }
        dpad.setOpacity(0xB2);

        addChild(dpad);

        // minimap
        hud = new Minimap(game);
        hud.setVisible(game.getSettings().isMinimapShown());
        addChild(hud);

        // player panel across the screen
        playerIcon = new SegmentedBar(0, 0, surface.getWidth(),
                isLargeScreen());
        playerIcon.setPlayer(player);
        playerIcon.pack();
        addChild(playerIcon);

        if (game.getSettings().isSmallTiles()) {
            useBrightPanels();
        } else {
            useDimPanels();
        }

        // Needs playerIcon and quickSlotBar to exist, since their heights set the vertical offset.
        updateScrollOffset();

        // Registers for target changes; onChanged then updates the bottom bar.
        Player.equippedTargets.addListener(this);

        setBackground(Colour.BLACK.argb);

        // Created last and sized in layoutWidgets, where it is also brought to the front.
        miniMap = new MessageBox(0, 0, 0, 0);
        addChild(miniMap);
    }

    private final int computeDpadGap() {
        int dpadGap = isLargeScreen() ? 12 : 2;
        if (!surface.isDpadEnabled()) {
            dpadGap = 0;
        }
        return dpadGap;
    }

    /**
     * Forwards the value to dpad.setColor, the same call the constructor makes with the DPADSCALE
     * setting.
     */
    public void setDpadScale(int scaleFactor) {
        dpad.setColor(scaleFactor);
    }

    /**
     * The message text is not used; only a repaint is requested.
     */
    public void showMessage(String msg) {
        surface.requestRedraw();
    }

    /**
     * return the visible rectangle of the map terrain layer
     */
    public Rectangle getSelectedItem() {
        return statusPanel.getVisibleRect();
    }

    /**
     * With an even tile count no tile sits at the centre, so the view shifts half a tile: 10 tiles
     * of 32 px give scrollX 16, 11 tiles give 0. The vertical offset is the height of the player
     * panel plus the quick slot bar.
     */
    public void updateScrollOffset() {
        // ensure the map is centered
        scrollX = statusPanel.getTilesAcross() % 2 == 1 ? 0 : statusPanel
                .getTileWidth() / 2;

        scrollY = playerIcon.getHeight() + quickSlotBar.getHeight();
        statusPanel.onChanged();
    }

    /**
     * set the position of the map cursor used for targeting
     */
    public void setCursorPosition(int x, int y) {
        log.debug("setCursorPosition() " + x + ":" + y);
        cursorPos.setPosition(x, y);
        markDirty();
    }

    /**
     * switch the screen to movement mode and clear the player's target
     */
    public void switchToMovementMode() {
        final Player player = game.getPlayer();

        log.debug("switchToMovementMode() player = " + player
                + " movecontroller = " + moveController);
        // Clears the target before the controller switch so movement mode starts with no target.
        player.setTarget((Entity) null);
        activeController = moveController;
        movePointer.showCommands(activeController.getCommandTable());
        activeController.show();
        markDirty();
    }

    /**
     * switch to the targeting mode. If a item is specified, pressing the
     * action button will throw it.
     */
    public void switchToTargetingMode(final Item item, final Position itemPos) {
        log.debug("switchToTargetingMode()");
        // Copies the coordinates into the shared cursor; itemPos itself is not kept.
        cursorPos.setPosition(itemPos);
        activeController = targetController;
        targetController.setItem(item);
        movePointer.showCommands(activeController.getCommandTable());
        activeController.show();
        markDirty();
    }

    public void useBrightPanels() {
        statusPanel.setColor(ColorUtil.BRIGHT);
        inventoryPanel.setColor(ColorUtil.BRIGHT);
        questPanel.setColor(ColorUtil.BRIGHT);
    }

    public void useDimPanels() {
        // Without colour no panel is recoloured, and the DIM start value is not used.
        int theme = ColorUtil.DIM;
        if (surface.isColoured()) {
            if (surface.getTheme() >= ColorUtil.DIM) {
                theme = ColorUtil.MEDIUM;
            } else {
                theme = ColorUtil.DIM;
            }
            statusPanel.setColor(theme);
            inventoryPanel.setColor(theme);
            questPanel.setColor(theme);
        }
    }

    protected void layout() {
        super.layout();

        // The D-pad shows only in HUD layout, when enabled in settings, and never in bright mode.
        dpad.setVisible(isHudLayout()
                && game.getSettings().isDpadShown() && !isBrightMode());

        playerIcon.setWidth(repainter.getWidth() - 2);
        topBar.setVisible(!isBrightMode());

        bottomBar.setVisible(!isBrightMode());

        updateScrollOffset();

        // Placed before the other widgets because the miniMap width below depends on where hud
        // ends.
        hud.placeAfter(commandBar, 1);

        quickSlotBar.enableVertical();
        playerIcon.alignBottom().centerHorizontally();

        // In HUD layout the bars stack upward from the player panel and quick slots sit beside the
        // move buttons. Otherwise the quick slots sit directly above the player panel and the bars
        // stack above them.
        if (isHudLayout()) {
            topBar.placeAbove(playerIcon, 1);
            bottomBar.placeAbove(topBar, 1);
            movePointer.placeAfter(topBar, -1).alignTo(topBar);

            quickSlotBar.placeAfter(movePointer, 1).alignTo(topBar);
            bottomBar.show();
        } else {
            quickSlotBar.placeAbove(playerIcon, 1).alignLeft();
            topBar.placeAbove(quickSlotBar, 1);
            bottomBar.placeAbove(topBar, 1);
            movePointer.placeAfter(topBar, -1).alignTo(topBar);
        }

        // Width is the space right of the hud, capped at 40 widths of "M".
        int w = Math.min(getWidth() - hud.getX() - hud.getWidth(), miniMap
                .getFocusOwner().stringWidth("M") * 40);

        miniMap.setSize(w, repainter.getHeight() / 4);
        miniMap.alignRight();
        miniMap.bringToFront();

        // The D-pad sits above bottomBar on the left or above topBar on the right, with the same
        // side gap as in the constructor.
        if (game.getSettings().getString("DPADPOSITION")
                .equals("LEFT")) {
            dpad.alignLeft(computeDpadGap());
            dpad.placeAbove(bottomBar, 10);
        } else {
            dpad.alignRight(computeDpadGap());
            dpad.placeAbove(topBar, 10);
        }
    }

    /**
     * @see Menu#setPlayer(game.Player)
     */
    public void onStateChanged(final Player player) {
        super.onStateChanged(player);
        // The active controller is told about the new player so it can react to its turn.
        activeController.onWaitingForPlayer(player);
    }

    /**
     * drag the map or perform drag commands
     */
    public boolean dispatchEvent(final Direction dir, final Position start,
            final Position end, final int deltaX, final int deltaY) {
        // Drags shorter than the tap radius are consumed without scrolling, so a shaky tap does
        // not move the map.
        if (start.distanceTo(end) < surface.getTapRadius()) {
            return true;
        }
        // The map scrolls only if no child took the drag and no visible, attached widget has
        // focus. Every drag is reported as handled either way.
        if (!super.dispatchEvent(dir, start, end, deltaX, deltaY)
                && (focusOwner == null || !focusOwner.isVisible() || !focusOwner
                        .hasParent())) {
            scrollX += deltaX;
            scrollY += deltaY;

            statusPanel.onChanged();
            markDirty();
            return true;
        }
        return true;
    }

    /**
     * update the quick slot bar from the player's inventory and refresh the
     * display
     */
    public void refresh() {
        quickSlotBar.setSource(game.getPlayer().getQuickSlots());
        super.refresh();
    }

    public void onShow() {
        log.debug("show()");
        addAnimation(updateTimer);
        activeController.show();

        Player p = game.getPlayer();

        miniMap.setSource(p);
        miniMap.setVisible(game.getSettings().isMessageLogShown());

        playerIcon.setPlayer(p);
        requestFocus();

        // helpShown is static, so the hint appears at most once per process, however many MapUI
        // instances are made.
        if (game.getSettings().isHelpShown() && !helpShown) {
            Popup popup = new Popup();
            if (!surface.isTouch()) {
                popup.addPopupMessage(Localiser.format("POPUP_MAPHELP",
                        game.getTileNames(GameCommand.INVENTORY),
                        game.getTileNames(GameCommand.MENU),
                        game.getTileNames(GameCommand.LOOK_SECONDARY)));
            } else {
                popup.addPopupMessage(Localiser.get("POPUP_MAPHELPTOUCH"));
            }
            queueModal(popup);
            helpShown = true;
        }

        dpad.setVisible(game.getSettings().isDpadShown()
                && isHudLayout() && !isBrightMode());

        quickSlotBar.setSource(game.getPlayer().getQuickSlots());
        topBar.setEntity(game.getPlayer());

        // The superclass is called last, after the widgets it may draw are set up.
        super.onShow();
    }

    public void onHide() {
        super.onHide();
        removeAnimation(updateTimer);
    }

    /**
     * toggle the minimap and store its visibility in the settings
     */
    private final void toggleHud() {
        // After the size toggle, the hud's visibility is written to settings so it persists.
        hud.toggleSize();
        if (hud.isVisible()) {
            game.getSettings().enableMinimap();
        } else {
            game.getSettings().disableMinimap();
        }
        markDirty();
    }

    /**
     * show the main menu
     * 
     * @see BaseMenu#createMainMenu(GameHandler, boolean)
     */
    public final void showMainMenu() {
        log.debug("showMainMenu()");
        queueModal(BaseMenu.createMainMenu(game, false));
    }

    /**
     * Handle a tap on the map: a long press starts targeting, otherwise the
     * controller handles the tapped tile or the player moves towards it
     */
    public boolean handleGesture(Position start, Position end,
            long duration, boolean dragging) {

        // Only releases that children did not handle and that were not drags reach the map.
        if (!super.handleGesture(start, end, duration, dragging)) {
            if (!dragging) {
                Player player = game.getPlayer();
                // The player's x is stored in prow and its y in pcol, and they are passed back in
                // that order.
                int prow = player.getX();
                int pcol = player.getY();

                // map tile under the pointer
                Position pos = statusPanel.tileAtScreenPosition(start);
                GameMap world = game.getWorld();

                // A press longer than longPressMillis, with move buttons hidden, starts targeting.
                // A tap off the map targets the player's own tile.
                if (duration > longPressMillis
                        && !movePointer.isVisible()) {
                    // long click without the move buttons
                    if (!world.isValidPoint(pos)) {
                        pos.setPosition(prow, pcol);
                    }
                    // Copied into pressPos because pos belongs to statusPanel and may be reused.
                    pressPos.setPosition(pos.getX(), pos.getY());
                    selectTargetAt(pressPos, false);
                    return true;
                }
                log.debug("handlePointerReleased()");

                if (activeController.handleMapClick(player, world,
                        pos.getX(), pos.getY())) {
                    return true;
                }
                log.debug("handlePointerReleased() no dpad, moving");

                Position cursor = getCursorPos();

                // A tap on the cursor tile waits a turn; any other tile turns into one step in
                // that tile's direction.
                if (cursor.distanceTo(pos) == 0) {
                    dispatchCommand(GameCommand.MOVE_CENTER);
                    return true;
                }
                Direction dir = Direction.directionBetween(cursor, pos);

                if (dir == Direction.NORTHWEST) {
                    dispatchCommand(GameCommand.MOVE_UP_LEFT);
                    return true;
                } else if (dir == Direction.WEST) {
                    dispatchCommand(GameCommand.MOVE_LEFT);
                    return true;
                } else if (dir == Direction.SOUTHWEST) {
                    dispatchCommand(GameCommand.MOVE_DOWN_LEFT);
                    return true;
                } else if (dir == Direction.NORTHEAST) {
                    dispatchCommand(GameCommand.MOVE_UP_RIGHT);
                    return true;
                } else if (dir == Direction.EAST) {
                    dispatchCommand(GameCommand.MOVE_RIGHT);
                    return true;
                } else if (dir == Direction.SOUTHEAST) {
                    dispatchCommand(GameCommand.MOVE_DOWN_RIGHT);
                    return true;
                } else if (dir == Direction.SOUTH) {
                    dispatchCommand(GameCommand.MOVE_DOWN);
                    return true;
                } else if (dir == Direction.NORTH) {
                    dispatchCommand(GameCommand.MOVE_UP);
                    return true;
                } else if (dir == Direction.NONE) {
                    dispatchCommand(GameCommand.MOVE_CENTER);
                    return true;
                }

                // Returns false only when directionBetween gives a direction not listed above.
                return false;
            }
        }
        return true;
    }

    /**
     * a key press cancels the player's travel, otherwise the key is handled
     * normally
     */
    public boolean handleKey(final KeyEvent evt) {
        log.debug("handleKey() " + evt);
        // With no active game, keys are swallowed.
        if (!game.isGameActive()) {
            return true;
        }
        Player player = game.getPlayer();
        // Any key during travel only stops the travel; it does not also act as a command.
        if (player.hasTravelDestination()) {
            player.cancelTravel();
            return true;
        }
        return super.handleKey(evt);
    }

    /**
     * Handle the map reaction to a command, and delegate the command to be
     * handled by the current controller. If the command is not handled, then
     * the command is handled in the next block of the method.
     */
    public int handleCommand(final GameCommand command) {
        log.debug("handleCommand() " + command);
        if (!game.isGameActive()) {
            return 0;
        }
        int action = activeController.handleCommand(command);
        // A negative result means the controller ignored the command, and it falls through to the
        // map's own handling.
        if (action >= 0) {
            log.debug("handleCommand() controller handled command");
            return action;
        }

        Player player = game.getPlayer();

        if (command == GameCommand.TARGET_WITH_MISSILE) {
            // The numbers passed to getItem are item slots or types; each targeting command uses
            // its own.
            switchToTargetingMode(player.getItem(8),
                    new Position(player.getX(), player.getY()));
            return 0;
        } else if (command == GameCommand.TARGET_WITH_TRINKET) {
            switchToTargetingMode(player.getItem(20),
                    new Position(player.getX(), player.getY()));
            return 0;
        } else if (command == GameCommand.TARGET_WITH_SPELL) {
            switchToTargetingMode(player.getItem(19),
                    new Position(player.getX(), player.getY()));
            return 0;
        } else if (command == GameCommand.LOOK_SECONDARY) {
            // LOOK_SECONDARY keeps the last usable item; LOOK always targets with no item.
            selectTargetAt(new Position(player.getX(), player.getY()), false);
            return 0;
        } else if (command == GameCommand.LOOK) {
            selectTargetAt(new Position(player.getX(), player.getY()), true);
            return 0;

        } else if (command == GameCommand.MINIMAP) {
            toggleHud();
            return 0;

        } else if (command == GameCommand.RESERVED_1) {
            queueModal(BaseMenu.createListMenu(game));
            return 0;
        } else if (command == GameCommand.MENU
                || (command == GameCommand.EXIT && !quickSlotBar.isVisible())) {
            showMainMenu();
            return 0;
        } else if (command == GameCommand.SHOW_QUICKSLOTS) {
            quickSlotBar.show();
            if (game.getSettings().isHelpShown()) {
                // The hint is shown by setting the player's name to the localised message.
                player.addMessage(Localiser
                        .get("MESSAGE_QUICKSLOTS"));
            }
            return 0;
        } else if (command == GameCommand.QUICKSLOT_1) {
            return player.useInventoryItem(game, 0);
        } else if (command == GameCommand.QUICKSLOT_2) {
            return player.useInventoryItem(game, 1);
        } else if (command == GameCommand.QUICKSLOT_3) {
            return player.useInventoryItem(game, 2);
        } else if (command == GameCommand.QUICKSLOT_4) {
            return player.useInventoryItem(game, 3);
        } else if (command == GameCommand.QUICKSLOT_5) {
            return player.useInventoryItem(game, 4);
        } else if (command == GameCommand.QUICKSLOT_6) {
            return player.useInventoryItem(game, 5);
        } else if (command == GameCommand.QUICKSLOT_7) {
            return player.useInventoryItem(game, 6);
        } else if (command == GameCommand.QUICKSLOT_8) {
            return player.useInventoryItem(game, 7);
        } else if (command == GameCommand.QUICKSLOT_9) {
            return player.useInventoryItem(game, 8);
        } else if (command == GameCommand.QUICKSLOT_10) {
            return player.useInventoryItem(game, 9);
        } else if (command == GameCommand.EXIT) {
            quickSlotBar.hide();
            return 0;
        } else {
            return super.handleCommand(command);
        }
    }

    /**
     * switch to targeting mode at the given position, using the last
     * targeted item if the player can still target it, otherwise an item of
     * the first available equipment type, or no item at all
     * 
     * @param pos
     *            starting position of the cursor
     */
    private void selectTargetAt(final Position pos, boolean resetScroll) {
        Creature creature = game.getPlayer();
        Equipment equipment = creature.getEquipment();
        Item item = targetController.getItem();
        if (resetScroll) {
            switchToTargetingMode(null, pos);
        } else if (item != null && creature.canUse(item)) {
            switchToTargetingMode(item, pos);
        } else if (equipment.hasItemOfType(10)
                && equipment.hasItemOfType(8)) {
            switchToTargetingMode(equipment
                    .getItemOfType(8), pos);
        } else if (equipment.hasItemOfType(19)) {
            switchToTargetingMode(equipment
                    .getItemOfType(19), pos);
        } else if (equipment.hasItemOfType(20)) {
            switchToTargetingMode(equipment
                    .getItemOfType(20), pos);
        } else {
            switchToTargetingMode(null, pos);
        }
    }

    /**
     * get the controller's targetpos if it has one, or the selected map
     * position
     */
    public Position getTargetPos() {
        // A controller with no cursor of its own falls back to mapPos, the object that getMapPos
        // updates.
        Position cursorPos = activeController.getCursorPosition();
        if (cursorPos == null) {
            cursorPos = mapPos;
        }
        return cursorPos;
    }

    // view data methods

    /**
     * @return horizontal pixel offset of the current view from the default
     *         screen position
     */
    public int getScrollX() {
        return scrollX;
    }

    /**
     * @return vertical pixel offset of the current view from the default
     *         screen position
     */
    public int getScrollY() {
        return scrollY;
    }

    /**
     * @return position of the map cursor in map coordinates used for
     *         targeting or selection
     */
    public Position getCursorPos() {
        return cursorPos;
    }

    /**
     * get the position in the world map from the relative position in the
     * visible tiles
     */
    public Position getMapPos(final int relX, final int relY) {
        // Whole tiles scrolled plus the relative offset: scrollX 64 with 32 px tiles and relX 3
        // gives x 5. The same shared instance is returned each time, so copy it before calling
        // again.
        mapPos.setPosition(scrollX / statusPanel.getTileWidth() + relX, scrollY
                / statusPanel.getTileHeight() + relY);
        return mapPos;
    }

    public void postPaint(final Graphics g) {
        super.postPaint(g);
    }

    /**
     * @return the currently active controller
     */
    public ModeBase getMoveController() {
        return activeController;
    }

    /**
     * Reset the map display and return to movement mode
     */
    public void reset() {
        log.debug("reset()");

        clearAnimations();
        updateScrollOffset();
        switchToMovementMode();
    }

    public String getScreenName() {
        return "MAP";
    }

    public void onChanged(ListenerList source, Object oldValue) {
        // on change of item target, update indicator
        if (source == Player.equippedTargets) {
            // The bottom bar gets the old value the listener was passed.
            bottomBar.setEntity((Entity) oldValue);

        }

    }

    public void setMiniMapVisible(boolean b) {
        miniMap.setVisible(b);

    }


    public String getMenuGroup() {
        return "MAP";
    }

    /** Small tiles get the bright panels. */
    private boolean isBrightMode() {
        return game.getSettings().isSmallTiles();
    }

    private boolean isLargeScreen() {
        return surface.isWide();
    }

    /** Touch screens lay the map out with on-screen controls. */
    private boolean isHudLayout() {
        return surface.isTouch();
    }

    /**
     * Which command table the controllers show: 0 with keys, 1 and 2 on touch screens with the
     * D-pad on the left or on the right.
     */
    public int getLayoutIndex() {
        if (!surface.isTouch()) {
            return 0;
        }
        return "LEFT".equals(game.getSettings().getString("DPADPOSITION")) ? 1 : 2;
    }

    /** Ends targeting: the player's target is cleared and the map is back in movement mode. */
    public void clearSelection() {
        switchToMovementMode();
    }

    /** The overlay (cursor and animations) is hidden while a modal is shown. */
    public boolean isOverlayHidden() {
        return isModalShowing();
    }

    /** The D-pad shows only where the layout and the settings allow it. */
    public boolean isDpadVisible() {
        return dpad.isVisible();
    }

    public QuickSlotBar getQuickSlots() {
        return quickSlotBar;
    }
}
