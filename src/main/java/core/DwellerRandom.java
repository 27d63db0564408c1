package core;

import java.util.Random;
import logging.Log;
import logging.Logger;

public class DwellerRandom {
  private static Logger tag = Log.getLogger("DwellerRandom");

  /**
   * One instance shared by all callers, seeded from the clock at class load.
   */
  public static DwellerRandom shared = new DwellerRandom();

  private Random random  = new Random();
  private long seed;
  
  public DwellerRandom() {
    this(System.currentTimeMillis());
  }
  
  public DwellerRandom(long seed) {
    setSeed(seed);
  }
  
	
  public void setSeed(long seed) {
    random.setSeed(seed);
    this.seed = seed;
  }
	
  // one in amount chance
  public boolean chance(int amount) {
    // A call like chance(4) is true about one time in four; an amount of 0 is always false.
    if (amount == 0) return false;
    return 1 == randomBetween(1, amount);
  }

  /**
   * Both ends are inclusive, and they may be given in either order, e.g. (5, 2) yields 2..5.
   */
  public int randomBetween(int origin, int numb) {
    if (origin == numb) {
      return origin; 
    }
    int minimum = Math.min(origin, numb);
    int maximum = Math.max(origin, numb);
		
    return minimum + Math.abs(random.nextInt() % (maximum + 1 - minimum));
  }

  /**
   * This is the same idea as randomBetween, except we're
   * weighting the random values to a "bell curve".
   *
   * @param min Minimum value (inclusive) for weighted random number.
   * @param max Maximum value (inclusive) for weighted random number.
   * @return Pseudo-random number in range min to max.
   **/

  public int randomBetweenBell(int min, int max) {
    // Three samples are summed, which bunches the results toward the middle of min..max.
    if (min == max) return min; 
    int range = Math.abs(max - min + 1);
    int widen = range << 8;
    int wide = widen >> 1, sum = 0;
    for (int i = 0; i < 3; i++) {
      int r = randomUpTo(65535);
      // This scales each sample to 0..255, so the sum of three lies in 0..765.
      sum += (r << 8) >> 16; // r * 256 divided by the max value (16 bit)
      if (range == 1) sum += wide;
    }

    sum -= 384; // center on the expected sum of three samples (3 * 128)
    sum = ((sum << 8) / 443);
    sum *= wide;
    sum >>= 8;
    sum += wide;
    sum >>= 8;    // downscale
    sum += min;    // add minimum range
    return sum;
  }

  /**
   * The bound is inclusive, because this returns 0..val.
   */
  public int randomUpTo(int val) {
    return randomBetween(0, val); 
  }
  
  public byte randomByte(int origin, int numb) {
    return (byte)randomBetween(origin, numb);
  }	
}
