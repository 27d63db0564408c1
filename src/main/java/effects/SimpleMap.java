/*
 * Keeps a width by height character grid that mirrors layout: cells start as 32, meaning free,
 * pieces are copied in, and their edge cells are marked fixed. canPlace and edgeMatches accept a
 * new piece only if it fits in free cells and its edge bits agree with the fixed cells just
 * outside it. applyPiece then turns each character into GameMap tiles, creatures and items.
 * placeExits sets the stairs afterwards, and isNearFixed lets TiledMapFactory decide whether a
 * free block can still be grown into.
 */
package effects;

import core.BitArray;
import core.Position;
import core.Rng;
import dungeon.CellDataHandler;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.CellData;
import dungeon.Level;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.util.Vector;

class SimpleMap {

    private static Logger log = Log.getLogger("SimpleMap");

    /**
     * Repeated letters give those letters more positions to be drawn from when a placeholder cell
     * is resolved in applyPiece.
     */
    private final String patternAll = "FFFFMmm$$";
    private final String patternMoss = "Mmm$$";

    public final int width;
    public final int height;
    private final int pieceWidth;
    private final int pieceHeight;

    /**
     * Indexed [x][y]. The value 32 marks a free cell, and any other value, including the 87 wall
     * fill, makes the cell occupied.
     */
    private final byte[][] cells;
    /**
     * Set only for edge cells of applied pieces; edgeMatches requires any neighbouring piece to
     * put an edge against them.
     */
    private final boolean[][] fixedCells;

