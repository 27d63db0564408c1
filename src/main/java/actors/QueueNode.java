/*
 * Holds one value and its long priority for PriorityQueue, which resets and recycles these nodes;
 * toString prints priority:value.
 */
package actors;

import logging.Log;
import logging.Logger;

public class QueueNode
{

   private static Logger log = Log.getLogger("QueueNode");

   public long priority;

   public Object value;

   {
      priority = 0;
      value = null;
   }

   public String toString()
   {
      return "" + priority + ":" + value;
   }
}
