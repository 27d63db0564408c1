/*
 * Keeps values in a Vector sorted by ascending long priority, so poll and peekPriority always work
 * on the lowest priority first. Emptied QueueNode holders go to a second Vector, and insert reuses
 * them instead of allocating one for every call. insert finds its slot by a linear scan, and poll,
 * remove and clear return emptied nodes to the pool. contains, remove and priorityOf match values
 * by reference, not by equals.
 */
package actors;

import java.util.Enumeration;
import java.util.Vector;
import logging.Log;
import logging.Logger;

public class PriorityQueue
{
   private static Logger log = Log.getLogger("PriorityQueue");

   /**
    * Spare nodes, already reset to priority 0 and a null value, taken from the front by insert.
    */
   private Vector pool;

   /**
    * Sorted by ascending priority; entries with equal priority stay in insertion order.
    */
   private Vector heap;

   {
      pool = new Vector();
      heap = new Vector();
   }

   public PriorityQueue()
   {
   }

   public final void clear()
   {
      QueueNode n;
      for (Enumeration e = heap.elements(); e.hasMoreElements();)
      {
         n = (QueueNode) e.nextElement();
         n.priority = 0;
         n.value = null;
         pool.addElement(n);
      }
      heap.removeAllElements();
      System.gc();
   }

   public final Enumeration elements()
   {
      return heap.elements();
   }

   public final boolean isEmpty()
   {
      return heap.isEmpty();
   }

   public final boolean contains(Object value)
   {
      for (Enumeration e = heap.elements(); e.hasMoreElements();)
         if (((QueueNode) e.nextElement()).value == value)
            return true;
      return false;
   }

   public final Object poll()
   {
      if (heap.isEmpty())
         return null;
      // Because insert ignores null values, a null return from poll only ever means the queue was
      // empty.
      QueueNode n = (QueueNode) heap.firstElement();
      heap.removeElementAt(0);
      Object v = n.value;
      n.priority = 0;
      n.value = null;
      pool.addElement(n);
      return v;
   }

   public final long peekPriority()
   {
      // Returns 0 for an empty queue, which is also a valid priority, so callers that care must
      // check isEmpty first.
      if (heap.isEmpty())
         return 0;
      return ((QueueNode) heap.firstElement()).priority;
   }

   public final boolean remove(Object value)
   {
      boolean found = false;
      QueueNode n;
      int s = heap.size();
      for (int i = 0; i < s; i++)
         if (((QueueNode) heap.elementAt(i)).value == value)
         {
            found = true;
            n = (QueueNode) heap.elementAt(i);
            n.priority = 0;
            n.value = null;
            pool.addElement(n);
            heap.removeElement(n);
            break;
         }

      return found;
   }

   public final long priorityOf(Object value)
   {
      int s = heap.size();
      for (int i = 0; i < s; i++)
         if (((QueueNode) heap.elementAt(i)).value == value)
            return ((QueueNode) heap.elementAt(i)).priority;

      // -1 means no node holds this exact reference.
      return -1;
   }

   public final void insert(Object value, long priority)
   {
      if (value == null)
         return;
      QueueNode n = null;
      if (pool.isEmpty())
         n = new QueueNode();
      else
      {
         n = (QueueNode) pool.firstElement();
         pool.removeElementAt(0);
      }
      n.value = value;
      n.priority = priority;

      if (heap.isEmpty())
         heap.insertElementAt(n, 0);
      else
      {
         int s = heap.size();
         boolean added = false;
         // The strict < puts a new entry after existing equal ones: with priorities [1, 3, 5],
         // inserting 3 stops at index 2, giving [1, 3, 3new, 5].
         for (int f = 0; f < s; f++)
            if (priority < ((QueueNode) heap.elementAt(f)).priority)
            {
               heap.insertElementAt(n, f);
               added = true;
               break;
            }
         if (!added)
            heap.addElement(n);
      }
   }
}
