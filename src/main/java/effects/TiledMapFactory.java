/*
 * Builds a level layout from the pieces of the level's archives, which MapPieceHandler.loadAll
 * must have cached already. generate picks a weighted start piece, places it near the centre of a
 * 35 by 35 SimpleMap, and placePiece grows outward from each edge flag. A fill loop then visits
 * every block-aligned free block, growing pieces next to fixed cells and walling off the rest,
 * until a pass finds no free block next to a fixed cell; stairs are placed last. The random field,
 * set by generate, drives every weighted choice.
 */
package effects;

import core.DwellerRandom;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.util.Enumeration;
import java.util.Vector;

public class TiledMapFactory {

	private static Logger log = Log.getLogger("TiledMapFactory");

	/**
	 * Overwritten by each load call, so with several archives the sizes of the last one loaded are
	 * used.
	 */
	private int tileWidth;
	private int tileHeight;
	private Vector fullPieces = new Vector();
	private Vector partialPieces = new Vector();
    /**
     * Null until generate assigns it, so the pickers must not run before generate.
     */
    private DwellerRandom random;
	
	/**
	 * Appends to the existing lists; generate clears them before loading.
	 */
	public final void load(MapPieceHandler archive) {
		tileWidth = archive.getWidth();
		tileHeight = archive.getHeight();
		Enumeration pieceEnumerator = archive.getPieces();
		while (pieceEnumerator.hasMoreElements()) {
			fullPieces.addElement(pieceEnumerator.nextElement());
		}
		pieceEnumerator = archive.getOtherPieces();
		while (pieceEnumerator.hasMoreElements()) {
			partialPieces.addElement(pieceEnumerator.nextElement());
		}
	}
	
	/**
	 * A piece qualifies only if it has every bit in matchEdges, none of the bits in mismatchEdges,
	 * and a positive weight from getTypeId.
	 */
	private final MapPiece pickPartialPiece(int matchEdges, int mismatchEdges) {
		
		MapPiece bestPiece = null;
		int total = 0;
		for (int i = partialPieces.size() - 1; i >= 0; i--) {
			MapPiece tp = (MapPiece) partialPieces.elementAt(i);
			int edges = tp.getEdgeBits();
			int recommend = tp.getTypeId();
			if ((edges & matchEdges) != matchEdges) {
				continue;
			}
            if ((edges & mismatchEdges) != 0) {
                continue;
            }
			if (recommend <= 0) {
				continue;
			}
			
			// Weighted random choice over all matching pieces
			total += recommend;
			// Reservoir sampling: each piece replaces the current choice with a chance of its
			// weight over the running total.
			if (random.randomBetween(1, total) <= recommend) {
				// Example: with weights 2 and 3, the first match is kept for certain at total 2,
				// and the second replaces it with a chance of 3 in 5.
				bestPiece = tp;
			}
		}
		
		return bestPiece;
		
	}
	
