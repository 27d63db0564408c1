/*
 * Holds one cell type's definition as read from a binary stream: ids, glyph, colours, tile
 * numbers, animation frames, move cost, a flag bit set and a list of CellEffects. The constructor
 * reads fields in a fixed order, so the stream must sit at a record's start and its layout must
 * match that order. Each flag accessor reads one bit of flags. Effect lookups scan the effects
 * array, and linksToWalkableCell resolves effect arguments through the table that CellDataHandler
 * has loaded.
 */
package dungeon;

import core.BitArray;
import core.Localiser;
import game.ActionType;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;

public class CellData {

	private static Logger log = Log.getLogger("CellData");

	public final String cellId;
	public final String description;
	public final String spriteName;
	public final char glyph;
	public final byte colorSeen;
	public final byte colorKnown;
	public final short tileSeen;
	public final short tileKnown;
	public final short tileFound;
	public final short[] tileAnimation;
	public final byte moveCost;
	public final CellEffect[] effects;
	public final BitArray flags;
	public final byte index;

	/**
	 * index is supplied by the caller. CellDataHandler.load passes the cell's position in its
	 * cells array.
	 */
	public CellData(final DataInputStream file, final byte index) throws IOException {
		this.index = index;
		cellId = file.readUTF();
		description = file.readUTF();
		spriteName = file.readUTF();
		glyph = file.readChar();
		colorSeen = file.readByte();
		colorKnown = file.readByte();
		tileSeen = file.readShort();
		tileKnown = file.readShort();
		tileFound = file.readShort();
		// The count is a signed byte read just before the frames, so a record can hold 0 to 127
		// frames. A negative count makes the array allocation throw.
		byte animationCount = file.readByte();
		tileAnimation = new short[animationCount];
		for (int i = 0; i < animationCount; i++) {
			tileAnimation[i] = file.readShort();
		}
		moveCost = file.readByte();
		// BitArray reads itself from the same stream, so the flag data must sit between moveCost
		// and the effect count.
		flags = new BitArray(file);
		effects = new CellEffect[file.readByte()];
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new CellEffect(file);
		}
	}

	public boolean isFlag15() {
		return flags.get(15);
	}

	/** A disabled cell's effects do not fire (flag 12). */
	public boolean isDisabled() {
		return flags.get(12);
	}

	/** A hidden cell's effects do not fire until it is found (flag 14). */
	public boolean isHidden() {
		return flags.get(14);
	}

	public boolean isWalkable() {
		return flags.get(0);
	}

	public boolean isPushable() {
		return flags.get(6);
	}

	public boolean isChasm() {
		return flags.get(8);
	}

	public boolean isFlag16() {
		return flags.get(16);
	}

	public boolean isFlag13() {
		return flags.get(13);
	}

	public boolean isStairsDown() {
		return flags.get(4);
	}

	public boolean isStairsUp() {
		return flags.get(3);
	}

	public boolean isFlag9() {
		return flags.get(9);
	}

	public boolean isWall() {
		return flags.get(1);
	}

	public boolean isOpaque() {
		return flags.get(2);
	}

	public boolean isFlag5() {
		return flags.get(5);
	}

	public boolean isFlag11() {
		return flags.get(11);
	}

	public boolean isFlag17() {
		return flags.get(17);
	}

	public boolean isLightSource() {
		return flags.get(7);
	}

	/**
	 * Returns the first effect whose type is the same object as action, or null when none matches.
	 */
	public CellEffect findEffect(final ActionType action) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].effectType == action) {
				return effects[i];
			}
		}
		return null;
	}

	/**
	 * Treats each effect's args as a cell id. It is true if any of them names a loaded, walkable
	 * cell, and it needs CellDataHandler to be loaded first.
	 */
	public boolean linksToWalkableCell() {
		for (int i = 0; i < effects.length; i++) {
			final CellData cell = CellDataHandler.findCell(effects[i].args);
			if (cell != null && cell.isWalkable()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasEffect(final ActionType action) {
		return findEffect(action) != null;
	}

	public boolean hasEffects() {
		return effects.length > 0;
	}

	public int getEffectCount() {
		return effects.length;
	}

	/**
	 * Localised on every call, so a language change shows at once.
	 */
	public String getDescription() {
		return Localiser.get(description);
	}

	public final byte getMoveCost() {
		return moveCost;
	}

	public String toString() {
		return "CellData [id=" + cellId + ", desc=" + description + ", ascii=" + glyph + ", colorSeen=" + colorSeen + ", colorKnown=" + colorKnown + ", tileSeen=" + tileSeen + ", tileKnown=" + tileKnown + ", tileFound=" + tileFound + ", tileAnimation=" + tileAnimation + ", cost = " + moveCost + "]";
	}

	public boolean isLayered() {
		return flags.get(18);
	}
}
