package dungeon;

import core.Localiser;
import game.GameHandler;
import game.Player;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The static description of one dungeon level, read from world.bin.
 *
 * Record: UTF id, UTF name key, byte depth, UTF theme tag, UTF parent id ("" for the start
 * level), UTF ids of the up, down, default, alt and base cells ("" for none), int hills, trees,
 * ruins and lakes, boolean finished, boolean flag all, byte n and n UTF map-piece archive names.
 * The stair to child i leads to the i-th level that names this one as its parent.
 */
public class Level {

	private final String id;
	private final String nameKey;
	private final int depth;
	private final Faction theme;
	/**
	 * Visible in the package so Dungeon can link parents once every level is read.
	 */
	final String parentId;
	private final CellData upTile;
	private final CellData downTile;
	private final CellData defaultTile;
	private final CellData altTile;
	private final CellData baseTile;
	private final int hills;
	private final int trees;
	private final int ruins;
	private final int lakes;
	private final boolean finished;
	private final boolean flagAll;
	private final String[] mapPieceNames;
	private String name;
	Level parent;
	Level[] children = new Level[0];

	public Level(final DataInputStream file) throws IOException {
		id = file.readUTF();
		nameKey = file.readUTF();
		// A signed byte, so depths run from -128 to 127.
		depth = file.readByte();
		// An unknown tag gives Faction.NONE. Themes must be loaded before levels.
		theme = ThemeDataHandler.byName(file.readUTF());
		parentId = file.readUTF();
		upTile = readCell(file);
		downTile = readCell(file);
		defaultTile = readCell(file);
		altTile = readCell(file);
		baseTile = readCell(file);
		hills = file.readInt();
		trees = file.readInt();
		ruins = file.readInt();
		lakes = file.readInt();
		finished = file.readBoolean();
		flagAll = file.readBoolean();
		// The count is a signed byte: it must be 0 to 127, and a negative count throws.
		mapPieceNames = new String[file.readByte()];
		for (int i = 0; i < mapPieceNames.length; i++) {
			mapPieceNames[i] = file.readUTF();
		}
		// Localised here, and again on every getName.
		name = Localiser.get(nameKey);
	}

	private static CellData readCell(final DataInputStream file) throws IOException {
		final String cellId = file.readUTF();
		// An empty id means no cell and returns null without a lookup.
		return cellId.length() == 0 ? null : CellDataHandler.findCell(cellId);
	}

	final void addChild(final Level child) {
		// Each child is appended, so stair indices follow the file order of the children.
		final Level[] more = new Level[children.length + 1];
		System.arraycopy(children, 0, more, 0, children.length);
		more[children.length] = child;
		children = more;
		// Also sets the back link. A level added under two parents keeps the last one.
		child.parent = this;
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return id;
	}

	public String getName() {
		// Fetched again on every call, so the name follows the current Localiser texts.
		name = Localiser.get(nameKey);
		return name;
	}

	public int getDepth() {
		return depth;
	}

	public Faction getTheme() {
		return theme;
	}

	public Level getParent() {
		return parent;
	}

	public Level getLevelAbove() {
		return parent;
	}

	/** The exit and the up stair both lead back to the parent. */
	public Level getExitLevel() {
		return parent;
	}

	public Level getDestinationMap() {
		return parent;
	}

	public Level[] getChildren() {
		// Returns the array itself. addChild replaces it rather than changing it, so a returned
		// array never grows.
		return children;
	}

	public Level getChild(final int i) {
		return children[i];
	}

	public Level getLinkedLevel(final int i) {
		// An index past the end gives null; a negative index still throws.
		return i < children.length ? children[i] : null;
	}

	public Level getLevelBelow(final int i) {
		return getLinkedLevel(i);
	}

	public boolean hasChild(final String childId) {
		// An unknown id gives null, which no child equals, so the answer is false.
		return stairIndexTo(Dungeon.findLevel(childId)) >= 0;
	}

	public int stairIndexTo(final Level child) {
		for (int i = 0; i < children.length; i++) {
			if (children[i] == child) {
				return i;
			}
		}
		return -1;
	}

	public boolean hasBranch() {
		return children.length > 0;
	}

	/**
	 * The dungeon indices of the levels this one links to.
	 */
	public int[] getBranchLinks() {
		final int[] links = new int[children.length];
		for (int i = 0; i < links.length; i++) {
			// Converts Dungeon's 1-based indexOf to the 0-based index getLevel takes; a child
			// missing from the dungeon gives -1.
			links[i] = Dungeon.indexOf(children[i]) - 1;
		}
		return links;
	}

	public CellData getUpTile() {
		return upTile;
	}

	public CellData getDownTile() {
		return downTile;
	}

	public CellData getDefaultTile() {
		return defaultTile;
	}

	public CellData getAltTile() {
		return altTile;
	}

	public CellData getBaseTile() {
		return baseTile;
	}

	public int getHills() {
		return hills;
	}

	public int getTrees() {
		return trees;
	}

	public int getRuins() {
		return ruins;
	}

	public int getLakes() {
		return lakes;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean needsFlagAll() {
		return flagAll;
	}

	public String[] getMapPieceNames() {
		return mapPieceNames;
	}

	/** True once the player has been on this level. */
	public boolean isVisited() {
		// False while there is no player.
		final Player player = GameHandler.getInstance().getPlayer();
		return player != null && player.hasVisited(this);
	}

	public String toString() {
		return id;
	}
}
