/*
 * Parses map-piece archive files and caches one handler per file name, so a file shared by several
 * levels is read only once. loadAll walks every level's piece names and builds a handler for each
 * new name. The constructor reads a width and height byte, then readPieces turns each record into
 * one MapPiece or, for pieces that pass the open check, several oriented copies. addPiece puts
 * each piece in one of two lists, which getPieces and getOtherPieces expose. get finds a handler
 * only after loadAll has stored it.
 */
package effects;

import dungeon.Dungeon;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.Level;
import platform.DataSource;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapPieceHandler {

	private static Logger log = Log.getLogger("MapPieceHandler");

	/**
	 * Width and height come from the first two bytes of the archive and are passed to every
	 * MapPiece built from it.
	 */
	private int width;
	private int height;

	/**
	 * pieces holds those for which isTransposed is true, and otherPieces holds the rest;
	 * TiledMapFactory.load copies them into its full and partial lists.
	 */
	private Vector pieces = new Vector();
	private Vector otherPieces = new Vector();
	
	/**
	 * Static and keyed by piece-file name, so all levels share one handler per file; only loadAll
	 * adds entries.
	 */
	private static Hashtable cache = new Hashtable();
	
	/**
	 * Returns null for a name that loadAll has not stored.
	 */
	public static MapPieceHandler get(String content) {
		return (MapPieceHandler) cache.get(content);
	}
	
    /**
     * An IOException from openFile or from parsing ends the whole load, but handlers stored before
     * it stay in the cache.
     */
    public static final void loadAll(DataSource dataSource) throws IOException {

        Enumeration enumeration = Dungeon.getLevels();
        while (enumeration.hasMoreElements()) {
            Level level = (Level) enumeration.nextElement();
            String[] names = level.getMapPieceNames();
            for (int i = 0; i < names.length; i++) {
                
                log.debug("initialize() " + level);
                
                String content = names[i];
                log.debug("initialize() " + level + " uses " + content);
                
                // The containsKey check stops a second open and parse when two levels name the
                // same file.
                if (!cache.containsKey(content)) {
                    MapPieceHandler factory = new MapPieceHandler(dataSource.openFile(content));
                    cache.put(content, factory);
                }
                
            }
        }
        
    }
	
    /**
     * The stream is closed in the finally block whether parsing succeeds or not, and errors while
     * closing are ignored. An EOFException is swallowed, so a file that ends early still gives a
     * handler with whatever it read; other IOExceptions are logged and rethrown.
     */
    public MapPieceHandler(DataInputStream dataStream) throws IOException {
		try {
			width = dataStream.readByte();
			height = dataStream.readByte();
			readPieces(dataStream);
		} catch (EOFException e) {
		} catch (IOException e) {
			log.warn("Unable to initialize factory " + e.getMessage());
			throw e;
		} finally {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Enumeration getPieces() {
		return pieces.elements();
	}

	public Enumeration getOtherPieces() {
		return otherPieces.elements();
	}
	
    private final void readPieces(DataInputStream dataStream) throws IOException {
        // Record layout: short weight, byte others, byte entity count, that many UTF entity names,
        // byte piece width, byte piece height, then width times height tile bytes. An EOFException
        // anywhere ends the loop quietly, and the record being read is dropped.
        try {
            while (true) {
                short weight = dataStream.readShort();
                byte others = dataStream.readByte();
                byte itemCount = dataStream.readByte();
                EntityData[] entities = new EntityData[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    entities[i] = EntityDataHandler.findEntity(dataStream.readUTF());
                }
                byte pieceWidth = dataStream.readByte();
                byte pieceHeight = dataStream.readByte();
                byte[] pieceTiles = new byte[pieceWidth * pieceHeight];
                // Only -1 stops the loop; a short read is filled up from the stream.
                int bytesRead = dataStream.read(pieceTiles);
                if (bytesRead == -1) {
                    break;
                }
                // Example: a 3 by 2 piece needs 6 tile bytes; if read returned 4, readFully reads
                // the last 2 into offsets 4 and 5.
                dataStream.readFully(pieceTiles, bytesRead, pieceTiles.length - bytesRead);
                // The seventh argument is 0 for the record as read and 1 to 3 for the extra copies
                // built below.
                MapPiece piece = new MapPiece(pieceTiles, weight, others, pieceWidth, pieceHeight, 0, width, height, entities);
                addPiece(piece);
                // Pieces with no edges, fully bordered pieces and pieces that fail isOpen are
                // added once, with no extra copies.
                if (piece.hasNoEdges() || piece.isFullyBordered() || !piece.isOpen()) {
                    continue;
                }
                // Open pieces are also registered in their other orientations
                if (piece.isTopLeftCorner() || piece.isBottomRightCorner()) {
                    // Corner pieces get one extra copy and the others get three, so one record
                    // yields 1, 2 or 4 pieces.
                    addPiece(new MapPiece(pieceTiles, weight, others, pieceWidth, pieceHeight, 1, width, height, entities));
                } else {
                    addPiece(new MapPiece(pieceTiles, weight, others, pieceWidth, pieceHeight, 1, width, height, entities));
                    addPiece(new MapPiece(pieceTiles, weight, others, pieceWidth, pieceHeight, 2, width, height, entities));
                    addPiece(new MapPiece(pieceTiles, weight, others, pieceWidth, pieceHeight, 3, width, height, entities));
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
            log.warn("Unable to initialize factory " + e.getMessage());
            throw e;
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes each piece by isTransposed: true goes to pieces, false goes to otherPieces.
     */
    private final void addPiece(MapPiece piece) {
        if (piece.isTransposed()) {
            pieces.addElement(piece);
        } else {
            otherPieces.addElement(piece);
        }
    }
	
}
