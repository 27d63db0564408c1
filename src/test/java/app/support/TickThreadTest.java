/*
 * Checks that calling begin straight after halt leaves a TickThread running and still ticking.
 */
package app.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TickThreadTest {

  @Test
  public void beginAfterHaltKeepsTheLoopGoing() throws Exception {
    // The one-element array lets the anonymous subclass change the count from inside onTick.
    final int[] ticks = new int[1];
    TickThread loop = new TickThread(20) {
      protected void onTick(long dt) {
        ticks[0]++;
      }
    };
    loop.begin();
    Thread.sleep(100);
    loop.halt();
    loop.begin();
    // Only ticks after the restart count, so ticks from the first run can't pass the check.
    int before = ticks[0];
    Thread.sleep(200);
    assertTrue(loop.isRunning());
    assertTrue(ticks[0] > before);
    loop.halt();
  }
}
