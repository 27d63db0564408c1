/*
 * Picks one of 47 tile variants, 0 to 46, for a map cell from which of its eight neighbours count
 * as the same. A neighbour counts when it is on the map and resolveTile gives either null or the
 * very CellData object of the centre. Each counting neighbour sets one bit of an eight-bit mask,
 * and the switch folds the 256 masks into the 47 values. A corner bit changes the result only when
 * both edge neighbours beside that corner also count.
 */
package core;

import dungeon.CellData;
import game.GameMap;

/**
 * computes a number between 0 - 46 that characterizes the edges of the current tile
 */
public class TileIndexer {


  private static boolean matches(CellData cellData, GameMap map, int x, int y) {
    // Cells off the map never count, so the map edge reads as a border.
    if (!map.isInside(x, y)) {
      return false;
    }

    CellData neighborCellData = map.resolveTile(x, y); 
    // Identity comparison, not equals, decides the match, and a null neighbour always counts.
    return neighborCellData == null || neighborCellData == cellData; 
  }


  public static int tileIndex(GameMap map, int x, int y) {
    // one bit per neighbour that matches this tile
    int n = 0;
 
    CellData cellData = map.resolveTile(x, y);
    // Corners take the low nibble (up-right 1, down-right 2, down-left 4, up-left 8) and edges the
    // high one (up 16, right 32, down 64, left 128), taking y - 1 as up.
    n |= matches(cellData, map, x - 1, y - 1) ? 8 : 0; 
    n |= matches(cellData, map, x + 1, y - 1) ? 1 : 0; 
    n |= matches(cellData, map, x + 0, y - 1) ? 16 : 0; 
    n |= matches(cellData, map, x - 1, y + 0) ? 128 : 0; 
    n |= matches(cellData, map, x + 1, y + 0) ? 32 : 0; 
    n |= matches(cellData, map, x - 1, y + 1) ? 4 : 0; 
    n |= matches(cellData, map, x + 1, y + 1) ? 2 : 0; 
    n |= matches(cellData, map, x + 0, y + 1) ? 64 : 0; 

    switch(n) {
      // Masks 1 to 15 have only corner bits, and like 0 they fall through default to variant 0.
      default: 
      case /* no match */ 0:
        return 0;
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        return 1;
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47: 
        return 2; 

      // Up and right both count here, so bit 1, the up-right corner, decides: 48 gives 3 and 49
      // gives 4.
      case 48: 
      case 50: 
      case 52: 
      case 54: 
      case 56: 
      case 58: 
      case 60: 
      case 62: 
        return 3;    
  
      case 49:
      case 51:
      case 53: 
      case 55: 
      case 57: 
      case 59: 
      case 61: 
      case 63: 
        return 4;

      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
        return 5;
     
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
        return 6;

      case 96: 
      case 97: 
      case 100: 
      case 101: 
      case 104: 
      case 105: 
      case 108: 
      case 109: 
        return 7; 

      case 98: 
      case 99: 
      case 102: 
      case 103: 
      case 106: 
      case 107: 
      case 110: 
      case 111: 
        return 8;
   
      // With three edges counting, the two corners between them split the group four ways: 112,
      // 113, 114 and 115 give 9 to 12 as neither, only up-right, only down-right, or both of those
      // corners count, whatever the other corner bits.
      case 112: 
      case 116: 
      case 120: 
      case 124: 
        return 9; 

      case 113:
      case 117:
      case 121: 
      case 125: 
        return 10;

      case 114: 
      case 118: 
      case 122: 
      case 126: 
        return 11;

      case 115: 
      case 119: 
      case 123: 
      case 127: 
        return 12;

      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 138:
      case 139:
      case 140:
      case 141:
      case 142:
      case 143:
        return 13;

      case 144:
      case 145:
      case 146:
      case 147:
      case 148:
      case 149:
      case 150:
      case 151:
        return 14;

      case 152: 
      case 153:
      case 154:
      case 155: 
      case 156: 
      case 157: 
      case 158: 
      case 159: 
        return 15;

      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      case 165:
      case 166:
      case 167: 
      case 168: 
      case 169:
      case 170:
      case 171: 
      case 172:
      case 173:
      case 174:
      case 175:
        return 16;

      case 176: 
      case 178: 
      case 180: 
      case 182: 
        return 17;

      case 177:
      case 179: 
      case 181: 
      case 183: 
        return 18;

      case 184: 
      case 186: 
      case 188: 
      case 190: 
        return 19;

      case 185: 
      case 187: 
      case 189: 
      case 191: 
        return 20;

      case 192: 
      case 193:
      case 194: 
      case 195: 
      case 200: 
      case 201: 
      case 202: 
      case 203: 
        return 21;

      case 196: 
      case 197: 
      case 198: 
      case 199: 
      case 204: 
      case 205: 
      case 206: 
      case 207: 
        return 22;

      case 208: 
      case 209:
      case 210:
      case 211: 
        return 23; 
      case 212: 
      case 213: 
      case 214: 
      case 215: 
        return 24;
      case 216: 
      case 217: 
      case 218: 
      case 219: 
        return 25;
      case 220: 
      case 221: 
      case 222: 
      case 223: 
        return 26;

      case 224: 
      case 225: 
      case 232:  
      case 233: 
        return 27;
      case 226: 
      case 227: 
      case 234: 
      case 235: 
        return 28;
      case 228: 
      case 229: 
      case 236: 
      case 237: 
        return 29;
      case 230: 
      case 231: 
      case 238: 
      case 239: 
        return 30;
     
      // All four edges count here, and each of the 16 corner patterns gets its own value, 31 plus
      // the corner bits, so 240 gives 31 and 255 gives 46.
      case 240:
        return 31;
      case 241:
        return 32;

      case 242:
        return 33; 
      case 243:
        return 34;  
      case 244:
        return 35;
      case 245: 
        return 36; 
      case 246: 
        return 37;
      case 247:
        return 38; 

      case 248:
        return 39;
      case 249:
        return 40;
      case 250: 
        return 41; 
      case 251: 
        return 42; 
      case 252: 
        return 43; 
      case 253:
        return 44; 
      case 254:
        return 45; 
      case 255: 
        return 46; 
    }
  } 
}
