/*
 * Gathers static helpers: a whole-degree cosine read from a table scaled by 65536, fitting text to
 * a width measured with a platform Font, string searching, splitting and numbered-placeholder
 * substitution, scaling the alpha byte of packed ARGB colours, hex parsing, and an in-place sort
 * of a Vector by each element's string form.
 */
package core;

import platform.Font;
import java.util.Vector;
import logging.Log;
import logging.Logger;

public class DwellerUtils {
  private static Logger tag = Log.getLogger("DwellerUtils");

	/**
	 * One entry per whole degree from 0 to 180, running from 65536 down to -65536; cosine reaches
	 * angles above 180 through negation.
	 */
	private static final int[] cosTable = {
    65536, 65470, 65470, 65404, 65339, 65273, 65142, 65011, 64880, 64684, 64487, 64290,
    64094, 63832, 63569, 63242, 62980, 62652, 62324, 61931, 61538, 61145, 60751, 60293,
		59834, 59375, 58851, 58392, 57802, 57278, 56754, 56164, 55574, 54919, 54329, 53673, 
    53018, 52297, 51642, 50921, 50200, 49414, 48693, 47906, 47120, 46333, 45481, 44630, 
    43843, 42991, 42074, 41222, 40304, 39387, 38469, 37552, 36634, 35651, 34668, 33751, 
    32768, 31719, 30736, 29687, 28704, 27656, 26607, 25559, 24510, 23461, 22413, 21299, 
    20250, 19136, 18022, 16908, 15794, 14680, 13565, 12451, 11337, 10223, 9109, 7929, 
    6815, 5701, 4521, 3407, 2228, 1114, 0, -1114, -2228, -3407, -4521, -5701, 
    -6815, -7929, -9109, -10223, -11337, -12451, -13565, -14680, -15794, -16908, -18022, -19136, 
    -20250, -21299, -22413, -23461, -24510, -25559, -26607, -27656, -28704, -29687, -30736, -31719, 
    -32702, -33751, -34668, -35651, -36634, -37552, -38469, -39387, -40304, -41222, -42074, -42991, 
    -43843, -44630, -45481, -46333, -47120, -47906, -48693, -49414, -50200, -50921, -51642, -52297, 
    -53018, -53673, -54329, -54919, -55574, -56164, -56754, -57278, -57802, -58392, -58851, -59375, 
    -59834, -60293, -60751, -61145, -61538, -61931, -62324, -62652, -62980, -63242, -63569, -63832, 
    -64094, -64290, -64487, -64684, -64880, -65011, -65142, -65273, -65339, -65404, -65470, -65470, 
    -65536
  };
	
  public static int cosine(int x) {
    while(x < 0) x += 360;
    while(x >= 360) x -= 360;
    // Inputs are first wrapped into 0 to 359; above 180 the result is the negated entry for x -
    // 180, so 240 gives -cosTable[60], which is -32768.
    if(x > 180) return -cosTable[x - 180];
    return cosTable[x];
  }
	
  public static final String fitWithSuffix(String theString, String theSuffix, int maxDrawnWidth, Font font) {
    if (font.stringWidth(theString) <= maxDrawnWidth) {
      return theString; 
    }

    int theSuffixWidth = font.stringWidth(theSuffix);
    int limitedWidth = maxDrawnWidth - theSuffixWidth; 
    // Characters come off the end until the text plus suffix fits or one character is left, so the
    // result can still be wider than maxDrawnWidth when the suffix or that last character is too
    // wide.
    while (font.stringWidth(theString) > limitedWidth && theString.length() > 1) {
      theString = theString.substring(0, theString.length() - 1);
    }
    theString += theSuffix;

    return theString; 
  }
  
  public static final int indexOfChar(StringBuffer buf, char ch, int start) {
    int len = buf.length();
    for(int i = start; i < len; i++) {
      if(buf.charAt(i) == ch) return i;
    }
    return -1;
  }

  public static final String capitalize(String str) {
    if(str.length() == 0) return str;
    char c = str.charAt(0);
    if(Character.isLowerCase(c))
      return new StringBuffer().append(Character.toUpperCase(c)).append(str.substring(1)).toString();
    return str;
  }

