/*
 * Keeps the loaded cell types in static arrays and finds cells by id, by map symbol and by table
 * position. load must run before any lookup: it fills cells from the stream and then reads a
 * symbol table that pairs byte codes with cell ids. writeCells and readCells save and restore a
 * tileset as a list of ids. remap converts tile indices stored against such a tileset into indices
 * of the current table.
 */
package dungeon;

import game.GameMap;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CellDataHandler {

	private static Logger log = Log.getLogger("CellDataHandler");

	/**
	 * Parallel to cellsByChar: the code at position i selects the cell at position i.
	 */
	private static byte[] charCodes;
	private static CellData[] cellsByChar;
	public static CellData[] cells;

	/**
	 * Ids with no loaded cell leave null entries.
	 */
	public static final CellData[] readCells(final DataInputStream file) throws IOException {
		CellData[] result = new CellData[file.readInt()];
		for (int i = 0; i < result.length; i++) {
			result[i] = findCell(file.readUTF());
		}
		return result;
	}

	public static final void writeCells(final DataOutputStream file) throws IOException {
		file.writeInt(cells.length);
		for (int i = 0; i < cells.length; i++) {
			file.writeUTF(cells[i].cellId);
		}
	}

	public static final void load(final DataInputStream file) throws IOException {
		byte index;
		int count = file.readInt();
		cells = new CellData[count];
		for (index = 0; index < count; index++) {
			cells[index] = new CellData(file, index);
		}
		// The symbol table is read after every cell is built, so findCell can resolve its ids.
		int symbolCount = file.readInt();
		charCodes = new byte[symbolCount];
		cellsByChar = new CellData[symbolCount];
		for (int i = 0; i < symbolCount; i++) {
			byte symbol = file.readByte();
			String cellId = file.readUTF();
			log.debug("initialize() " + symbol + " = " + cellId);
			charCodes[i] = symbol;
			cellsByChar[i] = CellDataHandler.findCell(cellId);
		}
	}

	/**
	 * Only the search name is uppercased. A stored id that is not all uppercase never matches.
	 */
	public static CellData findCell(final String name) {
		String id = name.toUpperCase();
		for (byte i = 0; i < cells.length; i++) {
			if (cells[i].cellId.equals(id)) {
				return cells[i];
			}
		}
		return null;
	}

	/**
	 * Each byte code widens with its sign before it is compared with the char, so only codes 0 to
	 * 127 can match. It returns the first match or null.
	 */
	public static final CellData cellForChar(final char character) {
		CellData found = null;
		for (int i = 0; i < charCodes.length; i++) {
			if (charCodes[i] == character) {
				found = cellsByChar[i];
				break;
			}
		}
		return found;
	}

	/**
	 * For example, floor id 3 names tilesetFromBlueprint[3]. If that cell sits at position 7 in
	 * cells, 7 is written back.
	 */
	public static void remap(final GameMap map, final CellData[] tilesetFromBlueprint) {
		for (int x = 0; x < 35; x++) {
			for (int y = 0; y < 35; y++) {
				byte floor = map.getFloorId(x, y);
				// Negative ids are kept as they are.
				if (floor >= 0) {
					floor = indexOf(tilesetFromBlueprint[floor]);
				}
				byte overlay = map.getOverlayId(x, y);
				if (overlay >= 0) {
					overlay = indexOf(tilesetFromBlueprint[overlay]);
				}
				map.setTileIds(x, y, floor, overlay);
			}
		}
	}

	/**
	 * Compares by identity. A cell that is not found, or null, gives 0.
	 */
	private static byte indexOf(final CellData data) {
		for (byte i = 0; i < cells.length; i++) {
			if (cells[i] == data) {
				return i;
			}
		}
		return 0;
	}
}
