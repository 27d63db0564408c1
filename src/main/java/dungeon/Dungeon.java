package dungeon;

import core.ArrayEnumerator;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The level tree, read from world.bin: int count, then count Level records. Parents are named by
 * id and linked once every level is read; the level without a parent is where a game starts.
 */
public class Dungeon {

	private static Logger log = Log.getLogger("Dungeon");

	private static Level[] levels = new Level[0];

	public static final void load(final DataInputStream file) throws IOException {
		// Every level is read before any linking, because a parent may come later in the file than
		// its child.
		levels = new Level[file.readInt()];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = new Level(file);
		}
		for (int i = 0; i < levels.length; i++) {
			// An id that matches no level leaves the level without a parent; getSurface returns
			// the first such level.
			final Level parent = findLevel(levels[i].parentId);
			if (parent != null) {
				parent.addChild(levels[i]);
			}
		}
		log.debug("load() " + levels.length + " levels");
	}

	public static final Level createStartLevel() {
		return getSurface();
	}

	public static final Level getSurface() {
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].getParent() == null) {
				return levels[i];
			}
		}
		return null;
	}

	/** The deepest level. */
	public static final Level getBottom() {
		// levels[0] throws when nothing is loaded. On equal depths the earlier level stays.
		Level bottom = levels[0];
		for (int i = 1; i < levels.length; i++) {
			if (levels[i].getDepth() > bottom.getDepth()) {
				bottom = levels[i];
			}
		}
		return bottom;
	}

	public static final int getDepth() {
		return getBottom().getDepth();
	}

	public static final Level findLevel(final String id) {
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].getId().equals(id)) {
				return levels[i];
			}
		}
		return null;
	}

	public static final Level getLevel(final int index) {
		// 0-based, unlike the 1-based indexOf.
		return levels[index];
	}

	/**
	 * The 1-based position of the level in world.bin, 0 if it is not there.
	 */
	public static final int indexOf(final Level level) {
		for (int i = 0; i < levels.length; i++) {
			if (levels[i] == level) {
				return i + 1;
			}
		}
		return 0;
	}

	public static final Enumeration getLevels() {
		return new ArrayEnumerator(levels);
	}
}
