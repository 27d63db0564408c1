/*
 * Energy stat that also alerts its entity when it runs out. After each add, addCapped, set or
 * setValue, if the current value is zero or below, it calls the entity's onStatsChanged hook. This
 * happens on every such call while the value stays there, not only the first time.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class CallbackStat extends Stat {
  private final Entity entity;

  public CallbackStat(Entity entity) {
    super(entity, true);
    this.entity = entity;
  }

  public CallbackStat(Entity entity, DataInputStream stream) throws IOException {
    super(entity, stream, true);
    this.entity = entity;
  }

  public void add(int delta) {
    super.add(delta);
    if (current <= 0) {
      entity.onStatsChanged();
    }
  }

  public int addCapped(int delta) {
    int i = super.addCapped(delta);
    if (current <= 0) {
      entity.onStatsChanged();
    }
    return i;
  }

  public void set(int value) {
    super.set(value);
    if (current <= 0) {
      entity.onStatsChanged();
    }
  }

  public void setValue(int value) {
    super.setValue(value);
    if (current <= 0) {
      entity.onStatsChanged();
    }
  }
}
