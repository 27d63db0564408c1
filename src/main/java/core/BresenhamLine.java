/*
 * Walks the cells of a straight line between two integer points with Bresenham's integer error
 * method. start sets the endpoints and resets progress. Each step then moves one cell along the
 * longer axis and, when the accumulated error reaches the major length, one cell along the shorter
 * axis, until isDone.
 */
package core;

import logging.Log;
import logging.Logger;

//---------------------------------------------------------------------------
// Integer math line (Bresenham)
//---------------------------------------------------------------------------

public class BresenhamLine {
  private static Logger tag = Log.getLogger("Breshenham");

  private int 
  //accumulating error
  error, 

  majorStepX, stepX,
  majorStepY, stepY,

  majorLength,
  minorLength;

  private int x, y;

  private int count, totalSteps;

  public BresenhamLine() {
    count = totalSteps = 0;
    start(0, 0, 0, 0);
  }

  public void start(int x0, int y0, int x1, int y1) {
    count = 0;

    int dy;
    int dx;

    x = x0;
    y = y0;

    if (x1 >= x0) // x increases
    {
      majorStepX = 1;
      stepX = 1;
    } else // -x
    {
      majorStepX = -1;
      stepX = -1;
    }

    if (y1 >= y0) {
      stepY = 1;
      majorStepY = 1;
    } else {
      stepY = -1;
      majorStepY = -1;
    }

    dy = Math.abs(y1 - y0);
    dx = Math.abs(x1 - x0);

    // After this choice one pair of step fields is zeroed, so step adds the major-axis move every
    // time and the minor-axis move only on error overflow; ties go to x.
    if (dx >= dy) // major stepping axis x
    {
      majorStepX = 0;
      majorStepY = 0;
      majorLength = dx;
      // Starting at half the major length rounds at the midpoint: from (0,0) to (4,1) the steps
      // visit (1,0), (2,1), (3,1), (4,1).
      error = dx / 2; // initial error amount
      minorLength = dy;
      totalSteps = dx;
    } else // major stepping axis y
    {
      stepX = 0;
      stepY = 0;
      majorLength = dy;
      error = dy / 2; // initial error amount
      minorLength = dx;
      totalSteps = dy;
    }
  }

  public boolean isDone() {
    return count == totalSteps;
  }

  public void step() {
    if (isDone()) return;
    count++;
    if ((error += minorLength) >= majorLength) {
      error -= majorLength;
      x += majorStepX;
      y += stepY;
    }
    x += stepX; 
    y += majorStepY;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

}
