/*
 * Computes field of view on a 35 by 35 map by recursive shadowcasting, calling map.flagCell on
 * each visible cell. computeFov runs castShadow once per octant and then flags the origin. Each
 * run maps local offsets to map coordinates through one column of OCTANT_TRANSFORMS. Slopes are
 * fixed-point, with 256 standing for 1.0.
 */
package game;

public class ShadowCaster {

    private static void castShadow(GameMap map, int x, int y, int row, int start,
            int end, int radius, int squaredRadius, int xx, int xy, int yx,
            int yy, int id, boolean flagWalls, boolean showUnexplored) {
        if (start < end) {
            return;
        }
        int newStart = 0;
        for (int i = row; i < radius + 1; i++) {
            int dx = -i - 1;
            int dy = -i;
            boolean blocked = false;
            while (dx <= 0) {
                dx += 1;
                // Translate the dx, dy coordinates into map coordinates:
                int distanceSquared = dx * dx + dy * dy;
                int mapX = x + dx * xx + dy * xy;
                int mapY = y + dx * yx + dy * yy;
                // leftSlope and rightSlope store the slopes of the left and right
                // extremities of the square we're considering:
                int leftSlope = (((dx << 8) - 128) << 8) / ((dy << 8) + 128);
                int rightSlope = (((dx << 8) + 128) << 8) / ((dy << 8) - 128);
                if (mapX >= 35
                        || mapX < 0
                        || mapY >= 35
                        || mapY < 0) {
                    continue;
                }
                if (start < rightSlope) {
                    continue;
                } else if (end > leftSlope) {
                    break;
                }
                boolean wallBlocked = (map.isWallBlocked(mapX, mapY) && !showUnexplored);
                if (distanceSquared <= squaredRadius && (flagWalls || !wallBlocked)) {
                    map.flagCell(mapX, mapY);
                } else if (map.isMarkedFor(mapX, mapY)) {
                    map.flagCell(mapX, mapY);
                }
                // When an open cell follows walls, the scan resumes from the slope where the wall
                // ended. When a wall follows open cells, the code recurses on the next row for the
                // still-visible wedge.
                if (blocked) {
                    if (wallBlocked) {
                        newStart = rightSlope;
                        continue;
                    } else {
                        blocked = false;
                        start = newStart;
                    }
                } else {
                    if (wallBlocked && i < radius) {
                        blocked = true;
                        castShadow(map, x, y, i + 1, start, leftSlope, radius,
                                squaredRadius, xx, xy, yx, yy, id + 1,
                                flagWalls, showUnexplored);
                        newStart = rightSlope;
                    }
                }
            }
            // A row ending in wall stops here because the recursive call already covered the rows
            // beyond it.
            if (blocked) {
                break;
            }
        }
    }
    /**
     * Column i holds xx, xy, yx, yy for octant i; column 0 gives mapX = x + dx and mapY = y + dy.
     */
    private static int[][] OCTANT_TRANSFORMS = {
        {1, 0, 0, -1, -1, 0, 0, 1},
        {0, 1, -1, 0, 0, -1, 1, 0},
        {0, 1, 1, 0, 0, -1, -1, 0},
        {1, 0, 0, 1, -1, 0, 0, -1}
    };

    public static void computeFov(GameMap map, int x, int y, int radius,
            boolean flagWalls) {
        int squaredRadius = radius * radius;
        int radiusFloor = 35;
        for (int i = 0; i < 8; i++) {
            // Scans always reach 35 rows with flagWalls true, and the caller's flagWalls is passed
            // as showUnexplored. The caller's radius limits flagging only through squaredRadius.
            castShadow(map, x, y, 1, 0x100, 0, radiusFloor, squaredRadius,
                    OCTANT_TRANSFORMS[0][i], OCTANT_TRANSFORMS[1][i], OCTANT_TRANSFORMS[2][i],
                    OCTANT_TRANSFORMS[3][i], 0, true, flagWalls);
        }
        map.flagCell(x, y);
    }

}
