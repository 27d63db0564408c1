/*
 * Holds a rectangular grid of tile characters, stored row by row in pixels at rawWidth by
 * rawHeight, and shows it turned by one of four quarter turns. tileAt maps rotated coordinates
 * back into the raw grid, and getWidth and getHeight swap the raw sizes for rotations 1 and 3. The
 * constructor scans the four borders of the rotated grid with isEdgeCell. Each side that has an
 * edge cell is recorded both as a bit in edgeBits and as positions in a BitArray, which the
 * accessors then report.
 */
package effects;

import core.BitArray;
import dungeon.CellData;
import dungeon.CellDataHandler;
import dungeon.EntityData;
import logging.Log;
import logging.Logger;

/**
 * A class which stores a map piece
 */
public class MapPiece
{
   private static Logger log = Log.getLogger("MapPiece");

   private int rawWidth;

   private int rawHeight;

   private int pieceWidth;

   private int pieceHeight;

   private byte flags;

   private byte[] pixels;

   /**
    * Bit 1 marks the column at x 0, bit 2 the last column, bit 4 the row at y 0 and bit 8 the last
    * row.
    */
   private int edgeBits = 0;

   private int rotation = 0;

   private int typeId;

   private BitArray topEdges, bottomEdges;

   private BitArray leftEdges, rightEdges;

   /**
    * Looked up by digit characters in templateFor.
    */
   private EntityData[] templates;

   /**
    * Creates a new map piece and records which border cells are edges
    */
   public MapPiece(byte[] pixels, int typeId, byte flags, int rawWidth,
         int rawHeight, int rotation, int pieceWidth, int pieceHeight,
         EntityData[] templates)
   {
      this.typeId = typeId;
      this.flags = flags;
      this.rawWidth = rawWidth;
      this.rawHeight = rawHeight;
      this.rotation = rotation;
      this.pieceWidth = pieceWidth;
      this.pieceHeight = pieceHeight;
      this.templates = templates;
      this.pixels = pixels;

      // Sized by the rotated dimensions the loops below use.
      topEdges = new BitArray(getHeight());
      bottomEdges = new BitArray(getHeight());
      leftEdges = new BitArray(getWidth());
      rightEdges = new BitArray(getWidth());

      int y, x;
      for (y = 0; y < getHeight(); y++)
      {
         if (isEdgeCell(0, y))
         {
            edgeBits |= 1;
            topEdges.set(y);
         }
         if (isEdgeCell(getWidth() - 1, y))
         {
            edgeBits |= 2;
            bottomEdges.set(y);
         }
      }
      for (x = 0; x < getWidth(); x++)
      {
         if (isEdgeCell(x, 0))
         {
            edgeBits |= 1 << 2;
            leftEdges.set(x);
         }
         if (isEdgeCell(x, getHeight() - 1))
         {
            edgeBits |= 1 << 3;
            rightEdges.set(x);
         }
      }
   }

   public EntityData templateFor(char ch)
   {
      // Digit characters map to indices, e.g. '2' to templates[2]; characters below '0' or past
      // the array's end yield null.
      int idx = (int) ch - (int) '0';

      if (idx < 0 || idx > templates.length - 1)
         return null;

      return templates[idx];
   }

   public boolean isEdgeCell(int x, int y)
   {
      // Only the middle cell of each pieceHeight-long run of the first or last column counts, e.g.
      // pieceHeight 5 gives y 2, 7 and 12; yMid does the same along the first and last rows using
      // pieceWidth.
      boolean mid = y % pieceHeight == pieceHeight / 2
            && (x == 0 || x == getWidth() - 1);
      boolean yMid = x % pieceWidth == pieceWidth / 2
            && (y == 0 || y == getHeight() - 1);

      // A tile with no CellData counts as floor.
      boolean floor = true;
      boolean wallSeam = false;
      boolean sealMid = false;

      CellData cd = CellDataHandler.cellForChar((char) tileAt(x, y));
      if (cd != null)
      {
         floor = cd.isWalkable() && !cd.isFlag16();
         wallSeam = cd.isPushable();
         sealMid = cd.linksToWalkableCell();
      }

      return (mid || yMid) && (floor || wallSeam || sealMid);
   }

   public final BitArray getTopEdges()
   {
      return topEdges;
   }

   public final BitArray getBottomEdges()
   {
      return bottomEdges;
   }

   public final BitArray getLeftEdges()
   {
      return leftEdges;
   }

   public final BitArray getRightEdges()
   {
      return rightEdges;
   }

   public int getWidth()
   {
      return (rotation == 0 || rotation == 2) ? rawWidth : rawHeight;
   }

   public int getHeight()
   {
      return (rotation == 0 || rotation == 2) ? rawHeight : rawWidth;
   }

   public int getTypeId()
   {
      return typeId;
   }

   public int getEdgeBits()
   {
      return edgeBits;
   }

   public boolean isTransposed()
   {
      return ((flags & 4) != 0);
   }

   public boolean isOpen()
   {
      return ((flags & 2) == 0);
   }

   public boolean hasNoEdges()
   {
      return (edgeBits == 0);
   }

   /**
    * edgeBits 15 means all four sides have edge cells; 3 means only the two columns and 12 only
    * the two rows.
    */
   public boolean isFullyBordered()
   {
      return (edgeBits == 15);
   }

   public boolean isTopLeftCorner()
   {
      return (edgeBits == 3);
   }

   public boolean isBottomRightCorner()
   {
      return (edgeBits == 12);
   }

   public boolean hasLeftEdge()
   {
      return ((edgeBits & 4) != 0);
   }

   public boolean hasRightEdge()
   {
      return ((edgeBits & 8) != 0);
   }

   public boolean hasTopEdge()
   {
      return ((edgeBits & (1)) != 0);
   }

   public boolean hasBottomEdge()
   {
      return ((edgeBits & (2)) != 0);
   }

   public byte tileAt(int x, int y)
   {
      byte b;
      int srcPx;
      int srcPy;

      // Rotation 1 example: a raw grid 4 wide and 3 high is viewed as 3 by 4, and view (0, 0)
      // reads raw (0, 2), index 2*4+0 = 8. Any rotation other than 0, 1 or 2 takes the last
      // branch.
      if (rotation == 0)
      {
         srcPx = x;
         srcPy = y;
      }
      else if (rotation == 1)
      {
         srcPx = y;
         srcPy = rawHeight - 1 - x;
      }
      else if (rotation == 2)
      {
         srcPx = rawWidth - 1 - x;
         srcPy = rawHeight - 1 - y;
      }
      else
      {
         srcPx = rawWidth - 1 - y;
         srcPy = x;
      }
      b = pixels[srcPy * rawWidth + srcPx];
      return b;
   }

   /**
    * One character per tile in rotated order, with each row ended by a newline.
    */
   public String toString()
   {
      String b = "";
      for (int y = 0; y < getHeight(); y++)
      {
         for (int x = 0; x < getWidth(); x++)
            b += (char) (tileAt(x, y));
         b += ('\n');
      }

      return b;
   }
}
