package game;

import actors.PriorityQueue;
import anim.IdleAnimation;
import anim.SleepAnimation;
import area.Effect;
import core.BitArray;
import core.BresenhamLine;
import core.DwellerUtils;
import core.ListenerList;
import core.Localiser;
import core.Position;
import core.Rng;
import dungeon.CellData;
import dungeon.CellDataHandler;
import dungeon.CellEffect;
import dungeon.Dungeon;
import dungeon.EffectDataHandler;
import dungeon.EntityData;
import dungeon.Faction;
import dungeon.Level;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import logging.Log;
import logging.Logger;

/**
 * Mutable level state container.
 * Each map stores floor/overlay ids, flags, entities, and actor scheduling.
 */
public class GameMap {

    private static Logger log = Log.getLogger("Map");

    private static final int LAYOUT_WIDTH = 35;
    private static final int LAYOUT_HEIGHT = 35;

    // Bits of the per-cell flag arrays
    private static final int FLAG_SEEN = 0;
    private static final int FLAG_EXPLORED = 1;
    private static final int FLAG_VISIBLE = 2;
    private static final int FLAG_BLOCKED = 3;
    private static final int FLAG_OCCUPIED = 4;
    private static final int FLAG_TELEPORTING = 5;

    // Entity kinds as written in a saved map
    private static final int ENTITY_MONSTER = 0;
    private static final int ENTITY_ITEM = 1;
    private static final int ENTITY_PLAYER = 2;

    // ---------------------------------------------------------------
    // Grid data — one entry per cell in each layer array
    // ---------------------------------------------------------------
    private final short[][] cellData = new short[LAYOUT_WIDTH][LAYOUT_HEIGHT];
    private final byte[][] floorIds = new byte[LAYOUT_WIDTH][LAYOUT_HEIGHT];
    private final byte[][] overlayIds = new byte[LAYOUT_WIDTH][LAYOUT_HEIGHT];
    private final BitArray[][] cellFlags = new BitArray[LAYOUT_WIDTH][LAYOUT_HEIGHT];

    // Per-cell tile effect
    private final Effect[][] cellTiles = new Effect[LAYOUT_WIDTH][LAYOUT_HEIGHT];

    // Occupant of each cell
    private final Creature[][] creatures = new Creature[LAYOUT_WIDTH][LAYOUT_HEIGHT];
    private final Item[][] items = new Item[LAYOUT_WIDTH][LAYOUT_HEIGHT];

    // Every creature/item currently on the map
    private final Vector entities = new Vector();

    private final PriorityQueue actionQueue = new PriorityQueue();

    // Properties / metadata
    private Level mapInfo;    // Associated level metadata
    private long time;        // Game time of the map
    private Position[] stairs;
    private Position exit;

    // Listeners notified when the map changes
    public final ListenerList display = new ListenerList();

    private BresenhamLine pathFinder = new BresenhamLine();

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    public GameMap() {
        for (int col = 0; col < LAYOUT_WIDTH; col++) {
            for (int row = 0; row < LAYOUT_HEIGHT; row++) {
                this.cellTiles[col][row] = Effect.NONE;
                this.cellFlags[col][row] = new BitArray();
            }
        }
    }

