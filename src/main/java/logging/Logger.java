package logging;

/**
 * This class provides the functionality of a logger. By calling the debug(),
 * warn(String message) or error(String message) methods messages are provided
 * to all registered listeners to process. To register a listener its necessary
 * to register it with the Log class.
 */
public class Logger
{

   /**
    * Prefixes from Log.getLogger already end in a space, so the message follows directly.
    */
   private final String prefix;

   private final StringBuffer buffer = new StringBuffer();

   public Logger(String prefix)
   {
      this.prefix = prefix;
   }

   public final void debug(String message)
   {
      emit(0, message);
   }

   public final void warn(String message)
   {
      emit(2, message);
   }

   public final void error(String message)
   {
      emit(3, message);
   }

   /**
    * Synchronized because the shared buffer is reused across calls.
    */
   private final synchronized void emit(int level, String message)
   {
      // Higher numbers are more severe; a message passes only when its level does not exceed
      // Log.getLevel().
      if (level > Log.getLevel())
      {
         return;
      }
      buffer.delete(0, buffer.length());
      buffer.append(System.currentTimeMillis());
      buffer.append(" ");
      buffer.append(prefix);
      buffer.append(message);
      Log.publish(level, buffer.toString());
   }
}