    /**
     * Every partial piece is tried at every block-aligned offset that covers the origin, and one
     * weighted choice is made across all fitting piece and position pairs. If nothing fits, the
     * map is left as it was.
     */
    private final void placeBestPiece(GameMap map, SimpleMap simple, int originX, int originY) {
        
        int total = 0;
        MapPiece bestPiece = null;
        int bestX = 0;
        int bestY = 0;
        
        for (int i = partialPieces.size() - 1; i >= 0; i--) {
            MapPiece root = (MapPiece) partialPieces.elementAt(i);
            // The piece size in blocks gives every block-aligned position where the piece could
            // cover the origin.
            int pieceWidth = root.getWidth() / tileWidth;
            int pieceHeight = root.getHeight() / tileHeight;
            // Example: a piece two blocks wide with tileWidth 5 and originX 10 is tried at x 5 and
            // at x 10.
            for (int x = originX - (pieceWidth - 1) * tileWidth; x <= originX; x += tileWidth) {
                for (int y = originY - (pieceHeight - 1) * tileHeight; y <= originY; y += tileHeight) {
                    int weight = root.getTypeId();
                    if (weight <= 0 || !simple.canPlace(root, x, y)) {
                        continue;
                    }
                    total += weight;
                    if (random.randomBetween(1, total) <= weight) {
                        bestPiece = root;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        
        if (bestPiece != null) {
            placePiece(map, simple, bestPiece, bestX, bestY);
        }
        
    }
	
	/**
	 * After applying the piece, neighbours are grown depth first beside each edge flag. Growth
	 * stops where canPlace fails, for example off the grid or on filled cells.
	 */
	private final void placePiece(GameMap map, SimpleMap simple, MapPiece piece, int placeX, int placeY) {
		
		if (piece == null) {
			return;
		}
		
		simple.applyPiece(map, piece, placeX, placeY);
		
		if (piece.hasLeftEdge()) {
			placeBestPiece(map, simple, placeX, placeY - tileHeight);
		}
		if (piece.hasRightEdge()) {
			placeBestPiece(map, simple, placeX, placeY + piece.getHeight());
		}
		if (piece.hasBottomEdge()) {
			placeBestPiece(map, simple, placeX + piece.getWidth(), placeY);
		}
		if (piece.hasTopEdge()) {
			placeBestPiece(map, simple, placeX - tileWidth, placeY);
		}
		
	}
	
	/**
	 * Weighted choice over all full pieces. If none is chosen, it falls back to a partial piece
	 * with all of mask 15, then to one with none of it.
	 */
	private final MapPiece pickFullPiece() {
		
		MapPiece best = null;
		int total = 0;
		for (int i = fullPieces.size() - 1; i >= 0; i--) {
			MapPiece np = (MapPiece) fullPieces.elementAt(i);
			int recommend = np.getTypeId();
			total += recommend;
			if (random.randomBetween(1, total) <= recommend) {
				best = np;
			}
		}
		if (best == null) {
			best = pickPartialPiece(15, 0);
		}
		if (best == null) {
			best = pickPartialPiece(0, 15);
		}
		
		return best;
		
	}
	
	/**
	 * The piece lists are rebuilt from the cached archives on each call.
	 */
	public final void generate(GameMap targetMap, DwellerRandom dwellerRng) {
	    
	    this.random = dwellerRng;
		
		partialPieces.removeAllElements();
		fullPieces.removeAllElements();
		
		String[] names = targetMap.getMapInfo().getMapPieceNames();
		for (int i = 0; i < names.length; i++) {
			String resourceName = names[i];
			MapPieceHandler archive = MapPieceHandler.get(resourceName);
			load(archive);
		}
		
		SimpleMap simpleMap = new SimpleMap(35, 35, tileWidth, tileHeight);
		
		MapPiece startPiece = pickFullPiece();
		log.debug("generate() " + startPiece);
		// Example: a width of 35 and a tileWidth of 5 give 35 / 5 / 2 * 5 = 15, a block-aligned
		// centre. The start falls back to 0 if the piece would overrun the grid.
		int startX = simpleMap.width / tileWidth / 2 * tileWidth;
		if (startX + startPiece.getWidth() > simpleMap.width) {
			startX = 0;
		}
		int startY = simpleMap.height / tileHeight / 2 * tileHeight;
		if (startY + startPiece.getHeight() > simpleMap.height) {
			startY = 0;
		}
		
		placePiece(targetMap, simpleMap, startPiece, startX, startY);
		
		// Keep filling free cells until no new piece gets placed; unreachable cells become wall
		boolean done;
		do {
			done = true;
			
			for (int x = 0; x < simpleMap.width; x += tileWidth) {
				for (int y = 0; y < simpleMap.height; y += tileHeight) {
					if (!simpleMap.isFree(x, y)) {
						continue;
					}
                    // A free block with no fixed neighbour is walled in both grids, and being
                    // filled it counts as occupied in later passes.
                    if (!simpleMap.isNearFixed(x, y)) {
                        simpleMap.fill((byte) 87, x, y, tileWidth, tileHeight);
                        targetMap.fillAreaWith(x, y, x + tileWidth - 1, y + tileHeight - 1, targetMap.getWallType());
                        continue;
                    }
                    // A cell that no piece fits is walled up, as one with no fixed neighbour.
                    placeBestPiece(targetMap, simpleMap, x, y);
                    if (simpleMap.isFree(x, y)) {
                        simpleMap.fill((byte) 87, x, y, tileWidth, tileHeight);
                        targetMap.fillAreaWith(x, y, x + tileWidth - 1, y + tileHeight - 1, targetMap.getWallType());
                    }
                    // Any block handled here starts another pass, since new pieces may have made
                    // further blocks reachable.
                    done = false;
				}
			}
			
		} while (!done);
		
		// Runs last, because it scans the tiles written by every placement above.
		simpleMap.placeExits(targetMap, this);
		
	}
	
}
