package dungeon;

import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * themes.bin: int count, then count Faction records. Cells are loaded first, so themes name
 * their cells by id.
 */
public class ThemeDataHandler {

	private static Logger log = Log.getLogger("ThemeDataHandler");

	private static Faction[] themes = new Faction[0];

	public static final void load(final DataInputStream file) throws IOException {
		// Replaces any earlier themes. Levels must be read after this, because Level looks themes
		// up while reading.
		themes = new Faction[file.readInt()];
		for (int i = 0; i < themes.length; i++) {
			themes[i] = new Faction(file);
			log.debug("load() " + themes[i]);
		}
	}

	/**
	 * The theme with the given tag, or Faction.NONE when no theme has it.
	 */
	public static final Faction byName(final String tag) {
		// The first theme with the tag wins; later duplicates are never returned.
		for (int i = 0; i < themes.length; i++) {
			if (themes[i].tag.equals(tag)) {
				return themes[i];
			}
		}
		return Faction.NONE;
	}
}