    /**
     * Loads this map's complete in-memory state from the structured stream.
     *
     * @param dis
     *            Reader used to hydrate the map.
     * @throws IOException
     *             if the map state cannot be restored.
     */
    public final void load(DataInputStream dis) throws IOException {
        log.debug("load() loading map");
        // The map is emptied first so that slots and the action queue start blank; addCreature and
        // addItem below would otherwise merge with or displace stale occupants.
        clear();

        this.mapInfo = Dungeon.findLevel(dis.readUTF());
        this.time = dis.readLong();

        log.debug("load() loading stair poistions");
        // The stair count is written as one byte, so more than 127 stairs would read back as a
        // negative count and fail the array allocation.
        int stairCount = dis.readByte();

        this.stairs = new Position[stairCount];

        for (int i = 0; i < stairCount; i++) {
            this.stairs[i] = new Position(dis);
        }

        this.exit = new Position(dis);

        log.debug("load() loading map cells");
        // The read order per cell (effect, cellData, floor, overlay, flags) and the column-major
        // loop must match save() exactly, or every following field is misaligned.
        for (int j = 0; j < LAYOUT_WIDTH; j++) {
            for (int k = 0; k < LAYOUT_HEIGHT; k++) {
                this.cellTiles[j][k] = EffectDataHandler.getEffect(dis.readByte());
                // Saves write cellData as a single byte, so only its low 8 bits survive a
                // save/load round trip; the short is rebuilt from one byte here.
                this.cellData[j][k] = (short) dis.readByte();
                this.floorIds[j][k] = dis.readByte();
                this.overlayIds[j][k] = dis.readByte();
                this.cellFlags[j][k] = new BitArray(dis);
            }
        }

        log.debug("load() loading entities");
        // A failure while reading entities is reported rather than thrown, so loading carries on
        // to the cell remap with whatever entities were added before the failure.
        try {
            int entityCount = dis.readInt();

            for (int i = 0; i < entityCount; i++) {
                log.debug("load() loading entity " + (i));

                // An unknown kind byte is skipped without consuming that entity's data, which
                // leaves the stream positioned at the entity body.
                switch (dis.readByte()) {
                case ENTITY_MONSTER:
                    this.addCreature(new Monster(dis));
                    break;

                case ENTITY_ITEM:
                    this.addItem(new Item(dis));
                    break;

                case ENTITY_PLAYER:
                    this.addCreature((Creature) new Player(dis));
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            GameHandler.getInstance().handleError("Unable to load map entities", e);
        }

        log.debug("load() remapping celldata");

        // Cell data is remapped only after all entities are restored, and it reads the cell table
        // written last by save(), so this must stay the final read from the stream.
        CellDataHandler.remap(this, CellDataHandler.readCells(dis));

        this.display.notifyChanged();

        log.debug("load() done loading map");
    }

    /**
     * Serializes this map's complete in-memory state, including level metadata,
     * exploration flags, entities, and cell data.
     * @param oos Destination stream.
     * @throws IOException if the map cannot be written.
     */
    public final synchronized void save(DataOutputStream oos) throws IOException {
        // Field order here is the file format read by load(); reordering or adding a field
        // requires the same change there.
        oos.writeUTF(this.mapInfo.getKey());
        oos.writeLong(this.time);
        oos.writeByte(this.stairs.length);

        for (int i = 0; i < this.stairs.length; i++) {
            this.stairs[i].write(oos);
        }

        this.exit.write(oos);

        for (int i = 0; i < LAYOUT_WIDTH; i++) {
            for (int j = 0; j < LAYOUT_HEIGHT; j++) {
                oos.writeByte(cellTiles[i][j].getIndex());
                oos.writeByte(this.cellData[i][j]);
                oos.writeByte(this.floorIds[i][j]);
                oos.writeByte(this.overlayIds[i][j]);
                this.cellFlags[i][j].write(oos);
            }
        }

        // The count is written before the entities so load() knows how many kind/body pairs
        // follow.
        oos.writeInt(this.entities.size());

        Enumeration e = this.entities.elements();

        while (e.hasMoreElements()) {
            Entity entity = (Entity) e.nextElement();

            // The kind byte written here is what load() switches on to pick Monster, Item or
            // Player.
            oos.writeByte(entity.getKind());
            entity.save(oos);
        }

        CellDataHandler.writeCells(oos);
    }

    // ---------------------------------------------------------------
    // Geometry helpers
    // ---------------------------------------------------------------

    /**
     * Clamps a candidate X position to the playable map bounds.
     *
     * @param x
     *            Raw X coordinate.
     * @return X coordinate constrained to the map.
     */
    public int clampX(int x) {
        if (x < 0) {
            return 0;
        } else if (x > (LAYOUT_WIDTH - 1)) {
            return (LAYOUT_WIDTH - 1);
        }

        return x;
    }

    /**
     * Clamps a candidate Y position to the playable map bounds.
     *
     * @param y
     *            Raw Y coordinate.
     * @return Y coordinate constrained to the map.
     */
    public int clampY(int y) {
        if (y < 0) {
            return 0;
        } else if (y > (LAYOUT_HEIGHT - 1)) {
            return (LAYOUT_HEIGHT - 1);
        }

        return y;
    }

    public boolean isInBounds(int x, int y) {
        return (x >= 0) && (x < LAYOUT_WIDTH) && (y >= 0) && (y < LAYOUT_HEIGHT);
    }

    // ---------------------------------------------------------------
    // Entity collection helpers
    // ---------------------------------------------------------------

    public synchronized Enumeration getEntities() {
        return this.entities.elements();
    }

    public final void setTime(long value) {
        this.time = value;
    }

    /**
     * Returns the theme used to decorate this map.
     */
    public final Faction getTheme() {
        return this.mapInfo.getTheme();
    }

    /**
     * Returns the authored name for this map.
     */
    public final String getName() {
        return this.mapInfo.getName();
    }

    // ---------------------------------------------------------------
    // Light / visibility
    // ---------------------------------------------------------------

    /**
     * Places the supplied player as the current viewpoint and recomputes light
     * and visibility from that position.
     * @param player Active player.
     */
    public final void placePlayer(Player player) {
        this.clearVisibility();
        this.updateLighting();

        int ax = player.getX();
        int ay = player.getY();
        int radius = player.getEffectiveStance();
        boolean extended = player.isOnCooldown();

        ShadowCaster.computeFov(this, ax, ay, radius, extended);
    }

    public void clearVisibility() {
        for (int col = 0; col < LAYOUT_WIDTH; col++) {
            for (int row = 0; row < LAYOUT_HEIGHT; row++) {
                // Only cells marked seen in the last pass are touched: they lose visible and seen
                // and become explored, so remembered cells stay explored once they leave view.
                if (this.cellFlags[col][row].get(FLAG_SEEN)) {
                    this.cellFlags[col][row].clearBit(FLAG_VISIBLE);
                    this.cellFlags[col][row].clearBit(FLAG_SEEN);

                    this.cellFlags[col][row].set(FLAG_EXPLORED);
                }
            }
        }
    }

    public void updateLighting() {
        for (int col = 0; col < LAYOUT_WIDTH; col++) {
            for (int row = 0; row < LAYOUT_HEIGHT; row++) {
                // A floor or overlay that is a light source marks its 3x3 neighbourhood visible; a
                // cell on the map edge makes flagArea index outside the grid.
                if (CellDataHandler.cells[this.floorIds[col][row]].isLightSource()) {
                    this.flagArea(col - 1, row - 1, col + 1, row + 1);
                }

                // 0xFF marks "no overlay" and must be tested before indexing the cell table, since
                // (byte) 0xFF is -1.
                if ((this.overlayIds[col][row] != (byte) 0xFF) && CellDataHandler.cells[this.overlayIds[col][row]].isLightSource()) {
                    this.flagArea(col - 1, row - 1, col + 1, row + 1);
                }
            }
        }
    }

    /**
     * Removes every tile and entity slot from the map while leaving the
     * underlying level descriptor intact.
     */
    public final synchronized void clear() {
        this.entities.removeAllElements();
        this.actionQueue.clear();

        for (int col = 0; col < LAYOUT_WIDTH; col++) {
            for (int row = 0; row < LAYOUT_HEIGHT; row++) {
                // 0xFFFF and 0xFF are the "unset" markers for cell data and for floor/overlay ids;
                // hasOverlay and getOverlay rely on 0xFF meaning no overlay.
                this.cellData[col][row] = (short) 0xFFFF;
                this.creatures[col][row] = null;
                this.items[col][row] = null;
                this.cellFlags[col][row].clearAll();
                this.floorIds[col][row] = (byte) 0xFF;
                this.overlayIds[col][row] = (byte) 0xFF;
            }
        }

        this.stairs = null;
        this.exit = null;

        System.gc();
    }

    // ---------------------------------------------------------------
    // Level metadata
    // ---------------------------------------------------------------

    /**
     * Returns the index of this map's level within the dungeon.
     */
    public final int getLevel() {
        return Dungeon.indexOf(mapInfo);
    }

    /**
     * Retrieves the static metadata for the currently active map layout.
     * 
     * @return Level descriptor associated with the loaded map.
     */
    public Level getMapInfo() {
        return this.mapInfo;
    }

    /**
     * Assigns the metadata describing this map instance.
     * 
     * @param mapInfo
     *            Static descriptor of the loaded map.
     */
    public final void setMapInfo(Level mapInfo) {
        this.mapInfo = mapInfo;
    }

    // ---------------------------------------------------------------
    // Entity management
    // ---------------------------------------------------------------

    /** Adds an item or a creature to the map depending on its kind. */
    public final void addEntity(Entity entity) {
        // Things reporting isItem() are treated as items here and in removeEntity; everything else
        // is treated as a creature.
        if (entity.isItem()) {
            this.addItem((Item) entity);
        } else {
            this.addCreature((Creature) entity);
        }
    }

    public final synchronized void addItem(Item item) {
        int x = item.getX();
        int y = item.getY();

        Item oldItem = this.getItem(x, y);

        if (oldItem != null) {
            // A stackable item is merged into the existing one by adding its level, and the new
            // item is never registered, so callers keep a reference not held by the map.
            if (item.isEquivalentTo(oldItem)) {
                oldItem.addLevel(item.getLevel());
            } else {
                // A non-stackable item replaces the previous one, which is removed from both the
                // grid and the entity list.
                this.removeItem(oldItem);

                this.items[x][y] = item;
                this.entities.addElement(item);
            }
        } else {
            this.items[x][y] = item;
            this.entities.addElement(item);
        }
    }

    /**
     * Places an item into the cell slot after applying the cell's drop effect,
     * unless the floor tile prevents it.
     */
    public final void placeItem(Item item, int x, int y) {
        // The drop effect runs before the check below, so a tile can react to the drop even when
        // the item is then refused.
        this.applyTileEffect(null, ActionType.DROP, x, y);

        // If the resulting floor is a chasm, the item is not placed and is silently dropped from
        // the map.
        if (this.getTile(x, y).isChasm()) {
            return;
        }

        item.setPosition(x, y);
        this.addItem(item);
    }

    public final void placeItemAt(Item item, Position pos) {
        this.placeItem(item, pos.getX(), pos.getY());
    }

    public final synchronized void addCreature(Creature creature) {
        int x = creature.getX();
        int y = creature.getY();

        Creature oldCreature = this.getCreature(x, y);

        // Only one creature fits in a cell: any earlier occupant is fully removed, including from
        // the action queue.
        if (oldCreature != null) {
            this.removeCreature(oldCreature);
        }

        this.creatures[x][y] = creature;
        this.entities.addElement(creature);

        GameHandler game = GameHandler.getInstance();

        if (creature.isSleeping()) {
            game.getMap().addAnimation(new SleepAnimation(game, creature));
        }

        if (creature.isFeared()) {
            game.getMap().addAnimation(new IdleAnimation(game, creature));
        }

        // Only non-monster creatures are scheduled on insert; monsters must be scheduled elsewhere
        // to act.
        if (!creature.isPlayer()) {
            this.scheduleCreature(creature, game.getTurn());
        }
    }

    /**
     * Moves a creature to the given cell and adds it to the map.
     */
    public final void placeCreature(Creature creature, int x, int y) {
        creature.setPosition(x, y);

        this.addCreature(creature);
    }

    public final void placeCreatureAt(Creature creature, Position pos) {
        this.placeCreature(creature, pos.getX(), pos.getY());
    }

    public final synchronized boolean removeItem(Item item) {
        int x = item.getX();
        int y = item.getY();

        // If the item's stored position disagrees with the grid, the whole grid is scanned to
        // clear its stale slot before removal from the entity list.
        if (this.items[x][y] == item) {
            this.items[x][y] = null;
        } else {
            log.warn("remove() item " + item.describe() + " is not where it's supposed to be");
            this.clearItemSlot(item);
        }

        return this.entities.removeElement(item);
    }

    public final synchronized boolean removeCreature(Creature creature) {
        int x = creature.getX();
        int y = creature.getY();

        if (this.creatures[x][y] == creature) {
            this.creatures[x][y] = null;
        } else {
            log.warn("remove() creature " + creature.describe() + " is not where it's supposed to be");
            this.clearCreatureSlot(creature);
        }

        // A creature that was never scheduled (a monster, for example) only produces a warning
        // here; removal carries on.
        if (!this.actionQueue.remove(creature)) {
            log.warn("remove() unable to remove creature " + creature.describe() + " from actionqueue");
        }

        boolean result = this.entities.removeElement(creature);

        if (!result) {
            log.warn("remove() unable to remove creature " + creature.describe() + " from entities");
        }

        return result;
    }

    private final synchronized void clearCreatureSlot(Creature creature) {
        for (int y = 0; y < LAYOUT_HEIGHT; y++) {
            for (int x = 0; x < LAYOUT_WIDTH; x++) {
                if (this.creatures[x][y] == creature) {
                    this.creatures[x][y] = null;
                    return;
                }
            }
        }
    }

    private final void clearItemSlot(Item item) {
        for (int y = 0; y < LAYOUT_HEIGHT; y++) {
            for (int x = 0; x < LAYOUT_WIDTH; x++) {
                if (this.items[x][y] == item) {
                    this.items[x][y] = null;
                    return;
                }
            }
        }
    }

    public final boolean removeEntity(Entity t) {
        if (t.isItem()) {
            return this.removeItem((Item) t);
        } else {
            return this.removeCreature((Creature) t);
        }
    }

    // ---------------------------------------------------------------
    // Tile queries
    // ---------------------------------------------------------------

    /**
     * Assigns the floor and optional overlay IDs for the specified position.
     * 
     * @param xi
     *            Horizontal map coordinate.
     * @param yi
     *            Vertical map coordinate.
     * @param floor
     *            Floor cell identifier.
     * @param overlay
     *            Overlay cell identifier or {@code 0xFF} when absent.
     */
    public final void setTileIds(int xi, int yi, byte floor, byte overlay) {
        // Changing the ids resets the cell data to the 0xFFFF marker, since any old value
        // described the previous tiles.
        this.cellData[xi][yi] = (short) 0xFFFF;
        this.floorIds[xi][yi] = floor;
        this.overlayIds[xi][yi] = overlay;

        this.display.notifyChanged();
    }

    /**
     * Installs the supplied cell references at the given grid coordinate.
     * 
     * @param xi
     *            Horizontal map coordinate.
     * @param yi
     *            Vertical map coordinate.
     * @param floor
     *            Cell definition for the floor layer.
     * @param overlay
     *            Optional overlay cell definition or {@code null}.
     */
    public final void setTiles(int xi, int yi, CellData floor, CellData overlay) {
        this.cellData[xi][yi] = (short) 0xFFFF;
        this.floorIds[xi][yi] = floor.index;

        if (overlay != null) {
            this.overlayIds[xi][yi] = overlay.index;
        } else {
            this.overlayIds[xi][yi] = (byte) 0xFF;
        }

        this.display.notifyChanged();
    }

    public final void setOverlay(int xi, int yi, CellData overlay) {
        this.overlayIds[xi][yi] = overlay.index;
        this.display.notifyChanged();
    }

    public final void setOverlayId(int xi, int yi, byte id) {
        this.overlayIds[xi][yi] = id;
        this.display.notifyChanged();
    }

    public final void setFloor(int xi, int yi, CellData floor) {
        this.floorIds[xi][yi] = floor.index;
        this.display.notifyChanged();
    }

    public final void resetTile(int xi, int yi) {
        this.setTileIds(xi, yi, this.mapInfo.getTheme().floor.index, (byte) 0xFF);
    }

    public final byte getFloorId(int x, int y) {
        return this.floorIds[x][y];
    }

    public final byte getOverlayId(int x, int y) {
        return this.overlayIds[x][y];
    }

    public final CellData getTile(int x, int y) {
        return CellDataHandler.cells[this.floorIds[x][y]];
    }

    public final CellData getOverlay(int x, int y) {
        if (this.overlayIds[x][y] == (byte) 0xFF) {
            return null;
        }

        return CellDataHandler.cells[this.overlayIds[x][y]];
    }

    public final short getCellData(int x, int y) {
        return this.cellData[x][y];
    }

    public final void setCellData(int x, int y, short value) {
        this.cellData[x][y] = value;
    }

    public final void flagCell(int x, int y) {
        this.cellFlags[x][y].set(FLAG_SEEN);
    }

    public final void flagArea(int x1, int y1, int x2, int y2) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                // Cells blocked by a wall are skipped, so light stops at walls. The bounds are not
                // clamped, so callers must pass a rectangle inside the grid.
                if (!this.isWallBlocked(x, y)) {
                    this.cellFlags[x][y].set(FLAG_VISIBLE);
                }
            }
        }
    }

    public final void flagAll() {
        for (int x = 0; x < LAYOUT_WIDTH; x++) {
            for (int y = 0; y < LAYOUT_HEIGHT; y++) {
                this.cellFlags[x][y].set(FLAG_TELEPORTING);
            }
        }
    }

    public final void markBlocked(int xi, int yi) {
        // Blocked and occupied marks are only set on non-opaque cells, so an opaque cell never
        // carries them.
        if (!this.isOpaque(xi, yi)) {
            this.cellFlags[xi][yi].set(FLAG_BLOCKED);
            this.display.notifyChanged();
        }
    }

    public final void unmarkBlocked(int xi, int yi) {
        this.cellFlags[xi][yi].clearBit(FLAG_BLOCKED);
        this.display.notifyChanged();
    }

    public final void markOccupied(int xi, int yi) {
        if (!this.isOpaque(xi, yi)) {
            this.cellFlags[xi][yi].set(FLAG_OCCUPIED);
            this.display.notifyChanged();
        }
    }

    public final void unmarkOccupied(int xi, int yi) {
        this.cellFlags[xi][yi].clearBit(FLAG_OCCUPIED);
        this.display.notifyChanged();
    }

    public final void setCellLit(int x, int y, boolean flag) {
        // Both branches clear seen; the flag only chooses whether the cell stays explored, which
        // decides isEmptyCell.
        if (flag) {
            this.cellFlags[x][y].clearBit(FLAG_SEEN);
            this.cellFlags[x][y].set(FLAG_EXPLORED);
        } else {
            this.cellFlags[x][y].clearBit(FLAG_SEEN);
            this.cellFlags[x][y].clearBit(FLAG_EXPLORED);
        }
    }

    /**
     * Looks up whichever creature currently occupies the requested grid cell.
     * 
     * @param x
     *            Horizontal coordinate to inspect.
     * @param y
     *            Vertical coordinate to inspect.
     * @return Creature on that square or {@code null} when empty.
     */
    public final Creature getCreature(int x, int y) {
        return this.creatures[x][y];
    }

    public final int getCreatureId(int x, int y) {
        if (this.creatures[x][y] == null) {
            // -2 is the "no creature" id.
            return -2;
        }

        return this.creatures[x][y].getId();
    }

    /**
     * Looks up a creature that originated from the supplied entity template.
     * 
     * @param template
     *            Template used to locate the creature.
     * @return Matching creature or {@code null} if no instance exists.
     */
    public Creature findCreature(EntityData template) {
        Entity t = this.findEntity(template);

        // Only a match that reports isMonster() is returned; any other kind of thing with that
        // template yields null.
        if ((t != null) && t.isMonster()) {
            return (Creature) t;
        }

        return null;
    }

    public synchronized Entity findEntity(EntityData template) {
        int count = this.entities.size();

        for (int i = 0; i < count; i++) {
            Entity t = (Entity) entities.elementAt(i);

            // Templates are compared by identity, and the first match in insertion order wins.
            if (t.getTemplate() == template) {
                return t;
            }
        }

        return null;
    }

    /**
     * Retrieves whatever item rests on the requested grid cell.
     * 
     * @param x
     *            Horizontal coordinate to inspect.
     * @param y
     *            Vertical coordinate to inspect.
     * @return {@link Item} found on that square, or {@code null} when empty.
     */
    public final Item getItem(int x, int y) {
        return this.items[x][y];
    }

    /**
     * Returns the thing occupying the given cell, preferring a creature
     * when both a creature and an item share the same coordinate.
     */
    public final Entity getEntityAt(int x, int y) {
        if (this.hasCreature(x, y)) {
            return this.getCreature(x, y);
        }

        if (this.hasItem(x, y)) {
            return this.getItem(x, y);
        }

        return null;
    }

    public final synchronized Entity findEntityById(int targetId) {
        Enumeration e = this.entities.elements();

        while (e.hasMoreElements()) {
            Entity t = (Entity) e.nextElement();

            if (t.getId() == targetId) {
                return t;
            }
        }

        return null;
    }

    public boolean isStairs(int x, int y) {
        return this.isStairsDown(x, y) || this.isStairsUp(x, y);
    }

    public boolean isStairsDown(int x, int y) {
        return this.getTile(x, y).isStairsDown();
    }

    public boolean isStairsUp(int x, int y) {
        return this.getTile(x, y).isStairsUp();
    }

    public final byte getMoveCost(int x, int y) {
        // Off-map coordinates cost 0 rather than throwing.
        if (!this.isInside(x, y)) {
            return 0;
        }

        return this.getTile(x, y).getMoveCost();
    }

    public final String getDescription(int x, int y) {
        if (!this.isInside(x, y)) {
            return "";
        }

        String description = "";
        Level ti = this.getTravelTarget(x, y);

        if (ti != null) {
            // A stair or exit cell uses the floor description key with "TO" appended, formatted
            // with the target level name, ahead of any overlay description.
            description = Localiser.format("" + CellDataHandler.cells[this.floorIds[x][y]].description
                    + "TO", ti.getName());
        } else if (this.overlayIds[x][y] != (byte) 0xFF) {
            description = (Localiser.get(CellDataHandler.cells[this.overlayIds[x][y]].description));
        } else {
            description = (Localiser.get(CellDataHandler.cells[this.floorIds[x][y]].description));
        }

        return DwellerUtils.capitalize(description);
    }

    // ---------------------------------------------------------------
    // Stairs / exits
    // ---------------------------------------------------------------

    /**
     * Resolves the tile to show for a cell: a tile index of -1 takes a suitable
     * neighbouring floor (or the theme floor), -2 takes the theme wall.
     */
    public final CellData resolveTile(int x, int y) {
        // A cell that is neither seen nor explored has nothing to draw and yields null.
        if (this.isEmptyCell(x, y)) {
            return null;
        }

        CellData data = CellDataHandler.cells[this.floorIds[x][y]];

        // A floor with tileFound -1 borrows the first suitable neighbour, checked diagonals first,
        // then left, right, up, down. The offsets are not bounds-checked, so edge cells would
        // index outside the grid.
        if (data.tileFound == -1) {
            CellData cell;

            cell = CellDataHandler.cells[this.floorIds[x - 1][y - 1]];

            // A suitable neighbour is walkable, not opaque, has flag 5 clear and a real tile index,
            // so it never borrows another -1 cell.
            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x + 1][y - 1]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x - 1][y + 1]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x + 1][y + 1]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x - 1][y]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x + 1][y]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x][y - 1]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            cell = CellDataHandler.cells[this.floorIds[x][y + 1]];

            if (cell.isWalkable() && !cell.isFlag5() && (cell.tileFound != -1) && !cell.isOpaque()) {
                return cell;
            }

            return this.mapInfo.getTheme().floor;
        } else if (data.tileFound == -2) {
            return this.mapInfo.getTheme().wall;
        }

        return data;
    }

    /**
     * Grabs the terrain used for cells that contain no wall segment.
     * 
     * @return CellData representing the current theme's floor tile.
     */
    public final CellData getFloorType() {
        return this.mapInfo.getTheme().floor;
    }

    public final CellData getWallType() {
        return this.mapInfo.getTheme().wall;
    }

    public final Position getExit() {
        return this.exit;
    }

    public final Position[] getStairs() {
        return this.stairs;
    }

    public final Position getStair(int index) {
        // Only the upper bound is checked; a negative index throws, as does a null stairs array
        // after clear().
        if (index >= this.stairs.length) {
            return null;
        }

        return this.stairs[index];
    }

    /**
     * @return Level referred by a stair or an exit cell.
     */
    public Level getTravelTarget(int x, int y) {
        // The exit takes precedence over a stair at the same cell; stair index i maps to linked
        // level i.
        if ((this.exit != null) && this.exit.isAt(x, y)) {
            return this.mapInfo.getExitLevel();
        }

        if (this.stairs != null) {
            for (int i = 0; i < this.stairs.length; i++) {
                if (this.stairs[i].isAt(x, y)) {
                    return this.mapInfo.getLinkedLevel(i);
                }
            }
        }

        return null;
    }

    // ---------------------------------------------------------------
    // Spot-finding utilities
    // ---------------------------------------------------------------

    /** @return A random cell that contains no creature and is free */
    public final Position getRandomFreeSpot() {
        return this.randomSpotIn(0, 0, LAYOUT_WIDTH - 1, LAYOUT_HEIGHT - 1);
    }

    /**
     * @return A random free cell that isn't occupied by a creature.
     */
    public final Position findAllOpen() {
        return this.findSpotsFiltered(0, 0, LAYOUT_WIDTH - 1, LAYOUT_HEIGHT - 1, false, true);
    }

    /**
     * @return A random cell that contains no item or wall.
     */
    public final Position findAllFloor() {
        return this.findSpotsFiltered(0, 0, LAYOUT_WIDTH - 1, LAYOUT_HEIGHT - 1, true, false);
    }

    // ---------------------------------------------------------------
    // Game loop helpers
    // ---------------------------------------------------------------

    public final synchronized Enumeration getActorEnumeration() {
        return this.actionQueue.elements();
    }

    /**
     * Ensures no duplicate creatures are found as the save file might be corrupt
     * 
     * @return true if the map with all its entities is valid, false if corrupted
     */
    public final synchronized boolean isValid() {
        boolean result = true;

        for (int i = 0; i < LAYOUT_WIDTH; i++) {
            for (int j = 0; j < LAYOUT_HEIGHT; j++) {
                Creature creature = this.creatures[i][j];

                if (creature != null) {
                    if (this.hasDuplicate(creature)) {
                        log.warn("Map.isValid() Found duplicate creature " + creature + " located at " + i + ":" + j);
                        result = false;
                    }

                    if (!this.entities.contains(creature)) {
                        log.warn("Map.isValid() Unable to find creature " + creature + " located at " + i + ":" + j);
                        result = false;
                    }

                    // Non-monster creatures must be scheduled; this mirrors the rule in
                    // addCreature.
                    if (!creature.isPlayer() && !this.actionQueue.contains(creature)) {
                        log.warn("Map.isValid() Actor queue doesn't contain " + creature.describe() + " " + creature.getId() + " dead = " + creature.isDead());
                        result = false;
                    }
                }

                Item item = this.items[i][j];

                if ((item != null) && !this.entities.contains(item)) {
                    log.warn("Map.isValid() Unable to find item " + item + " located at " + i + ":" + j);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Looks for a duplicate creature as a result of a save being loaded
     * 
     * @param creature
     *            creature to look for
     * @return true if creature is found more than once, false otherwise
     */
    private final boolean hasDuplicate(Creature creature) {
        if (creature == null) {
            return false;
        }

        int cx = creature.getX();
        int cy = creature.getY();

        for (int i = 0; i < LAYOUT_WIDTH; i++) {
            for (int j = 0; j < LAYOUT_HEIGHT; j++) {
                // The creature's own recorded cell is excluded, so any other grid cell holding the
                // same reference counts as a duplicate.
                if (((i != cx) || (j != cy)) && (this.creatures[i][j] == creature)) {
                    log.warn("Map.findDuplicateCreature() found duplicate creature at " + i + ":" + j);
                    return true;
                }
            }
        }

        return false;
    }

    public String toString() {
        String buffer = "";

        for (int y = 0; y < this.floorIds[0].length; y++) {
            for (int x = 0; x < this.floorIds.length; x++) {
                byte index = this.floorIds[x][y];
                char ch = 'X';

                // Negative ids, including the 0xFF "unset" marker, print as 'X' instead of
                // indexing the table.
                if (index >= 0) {
                    ch = CellDataHandler.cells[index].glyph;
                }

                buffer += ch;
            }

            buffer += "\n";
        }

        return buffer;
    }

    public void setStairs(Position[] stairs2, Position exit2) {
        this.stairs = stairs2;
        this.exit = exit2;
    }

    public boolean isPassableTile(int x, int y) {
        // && binds tighter than ||, so this reads as floor flag or (overlay present and overlay
        // flag).
        return this.getTile(x, y).isFlag11() || this.hasOverlay(x, y) && this.getOverlay(x, y).isFlag11();
    }

    public boolean isPassableOverlay(int x, int y) {
        return this.getTile(x, y).isFlag17() || this.hasOverlay(x, y) && this.getOverlay(x, y).isFlag17();
    }

    public boolean hasPushableOverlay(int x, int y) {
        return this.hasOverlay(x, y) && this.getOverlay(x, y).isPushable();
    }

    public String getTileName(int x, int y) {
        return this.getTile(x, y).getDescription();
    }

    public String getCellName(int x, int y) {
        return this.hasOverlay(x, y) ? this.getOverlay(x, y).getDescription() : this.getTile(x, y).getDescription();
    }

    public final boolean isFlagged(int x, int y) {
        return this.cellFlags[x][y].get(FLAG_SEEN);
    }

    public final boolean isFlaggedAlt(int x, int y) {
        return this.cellFlags[x][y].get(FLAG_EXPLORED);
    }

    public final boolean isEnclosed(int x, int y) {
        // Each neighbour is checked only when it lies inside the grid, so cells on the edge count
        // missing neighbours as empty.
        if ((x > 0) && (y > 0)) {
            if (!this.isEmptyCell(x - 1, y - 1)) {
                return false;
            }
        }

        if (x > 0) {
            if (!this.isEmptyCell(x - 1, y)) {
                return false;
            }
        }

        if ((x > 0) && (y < (LAYOUT_HEIGHT - 1))) {
            if (!this.isEmptyCell(x - 1, y + 1)) {
                return false;
            }
        }

        if ((x < (LAYOUT_WIDTH - 1)) && (y > 0)) {
            if (!this.isEmptyCell(x + 1, y - 1)) {
                return false;
            }
        }

        if (x < (LAYOUT_WIDTH - 1)) {
            if (!this.isEmptyCell(x + 1, y)) {
                return false;
            }
        }

        if ((x < (LAYOUT_WIDTH - 1)) && (y < (LAYOUT_HEIGHT - 1))) {
            if (!this.isEmptyCell(x + 1, y + 1)) {
                return false;
            }
        }

        if (y > 0) {
            if (!this.isEmptyCell(x, y - 1)) {
                return false;
            }
        }

        if (y < (LAYOUT_HEIGHT - 1)) {
            if (!this.isEmptyCell(x, y + 1)) {
                return false;
            }
        }

        return true;
    }

    public final boolean canSummon(Player player, int x, int y) {
        if (!this.isInside(x, y)) {
            return false;
        }

        boolean free = this.isFree(x, y);
        Creature creature = this.getCreature(x, y);

        // A target cell must either hold a spawning creature or be free with no creature at all.
        if (((creature == null) || !creature.isFriendly()) && !((creature == null) && free)) {
            return false;
        }

        // The cell must also be explored, not the player's own cell, and the player must see no
        // awake creature.
        if (this.isInside(x, y) && this.isFlaggedAlt(x, y) && (Position.chebyshevDistance(player, x, y) > 0) && !player.hasVisibleAwakeCreature(this)) {
            return true;
        }

        return false;
    }

    public final boolean isEmptyCell(int x, int y) {
        return !this.isFlagged(x, y) && !this.isFlaggedAlt(x, y);
    }

    /**
     * @return Whether the given cell holds no creature and its floor and overlay allow placement.
     */
    public final boolean isFree(int x, int y) {
        boolean noCreature = (this.creatures[x][y] == null);
        boolean freeTile = this.getTile(x, y).isWalkable();

        // An overlay must also allow placement; without one the floor alone decides.
        if (this.hasOverlay(x, y)) {
            freeTile = freeTile && this.getOverlay(x, y).isWalkable();
        }

        return noCreature && freeTile;
    }

    /**
     * @return Whether the floor tile alone allows placement.
     */
    public final boolean isFloorOnly(int x, int y) {
        return this.getTile(x, y).isWalkable();
    }

    /**
     * @return Whether an overlay is also present for the given cell coordinates.
     */
    public final boolean hasOverlay(int x, int y) {
        return this.overlayIds[x][y] != (byte) 0xFF;
    }

    /**
     * @return Whether a wall blocks the given cell.
     */
    public final boolean isWallBlocked(int x, int y) {
        return this.getTile(x, y).isWall()
                || (this.hasOverlay(x, y) && this.getOverlay(x, y).isWall());
    }

    public final boolean isOpaque(int x, int y) {
        return this.getTile(x, y).isOpaque()
                || (this.hasOverlay(x, y) && this.getOverlay(x, y).isOpaque());
    }

    public final boolean isOpaqueTile(int x, int y) {
        return this.getTile(x, y).isOpaque();
    }

    public final boolean isOpaqueOverlay(int x, int y) {
        return this.hasOverlay(x, y) && this.getOverlay(x, y).isOpaque();
    }

    public final boolean isMarkedFor(int x, int y) {
        return this.cellFlags[x][y].get(FLAG_VISIBLE) || this.cellFlags[x][y].get(FLAG_TELEPORTING);
    }

    public final boolean isEmptyFloor(int x, int y) {
        return !this.hasCreature(x, y) && !this.hasItem(x, y);
    }

    /**
     * Helper to check whether a cell has the occupied flag set
     * 
     * @param xi
     *            x coord of the cell
     * @param yi
     *            y coord of the cell
     */
    public final boolean isOccupied(int xi, int yi) {
        return this.cellFlags[xi][yi].get(FLAG_OCCUPIED);
    }

    public final boolean isBlocked(int xi, int yi) {
        return this.cellFlags[xi][yi].get(FLAG_BLOCKED);
    }

    /**
     * @return Whether the given cell holds an item.
     */
    public final boolean hasItem(int x, int y) {
        return this.items[x][y] != null;
    }

    /**
     * @return Whether a creature is positioned at the provided coordinates.
     */
    public final boolean hasCreature(int x, int y) {
        return this.creatures[x][y] != null;
    }

    public final boolean isInside(int x, int y) {
        return (x >= 0) && (x < LAYOUT_WIDTH) && (y >= 0) && (y < LAYOUT_HEIGHT);
    }

    public final boolean isValidPoint(Position pos) {
        return this.isInside(pos.getX(), pos.getY());
    }

    public final boolean isSurrounded(int x, int y) {
        // Neighbours are clamped, so on the map edge the cell itself or a repeated row/column
        // stands in for the missing neighbour.
        int minx = this.clampX(x - 1);
        int maxx = this.clampX(x + 1);
        int miny = this.clampY(y - 1);
        int maxy = this.clampY(y + 1);

        return this.isWallBlocked(minx, miny)
                && this.isWallBlocked(x, miny)
                && this.isWallBlocked(maxx, miny)
                && this.isWallBlocked(minx, y)
                && this.isWallBlocked(maxx, y)
                && this.isWallBlocked(minx, maxy)
                && this.isWallBlocked(x, maxy)
                && this.isWallBlocked(maxx, maxy);
    }

    public final boolean isTileAllowed(int x, int y, ActionType effect) {
        CellData tile = this.getTile(x, y);

        // A tile with more than two effects is always allowed, whatever effects it has.
        return (tile.getEffectCount() > 2) || !tile.hasEffect(effect);
    }

    // ---------------------------------------------------------------
    // Tile effects
    // ---------------------------------------------------------------

    /**
     * Checks whether the floor or the overlay of a cell reacts to an action
     * 
     * @param effect
     *            action to look up
     * @return true if the floor or the overlay has an effect for it, false otherwise
     */
    public final boolean placeTile(ActionType effect, int x, int y) {
        return this.findFloorEffect(effect, x, y) != null || this.findOverlayEffect(effect, x, y) != null;
    }

    private final CellEffect findFloorEffect(ActionType effect, int x, int y) {
        CellData tile = this.getTile(x, y);

        return tile.findEffect(effect);
    }

    private final CellEffect findOverlayEffect(ActionType effect, int x, int y) {
        CellData tile = this.getOverlay(x, y);

        if (tile == null) {
            return null;
        }

        return tile.findEffect(effect);
    }

    public final boolean hasFlag9(int x, int y) {
        return this.getTile(x, y).isFlag9() || this.hasOverlay(x, y) && this.getOverlay(x, y).isFlag9();
    }

    /**
     * Applies the effects of a cell's floor and overlay for an action.
     * If the creature is null the effect is applied at the given
     * coordinates
     * 
     * @param creature
     *            Creature to act on
     * @param effect
     *            Effect to use
     * @param x
     *            x position
     * @param y
     *            y position
     * @return true if the floor or the overlay was replaced, false otherwise
     */
    public final boolean applyTileEffect(Creature creature, ActionType effect, int x, int y) {
        boolean flag = false;
        CellEffect floorEffect = this.findFloorEffect(effect, x, y);

        if (floorEffect != null) {
            // If the effect names no known replacement, the floor reverts to the theme floor.
            CellData replaceCell = CellDataHandler.findCell(floorEffect.args);

            if (replaceCell == null) {
                replaceCell = this.getFloorType();
            }

            this.setFloor(x, y, replaceCell);
            flag = true;
        }

        CellEffect overlayEffect = this.findOverlayEffect(effect, x, y);

        if (overlayEffect != null) {
            CellData replaceOverlay = CellDataHandler.findCell(overlayEffect.args);

            // For the overlay, a missing replacement removes the overlay instead.
            if (replaceOverlay == null) {
                this.setOverlayId(x, y, (byte) 0xFF);
            } else {
                this.setOverlay(x, y, replaceOverlay);
            }

            flag = true;
        }

        // Effects are reported against the tiles now in the cell, so the message names the
        // replacement, not the tile that reacted.
        this.notifyTileEffect(this.getTile(x, y), floorEffect, x, y, creature);
        this.notifyTileEffect(this.hasOverlay(x, y) ? this.getOverlay(x, y) : this.getTile(x, y), overlayEffect, x, y, creature);

        return flag;
    }

    private void notifyTileEffect(CellData tile, CellEffect effect, int x, int y, Creature creature) {
        if ((effect == null) || !effect.hasRealEffect()) {
            return;
        }

        // An idle creature does not get move effects applied to itself; those fall through to the
        // cell, as they do with no creature at all.
        if ((creature != null) && (!creature.isFlying() || (effect.effectType != ActionType.MOVE))) {
            creature.addMessage(Localiser.format(effect.text, tile.getDescription().toLowerCase()));
            // Strength is 5 plus a random value below the dungeon level index, so on level 3 it
            // ranges from 5 to 7.
            effect.apply(this, creature, (5 + Rng.nextIndex(this.getLevel())), true);
        } else {
            effect.applyAt(this, x, y, (5 + Rng.nextIndex(this.getLevel())), true);
        }
    }

    // ---------------------------------------------------------------
    // Spot discovery helpers
    // ---------------------------------------------------------------

    /**
     * Traverses the given area and tries to find one that is free
     * 
     * @param x1
     *            left x
     * @param y1
     *            top y
     * @param x2
     *            right x
     * @param y2
     *            bottom y
     * @return Position object containing coordinates of one of the spots
     */
    public final Position randomSpotIn(int x1, int y1, int x2, int y2) {
        int x;
        int y;

        // This retries until it hits a free, empty, non-opaque cell and never ends if the
        // rectangle holds none.
        do {
            x = Rng.nextIntRange(x1, x2);
            y = Rng.nextIntRange(y1, y2);
        } while (!this.isFree(x, y) || !this.isEmptyFloor(x, y) || this.isOpaque(x, y));

        return new Position(x, y);
    }

    private final boolean canPlaceAt(int x, int y, boolean floorOnly, boolean avoidCreature) {
        boolean wall = this.isWallBlocked(x, y);
        boolean free = this.isFree(x, y);
        boolean item = this.hasItem(x, y);
        boolean creature = this.hasCreature(x, y);
        boolean opaque = this.isOpaque(x, y);
        
        // A cell with a creature qualifies only when creatures are not being avoided; walls and
        // opaque cells never qualify.
        return !wall && (free || (creature && !avoidCreature)) && (!floorOnly || (floorOnly && !item)) && (!avoidCreature || (avoidCreature && !creature)) && !opaque;
    }

    /**
     * Finds a random spot within the area, preferring a floor spot without an item
     * 
     * @param ax1
     *            left x
     * @param ay1
     *            top y
     * @param ax2
     *            right x
     * @param ay2
     *            bottom y
     * @param floorOnly
     *            If true, only the floor tile is checked, otherwise the whole cell must be free
     */
    public final Position findSpotsInArea(int ax1, int ay1, int ax2, int ay2, boolean floorOnly) {
        int x1 = this.clampX(Math.min(ax1, ax2));
        int x2 = this.clampX(Math.max(ax1, ax2));
        int y1 = this.clampY(Math.min(ay1, ay2));
        int y2 = this.clampY(Math.max(ay1, ay2));
        // The floor search gets the unclamped, unordered corners; findSpotsFiltered clamps and
        // orders them itself.
        Position spot = this.findFloorSpots(ax1, ay1, ax2, ay2);

        if (spot != null) {
            return spot;
        }

        int counted = 0;

        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                boolean allowed = floorOnly ? this.isFloorOnly(x, y) : this.isFree(x, y);

                if (allowed) {
                    counted++;

                    // The chosen spot is replaced when nextIndex returns 0 or 1, so the first two
                    // candidates always win and later ones are favoured over a uniform pick.
                    if (Rng.nextIndex(counted) <= 1) {
                        if (spot == null) {
                            spot = new Position();
                        }

                        spot.setPosition(x, y);
                    }
                }
            }
        }

        return spot;
    }

    private final Position findSpotsFiltered(int ax1, int ay1, int ax2, int ay2, boolean floorOnly, boolean avoidCreature) {
        int x1 = this.clampX(Math.min(ax1, ax2));
        int x2 = this.clampX(Math.max(ax1, ax2));
        int y1 = this.clampY(Math.min(ay1, ay2));
        int y2 = this.clampY(Math.max(ay1, ay2));
        int validSpots = 0;
        Position spot = null;

        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                if (this.canPlaceAt(x, y, floorOnly, avoidCreature)) {
                    validSpots++;

                    // Randomly replace the chosen spot as more candidates are found
                    if (Rng.nextIndex(validSpots) <= 1) {
                        if (spot == null) {
                            spot = new Position();
                        }

                        spot.setPosition(x, y);
                    }
                }
            }
        }

        return spot;
    }

    /**
     * Searches for a random floor spot in the given area
     * 
     * @return Position if such a spot is found, null otherwise
     */
    public final Position findFloorSpots(int x1, int y1, int x2, int y2) {
        return this.findSpotsFiltered(x1, y1, x2, y2, true, false);
    }

    /**
     * Searches for a random empty spot in the given area
     * 
     * @param x1
     *            first x
     * @param y1
     *            first y
     * @param x2
     *            last x
     * @param y2
     *            last y
     * @return Position  if a spot is found, null otherwise
     */
    public final Position findOpenSpots(int x1, int y1, int x2, int y2) {
        return this.findSpotsFiltered(x1, y1, x2, y2, false, true);
    }

    /**
     * Searches for a random item that matches the EntityData in the area.
     * If no item is found, will look for a floor spot in the given
     * area instead
     * 
     * @param ax1
     *            first x
     * @param ay1
     *            first y
     * @param ax2
     *            last x
     * @param ay2
     *            last y
     * @param template
     *            template to match
     * @return Position if found, null if not found
     */
    public final Position findCreaturesInArea(int ax1, int ay1, int ax2, int ay2, EntityData template) {
        int x1 = this.clampX(Math.min(ax1, ax2));
        int x2 = this.clampX(Math.max(ax1, ax2));
        int y1 = this.clampY(Math.min(ay1, ay2));
        int y2 = this.clampY(Math.max(ay1, ay2));
        int items = 0;
        Position spot = null;

        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                Entity t = this.getItem(x, y);

                if ((t != null) && t.matchesTemplate(template)) {
                    items++;

                    if (Rng.nextIndex(items) <= 1) {
                        if (spot == null) {
                            spot = new Position();
                        }

                        spot.setPosition(x, y);
                    }
                }
            }
        }

        // With no matching item in the area, any floor spot without an item is returned instead.
        if (spot == null) {
            spot = this.findFloorSpots(ax1, ay1, ax2, ay2);
        }

        return spot;
    }

    /**
     * Fill a square area with the given tile
     */
    public final void fillTiles(int x1, int y1, int x2, int y2, byte index) {
        int minx = this.clampX(Math.min(x1, x2));
        int maxx = this.clampX(Math.max(x1, x2));
        int miny = this.clampY(Math.min(y1, y2));
        int maxy = this.clampY(Math.max(y1, y2));

        for (int x = minx; x <= maxx; x++) {
            for (int y = miny; y <= maxy; y++) {
                // Filled cells lose their overlay and cell data, and unlike setTileIds no listener
                // is notified.
                this.cellData[x][y] = (short) 0xFFFF;
                this.floorIds[x][y] = index;
                this.overlayIds[x][y] = (byte) 0xFF;
            }
        }
    }

    public final void fillAreaWith(int x1, int y1, int x2, int y2, CellData tile) {
        this.fillTiles(x1, y1, x2, y2, tile.index);
    }

    // ---------------------------------------------------------------
    // Pathfinding (simple blocked-ray check)
    // ---------------------------------------------------------------

    /**
     * @return Whether an unobstructed line exists between two things inside the level.
     */
    public final boolean canReach(Entity t1, Entity t2) {
        // Both things must be on this map, or there is no path.
        if (!(this.entities.contains(t1) && this.entities.contains(t2))) {
            return false;
        }

        return this.hasPath(t1.getX(), t1.getY(), t2.getX(), t2.getY());
    }

    /**
     * @return Whether an unobstructed line exists from a thing to a point inside the level.
     */
    public final boolean canReachAt(Entity thing, int x, int y) {
        if (!this.entities.contains(thing)) {
            return false;
        }

        return this.hasPath(thing.getX(), thing.getY(), x, y);
    }

    /**
     * Verifies whether a straight path between two cells avoids walls and creatures.
     * 
     * @param x1
     *            Starting cell horizontal coordinate.
     * @param y1
     *            Starting cell vertical coordinate.
     * @param x2
     *            Ending cell horizontal coordinate.
     * @param y2
     *            Ending cell vertical coordinate.
     * @return {@code true} when the line is unobstructed; otherwise {@code false}.
     */
    public final boolean hasPath(int x1, int y1, int x2, int y2) {
        if (!this.isInside(x1, y1) || !this.isInside(x2, y2)) {
            return false;
        }

        // Same or adjacent cells are reachable without tracing the line.
        if ((x1 == x2) && (y1 == y2)) {
            return true;
        } else if (Position.isAdjacent(x1, y1, x2, y2)) {
            return true;
        }

        Creature target = this.getCreature(x2, y2);

        this.pathFinder.start(x1, y1, x2, y2);

        while (!this.pathFinder.isDone()) {
            this.pathFinder.step();

            int x = this.pathFinder.getX();
            int y = this.pathFinder.getY();
            Entity t = this.getCreature(x, y);

            // A wall on the end cell itself does not block; only walls strictly between the ends
            // do.
            if (this.isWallBlocked(x, y) && !this.pathFinder.isDone()) {
                return false;
            } else if ((t != null) && (t != target) && !t.isCharmedAlly()) {
                return false;
            }
        }

        return true;
    }

    // ---------------------------------------------------------------
    // Time and scheduling
    // ---------------------------------------------------------------

    /**
     * Inserts an actor inside the creature queue.
     * 
     * @param creature
     *            Creature requesting execution.
     * @param newtime
     *            Next scheduled action time.
     */
    public final synchronized void scheduleCreature(Creature creature, long newtime) {
        this.actionQueue.insert(creature, newtime);
    }

    /**
     * Advances the simulation of the actors of the level.
     * Each actor gets executed if their action time is lower than the end time.
     * A new schedule time is given to the actor afterward
     * 
     * @param game
     *            Game instance to use
     * @param endTime
     *            end time of the tick
     */
    public final synchronized void elapseTime(GameHandler game, long endTime) {
        if (this.actionQueue.isEmpty()) {
            return;
        }

        log.debug("elapseTime()");

        long next = this.actionQueue.peekPriority();

        // Actors run in time order until the next time reaches endTime; an actor at exactly
        // endTime waits for the next tick.
        while ((next < endTime) && !this.actionQueue.isEmpty()) {
            Creature creature = (Creature) this.actionQueue.poll();
            int wait = creature.act(game);

            // An actor whose delay is not positive is polled without acting.
            if (wait > 0) {
                creature.applyEffects(ActionType.ONACTION, this, 0, false);
                creature.takeDamageTick();
            }

            // Only a creature reporting isDead() false is put back in the queue, at its old time
            // plus its delay.
            if (!creature.isDead()) {
                this.scheduleCreature(creature, next + wait);
            }

            next = this.actionQueue.peekPriority();
        }
    }

    public final synchronized void delayCreature(Creature creature, int delay) {
        if (!this.actionQueue.contains(creature)) {
            return;
        }

        // The priority is read before removal, so the delay is added to the existing scheduled
        // time.
        long next = this.actionQueue.priorityOf(creature);

        this.actionQueue.remove(creature);
        this.actionQueue.insert(creature, next + delay);
    }

    // ---------------------------------------------------------------
    // Movement utilities
    // ---------------------------------------------------------------

    public final void placeCreatureSwap(Creature currentEnt, Creature targetEnt) {
        int cx = currentEnt.getX();
        int cy = currentEnt.getY();

        currentEnt.setPosition(targetEnt.getX(), targetEnt.getY());
        targetEnt.setPosition(cx, cy);

        // Only the grid is updated; each creature keeps its own entity and queue entry.
        this.creatures[currentEnt.getX()][currentEnt.getY()] = currentEnt;
        this.creatures[targetEnt.getX()][targetEnt.getY()] = targetEnt;
    }

    /**
     * Move an item to a certain position within the map
     */
    public final boolean moveItem(Item item, int x, int y) {
        // The target must be free of creatures and items, and its tiles must take an item.
        boolean free = this.isFree(x, y) && !this.hasItem(x, y);

        if (!free) {
            return false;
        }

        this.items[item.getX()][item.getY()] = null;

        item.setPosition(x, y);
        this.items[x][y] = item;

        return true;
    }

    /**
     * Move a creature to a certain position within the map and apply the
     * effects of the entered cell
     */
    public final boolean moveCreature(Creature creature, int x, int y) {
        if (!this.isFree(x, y)) {
            return false;
        }

        // The old slot is cleared before the move, then the entered cell's move effects apply with
        // the creature already in place.
        this.creatures[creature.getX()][creature.getY()] = null;
        creature.setPosition(x, y);
        this.creatures[x][y] = creature;
        this.applyTileEffect(creature, ActionType.MOVE, x, y);

        return true;
    }

    /**
     * @return Whether the provided thing is registered within the level.
     */
    public final synchronized boolean containsEntity(Entity t) {
        return this.entities.contains(t);
    }
}
