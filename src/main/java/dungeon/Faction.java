package dungeon;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level theme: the tag entities are matched against, its floor and wall cells and its music.
 */
public class Faction {

	/** Accepts every entity; used where no theme is given. */
	public static final Faction NONE = new Faction();
	/**
	 * The same object as NONE, so identity checks against either one match.
	 */
	public static final Faction DEFAULT = NONE;

	public final String tag;
	public final String music;
	public final CellData floor;
	public final CellData wall;

	/**
	 * NONE has no music, floor or wall; anything that reads them gets null.
	 */
	private Faction() {
		tag = "";
		music = null;
		floor = null;
		wall = null;
	}

	/**
	 * Record: UTF tag, UTF music name, UTF floor cell id, UTF wall cell id.
	 */
	public Faction(final DataInputStream file) throws IOException {
		tag = file.readUTF();
		music = file.readUTF();
		// Cell ids are resolved while reading, so cells must already be loaded.
		floor = CellDataHandler.findCell(file.readUTF());
		wall = CellDataHandler.findCell(file.readUTF());
	}

	public String toString() {
		return tag;
	}
}
