/*
 * Static front for one lazily created DwellerRandom that all callers share, so setSeed fixes the
 * sequence of every later draw. Each method forwards to one generator call, and the array helpers
 * pass the last valid index to nextIndex.
 */
package core;

import logging.Log;
import logging.Logger;

public class Rng {

	private static Logger log = Log.getLogger("Rng");
	
	private static DwellerRandom generator = null;
	
	public static final void setSeed(long i) {
		getGenerator().setSeed(i);
	}
	private static DwellerRandom getGenerator() {
		if(generator == null) {
			generator = new DwellerRandom();
		}
		return generator;
	}
	
	public static boolean nextBoolean(int chance) {
		return getGenerator().chance(chance);
	}
	public static boolean rollPercent(int perc, int max) {
		return getGenerator().randomBetween(1, max) <= perc;
	}
	public static int nextIntRange(int min, int max) {
		return getGenerator().randomBetween(min, max);
	}
	public static int nextIntBell(int min, int max) {
		return getGenerator().randomBetweenBell(min, max);
	}
	public static byte nextByte(int min, int max) {
		// The bell-shaped draw is narrowed to byte, so values outside -128 to 127 wrap around.
		return (byte)getGenerator().randomBetweenBell(min, max);
	}
	public static Object randomElement(Object[] obj) {
		// An empty array gives null instead of drawing an index.
		if(obj.length == 0)
			return null;
		return obj[nextIndex(obj.length - 1)];
	}
	public static String randomElement(String[] str) {
		if(str.length == 0)
			return null;
		return str[nextIndex(str.length - 1)];
	}
	public static char randomChar(String str) {
        return str.charAt(nextIndex(str.length() - 1));
    }
	public static int randomElement(int[] x) {
		return x[nextIndex(x.length - 1)];
	}
	public static int nextIndex(int i) {
		return getGenerator().randomUpTo(i);
	}
	public static byte nextByteBetween(int min, int max) {
		return getGenerator().randomByte(min, max);
	}
}
