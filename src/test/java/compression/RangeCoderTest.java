package compression;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;
import org.junit.Test;

public class RangeCoderTest {

  @Test
  public void inputLongerThanTheModelTotalComesBackWhole() {
    // more bytes than the 23-bit range has quarter steps for
    byte[] data = new byte[2200000];
    // The fixed seed gives the same input on every run.
    new Random(7).nextBytes(data);
    assertArrayEquals(data, RangeCoder.decode(RangeCoder.encode(data)));
  }
}