  public static final int countChar(String str, char c) {
    int count = 0;
    for(int i = str.length() - 1; i >= 0; i--)
      if(str.charAt(i) == c) count++;

    return count;
  }

  public static final String[] split(String str, char delimiter) {
    // One slot per field, the delimiter count plus one; "a,,b" with ',' fills three slots as a,
    // empty, b, since the Tokenizer returns empty tokens between adjacent delimiters.
    String[] result = new String[countChar(str, delimiter) + 1];
    Tokenizer tok = new Tokenizer(str, new StringBuffer().append("").append(delimiter).toString());
    int i = 0;
    while(tok.hasMore()) {
      String item = tok.next();
      if(item == null) item = "";
      result[i++] = item;
    }
    return result;
  }

  public static String replaceFirst(String theString, String oldToken, String newToken) {
    int oldTokenLength = oldToken.length();	
    if (oldTokenLength == 0) {
      return theString; 
    }
    int somePos = theString.indexOf(oldToken);
    if (somePos == -1) {
      return theString;
    }
    StringBuffer sb = new StringBuffer(theString);
    // Deleting and then inserting at the same index replaces only the first occurrence.
    sb.delete(somePos, somePos + oldTokenLength);
    sb.insert(somePos, newToken);				
    theString = sb.toString();
    return theString;
  }
	
  public static String replaceSlot0(String xfs, String slot, String s0) {
    if (s0 == null) s0 = ""; 
    // A placeholder is the slot text followed by a digit, so slot "%" replaces the first "%0"; a
    // null substitute becomes empty.
    return replaceFirst(xfs, slot + "0", s0);
  }
	
  public static String replaceSlots01(String xfs, String slot, String s0, String s1) {
    if (s1 == null) s1 = ""; 
    String tmp = replaceSlot0(xfs, slot, s0);
    // Slots are filled in order on the growing result, so text inserted for an earlier slot that
    // itself contains a later placeholder gets replaced too.
    return replaceFirst(tmp, slot + "1", s1);
  }

  public static String replaceSlots012(String xfs, String slot, String s0, String s1, String s2) {
    if (s2 == null) s2 = ""; 
    String tmp = replaceSlots01(xfs, slot, s0, s1);
    return replaceFirst(tmp, slot + "2", s2);
  }

  public static String replaceSlots0123(String xfs, String slot, String s0, String s1, String s2, String s3) {
    if (s3 == null) s3 = "";
    String tmp = replaceSlots012(xfs, slot, s0, s1, s2);
    return replaceFirst(tmp, slot + "3", s3);
  }

  
  public static int applyAlpha(int alpha, int argb) {
    // Multiplies the colour's own alpha byte by alpha, divides by 256 and keeps the RGB bytes:
    // alpha 128 on an opaque colour gives (128 * 255) >> 8 = 127.
    return (((((alpha * ((argb >> 24) & 0xFF)) >> 8) & 0xFF) << 24) | ((argb) & 0xFFFFFF));
  }
  
  public static int parseHex(String hex) {
    int val = 0;
		
    int len = hex.length();
    for(int i = 0; i < len; i++) {
      // Digits are read from the right, each shifted four bits further left: "1F" gives 15 | (1 <<
      // 4) = 31. A non-hex character makes Integer.parseInt throw NumberFormatException.
      int biter = Integer.parseInt(new StringBuffer().append("").append(hex.charAt(len - 1 - i)).toString(), 16) << (i * 4);
      val |= biter;
    }
    return val;
  }

  // gnome sort by toString()
  public static void sortVector(Vector v) { 
    int dir = 1;
    int len = v.size();
    for(int i = 0; i < len; i++) {
      int next = i - 1;
      if(next < 0) next = len - 1;
      Object o1 = v.elementAt(next);
      Object o2 = v.elementAt(i);
      // With dir at 1 the order is ascending. An element out of order with its predecessor is
      // swapped with it, and i drops by two so the loop's increment rechecks the moved element one
      // place lower; [b, a] becomes [a, b] and the scan restarts from 0.
      if(i == 0 || o1.toString().compareTo(o2.toString()) * dir <= 0) continue;
      v.setElementAt(o2, next);
      v.setElementAt(o1, i);
      i -= 2;
    }
  }
}
