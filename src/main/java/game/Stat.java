/*
 * Pairs a byte base with a short current value and calls the entity's notifyChanged after every
 * change. add moves both values and keeps base between 1 and 100, while addCapped moves only
 * current and, for a capped stat, stops it at base.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Stat {
  protected byte base;

  protected short current;

  protected boolean capped;

  private final Entity entity;

  public Stat(Entity entity, boolean capped) {
    this.entity = entity;
    this.capped = capped;
    base = 0;
    current = 0;
  }

  public Stat(Entity entity, DataInputStream stream, boolean capped) throws IOException {
    this.entity = entity;
    this.capped = capped;
    base = stream.readByte();
    current = stream.readShort();
  }

  public void save(DataOutputStream stream) throws IOException {
    stream.writeByte(base);
    stream.writeShort(current);
  }

  public final short getCurrent() {
    return current;
  }

  public final byte getBase() {
    return base;
  }

  /**
   * A decrease is trimmed so base stops at 1. For example, base 5 with delta -10 becomes delta -4.
   * From base 0 any decrease becomes +1. An increase past 100 is dropped entirely, with no notify.
   */
  public void add(int delta) {
    if ((delta < 0) && (base + delta < 1))
      delta = 1 - base;
    if (base + delta > 100) {
      return;
    }
    current = ((short)(current + delta));
    base = ((byte)(base + delta));

    entity.notifyChanged();
  }

  /**
   * Both fields are casts, so set(200) gives current 200 but base -56.
   */
  public void set(int value) {
    current = ((short)value);
    base = ((byte)value);
    entity.notifyChanged();
  }

  public void copyFrom(Stat other)
  {
    base = other.base;
    current = other.current;
    entity.notifyChanged();
  }

  /**
   * Sets the current value only; the base stays.
   */
  public void setValue(int value) {
    current = ((short)value);
    entity.notifyChanged();
  }

  // Returns the amount actually applied; a capped stat never exceeds its base.
  public int addCapped(int delta) {
    // Example: current 8, base 10, delta 5 gives current 13, which is trimmed to 10 and returns 2.
    // Negative deltas are never trimmed.
    int i = delta;

    current = ((short)(current + delta));
    if ((capped) && (current > base)) {
      i = delta - (current - base);
      current = ((short)base);
    }
    entity.notifyChanged();
    return i;
  }

  public boolean equalsStat(Stat o) {
    return (base == o.base) && (current == o.current);
  }

  public boolean isAt(int stat) {
    return (base == stat) && (current == stat);
  }

  public boolean isFull() {
    return current >= base;
  }

  public String toString() {
    return "[Stat base = " + base + " current = " + current + "]";
  }
}
