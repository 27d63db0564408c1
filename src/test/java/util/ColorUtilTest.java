package util;

import static org.junit.Assert.*;

import core.BitFlags;
import org.junit.Test;

public class ColorUtilTest {

  @Test
  public void fixedPointParsesAndRounds() {
    assertEquals(ColorUtil.unit, ColorUtil.parse("1.0"));
    // 1.05 × 100 = 105 after rounding back to an int.
    assertEquals(105, ColorUtil.round(ColorUtil.multiply(ColorUtil.parse("1.05"), ColorUtil.toNumber(100))));
    // 7 / 3 ≈ 2.33 in fixed point gives 2 as an int.
    assertEquals(2, ColorUtil.toInt(ColorUtil.divide(ColorUtil.toFixed(7), ColorUtil.toFixed(3))));
    assertEquals(12, ColorUtil.scale(ColorUtil.MEDIUM, 10));
  }

  /**
   * Going by the expected values, remove multiplies and add divides: 200 × 110 / 100 = 220.
   */
  @Test
  public void bitFlagsScaleByRemoveAndDivideByAdd() {
    // the price of a tier 7 item: 110 percent of the base
    assertEquals(220, new BitFlags().assign(200).remove(110).add(100).getFlags());
    // the minimap alpha: the opacity scaled by the trim
    assertEquals(178, new BitFlags().assign(255).remove(178).add(255).getFlags());
    // adding zero is ignored rather than dividing by it
    assertEquals(5, new BitFlags().assign(5).add(0).getFlags());
  }
}
