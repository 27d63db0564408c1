package logging;

import java.util.Vector;

/**
 * The Log provides logging functionality to all parts of the game. All log
 * messages are shipped to all registered listeners. This class follows the
 * observer pattern, for communication with the listeners.
 */
public class Log
{

   /**
    * MAX_VALUE lets every level through.
    */
   private static int level = Integer.MAX_VALUE;

   private static Vector listeners = new Vector();

   private static Logger defaultLogger = new Logger("");

   /**
    * Adds a Listener to the Log.
    *
    * @param listener
    *            the listener to add.
    */
   public final static void addListener(LogListener listener)
   {
      listeners.addElement(listener);
   }

   public final static int getLevel()
   {
      return level;
   }

   public static Logger getLogger(Class c)
   {
      return new Logger(c.getName() + " ");
   }

   public static Logger getLogger(String prefix)
   {
      return new Logger(prefix + " ");
   }

   /**
    * Listeners are called in registration order; one that throws stops delivery to the rest.
    */
   public static void publish(int msglevel, String message)
   {
      int nl = listeners.size();
      for (int l = 0; l < nl; l++)
         ((LogListener) listeners.elementAt(l)).onMessage(msglevel, message);
   }
}
