/*
 * Holds one int of flags in the form produced by ColorUtil.encode, passes every change through
 * ColorUtil's combining functions, and decodes the value on read through getFlags. Each mutator
 * returns this so calls can be chained.
 */
package core;

import util.ColorUtil;

public class BitFlags {
  private int flags = 0;

  public static final BitFlags DEFAULT = new BitFlags();

  public BitFlags assign(int hot) {
    // Replaces the whole value rather than merging into it.
    flags = ColorUtil.encode(hot);
    return this;
  }

  public BitFlags remove(int off) {
    flags = ColorUtil.remove(flags, ColorUtil.encode(off));
    return this;
  }

  public BitFlags add(int on) {
    // zero is ignored
    if (on == 0) return this; 
    flags = ColorUtil.add(flags, ColorUtil.encode(on));  
    return this;
  }
  
  public BitFlags combine(int flip, int flop) {
    flags = ColorUtil.flip(flags, ColorUtil.encode(flip));
    flags = ColorUtil.flop(flags, ColorUtil.encode(flop));
    return this;
  }

  public int getFlags() {
    return ColorUtil.decode(flags); 
  }
  
  public BitFlags invert() {
    flags = ColorUtil.invert(flags);
    return this;
  }

  public BitFlags reverse() {
    flags = ColorUtil.reverse(flags);
    return this;
  }
}