    /**
     * Tile width and height are used only by isNearFixed, to find block origins.
     */
    public SimpleMap(int width, int height, int tileWidth, int tileHeight) {
        this.width = width;
        this.height = height;
        this.pieceWidth = tileWidth;
        this.pieceHeight = tileHeight;
        cells = new byte[width][height];
        fixedCells = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                cells[x][y] = 32;
                fixedCells[x][y] = false;
            }
        }
    }

    private final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /**
     * Example: on a 35-wide grid, x 30 with width 5 ends at 34 and fits, but width 6 ends at 35
     * and does not.
     */
    private final boolean areaInBounds(int x, int y, int areaWidth, int areaHeight) {
        return x >= 0 && y >= 0 && x + areaWidth - 1 < width && y + areaHeight - 1 < height;
    }

    public final boolean isFree(int x, int y) {
        return isAreaFree(x, y, 1, 1);
    }

    /**
     * Cells outside the grid count as not fixed.
     */
    public final boolean isFixed(int x, int y) {
        if (!inBounds(x, y)) {
            return false;
        }
        return fixedCells[x][y];
    }

    private final boolean isAreaFree(int x, int y, int areaWidth, int areaHeight) {
        if (!areaInBounds(x, y, areaWidth, areaHeight)) {
            return false;
        }
        for (int cx = x; cx < x + areaWidth; cx++) {
            for (int cy = y; cy < y + areaHeight; cy++) {
                if (cells[cx][cy] != 32) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Has no bounds check, so callers must keep the area inside the grid; fixedCells are left
     * unchanged.
     */
    public final void fill(byte tileChar, int x, int y, int areaWidth, int areaHeight) {
        for (int cx = x; cx < x + areaWidth; cx++) {
            for (int cy = y; cy < y + areaHeight; cy++) {
                cells[cx][cy] = tileChar;
            }
        }
    }

    /**
     * Checks a one-cell strip outside each side. Right edges face the row at y + height, left
     * edges face y - 1, top edges face column x - 1, and bottom edges face column x + width.
     * TiledMapFactory.placePiece uses the same mapping when it grows from each edge.
     */
    public final boolean canPlace(MapPiece piece, int x, int y) {
        int pieceWidth = piece.getWidth();
        int pieceHeight = piece.getHeight();
        if (!areaInBounds(x, y, pieceWidth, pieceHeight)) {
            return false;
        }
        if (!isAreaFree(x, y, pieceWidth, pieceHeight)) {
            return false;
        }
        if (!edgeMatches(piece.getRightEdges(), x, y + pieceHeight, pieceWidth, 1)) {
            return false;
        }
        if (!edgeMatches(piece.getLeftEdges(), x, y - 1, pieceWidth, 1)) {
            return false;
        }
        if (!edgeMatches(piece.getTopEdges(), x - 1, y, 1, pieceHeight)) {
            return false;
        }
        if (!edgeMatches(piece.getBottomEdges(), x + pieceWidth, y, 1, pieceHeight)) {
            return false;
        }
        return true;
    }

    /**
     * Bit i belongs to the i-th cell of the strip. Off-grid cells must have no edge, and a fixed
     * neighbour requires an edge. An edge may face a fixed cell or a free one that is left open
     * for a later piece, but not a filled, unfixed cell such as a walled block.
     */
    private final boolean edgeMatches(BitArray edges, int startX, int startY, int areaWidth, int areaHeight) {
        int edgeIndex = 0;
        for (int x = startX; x < startX + areaWidth; x++) {
            for (int y = startY; y < startY + areaHeight; y++) {
                boolean hasEdge = edges.get(edgeIndex);
                if (!inBounds(x, y)) {
                    if (hasEdge) {
                        return false;
                    }
                } else {
                    boolean isBlank = cells[x][y] == 32;
                    boolean isFixed = fixedCells[x][y];
                    if (isFixed && !hasEdge) {
                        return false;
                    }
                    if (hasEdge && !isFixed && !isBlank) {
                        return false;
                    }
                }
                edgeIndex++;
            }
        }
        return true;
    }

    /**
     * The first pass copies tiles and marks edge cells fixed. The second pass reads the cells
     * back, so a blank in the piece becomes wall on the map.
     */
    public final void applyPiece(GameMap map, MapPiece piece, int startX, int startY) {
        int pieceWidth = piece.getWidth();
        int pieceHeight = piece.getHeight();
        for (int dx = 0; dx < pieceWidth; dx++) {
            for (int dy = 0; dy < pieceHeight; dy++) {
                byte cell = piece.tileAt(dx, dy);
                cells[startX + dx][startY + dy] = cell;
                if (piece.isEdgeCell(dx, dy)) {
                    fixedCells[startX + dx][startY + dy] = true;
                }
            }
        }
        int mapLevel = map.getLevel();
        for (int y = startY; y < startY + pieceHeight; y++) {
            for (int x = startX; x < startX + pieceWidth; x++) {
                char cellChar = (char) cells[x][y];
                CellData flagData = null;
                CellData type = null;
                EntityData entityData = null;
                // Codes 63 and 33 are replaced with a random character from patternAll or
                // patternMoss, whose letters are handled by the branches below. The drawn
                // character is not written back to cells.
                if (cellChar == 63) {
                    cellChar = Rng.randomChar(patternAll);
                } else if (cellChar == 33) {
                    cellChar = Rng.randomChar(patternMoss);
                }
                if (cellChar == 32) {
                    type = map.getWallType();
                } else if (cellChar == 60) {
                    type = map.getMapInfo().getParent().getUpTile();
                } else if (cellChar == 62) {
                    type = map.getMapInfo().getDownTile();
                } else if (cellChar == 43) {
                    // Uses the generator's default tile when one exists, otherwise the map's
                    // floor.
                    CellData tile = WorldGenerator.getDefaultTile(map);
                    if (tile == null) {
                        tile = map.getFloorType();
                    }
                    type = tile;
                } else if (cellChar == 99) {
                    type = map.getFloorType();
                    flagData = WorldGenerator.getAltTile(map);
                } else if (cellChar == 116) {
                    type = map.getFloorType();
                    flagData = WorldGenerator.getBaseTile(map);
                } else if ("UMm$".indexOf(cellChar) != -1) {
                    type = map.getFloorType();
                } else if (cellChar == 70) {
                    type = map.getFloorType();
                } else if (cellChar == 87) {
                    type = map.getWallType();
                } else {
                    // Any other character is first looked up as an entity in the piece, then as
                    // cell data. Layered cell data is laid over floor through flagData instead of
                    // replacing it.
                    entityData = piece.templateFor(cellChar);
                    CellData value = CellDataHandler.cellForChar(cellChar);
                    if (value != null && value.isLayered()) {
                        type = map.getFloorType();
                        flagData = value;
                    } else {
                        type = value;
                    }
                }
                // Characters with no matching cell data end up as floor.
                if (type == null) {
                    type = map.getFloorType();
                }
                map.setTiles(x, y, type, flagData);
                // An entity cell places a creature or an item, then skips the spawn checks below.
                if (entityData != null) {
                    boolean unique = entityData.hasFlag(16);
                    // Unique entities are placed only once per EntityFactory record; others
                    // are always placed.
                    if (!unique || unique && !EntityFactory.contains(entityData)) {
                        if (EntityDataHandler.containsMonster(entityData)) {
                            map.placeCreature(MonsterFactory.createMonster(entityData, false, true), x, y);
                        } else {
                            map.placeItem(ItemFactory.createItemFromTemplate(entityData, mapLevel, true, false), x, y);
                        }
                    }
                    continue;
                }
                // 85 places the first matching monster, 77 spawns one two levels deeper, and 109
                // spawns one at the map's level. Each uses a one-cell area, so a monster appears
                // only if that cell is open.
                if (cellChar == 85) {
                    MonsterFactory.spawnMonsterAt(map, x, y);
                    continue;
                }
                if (cellChar == 77) {
                    MonsterFactory.spawnMonsterInArea(map, x, y, x, y, 2, false, false);
                    continue;
                }
                if (cellChar == 109) {
                    MonsterFactory.spawnMonsterInArea(map, x, y, x, y, 0, false, false);
                    continue;
                }
                // Only 36 creates an item here; 70 and other characters get just their tile.
                if (cellChar != 36) {
                    continue;
                }
                ItemFactory.createItemAt(map, x, y, x, y, 3, 20);
            }
        }
    }

    /**
     * Builds the grid row by row, with y in the outer loop, so the text matches the map's layout.
     */
    public final String toString() {
        String str = "";
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                str += (char) cells[x][y];
            }
            str += "\n";
        }
        return str;
    }

    /**
     * Scans tiles in row order, so the last up-stair found becomes the entrance. Surplus
     * down-stairs are dropped from the front until one is left per child level, and missing ones
     * get random spots in the 1 to 32 area, or a default Position if none is found. Example: three
     * down-stairs with two children drops the first one found.
     */
    public final void placeExits(GameMap map, TiledMapFactory factory) {
        Position entrance = null;
        Vector exits = new Vector();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                CellData type = map.getTile(x, y);
                if (type.isStairsUp()) {
                    entrance = new Position(x, y);
                    continue;
                }
                if (!type.isStairsDown()) {
                    continue;
                }
                exits.addElement(new Position(x, y));
            }
        }
        Level currentLevel = map.getMapInfo();
        int exitCount = currentLevel.getChildren().length;
        while (exits.size() > exitCount) {
            exits.removeElementAt(0);
        }
        while (exits.size() < exitCount) {
            Position pos = map.randomSpotIn(1, 1, 32, 32);
            if (pos == null) {
                pos = new Position();
            }
            exits.addElement(pos);
        }
        Position[] exitPositions = new Position[exitCount];
        for (int i = 0; i < exitCount; i++) {
            Level oppositeLevel = currentLevel.getChild(i);
            Position exit = (Position) exits.elementAt(i);
            exitPositions[i] = exit;
            // Exit i is given the down tile of child i.
            map.setTiles(exit.getX(), exit.getY(), oppositeLevel.getDownTile(), null);
        }
        if (entrance == null) {
            entrance = map.randomSpotIn(1, 1, 32, 32);
        }
        int entranceX = entrance.getX();
        int entranceY = entrance.getY();
        // The entrance tile is changed only when a parent level exists, but the entrance position
        // is always passed to setStairs.
        if (currentLevel.getParent() != null) {
            map.setTiles(entranceX, entranceY, currentLevel.getParent().getUpTile(), null);
        }
        map.setStairs(exitPositions, entrance);
    }

    /**
     * Rounds the point down to its block origin, then probes the midpoint one cell past each side.
     * Example: with piece width 5, checkX 12 gives x 10, so the east probe is at x 15 and the
     * middle row is y + 2.
     */
    public final boolean isNearFixed(int checkX, int checkY) {
        int x = checkX - checkX % pieceWidth;
        int y = checkY - checkY % pieceHeight;
        boolean eastFixed = isFixed(x + pieceWidth, y + pieceHeight / 2);
        boolean westFixed = isFixed(x - 1, y + pieceHeight / 2);
        boolean southFixed = isFixed(x + pieceWidth / 2, y + pieceHeight);
        boolean northFixed = isFixed(x + pieceWidth / 2, y - 1);
        return eastFixed || westFixed || southFixed || northFixed;
    }

}
