/*
 * Tracks which unique entity templates have already been handed out and picks random templates
 * from an array, weighted by sortOrder. The uniques list is static state shared by all callers.
 * selectTemplate skips every template in it. save writes it as a short count followed by each
 * template key, and load clears the list and rebuilds it from those keys.
 */
package effects;

import dungeon.Dungeon;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.Faction;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import logging.Log;
import logging.Logger;
import core.Rng;

public abstract class EntityFactory
{
   private static Logger log = Log.getLogger("EntityFactory");

   private static Vector uniques = new Vector();

   public static void load(DataInputStream in) throws IOException
   {
      clear();

      String key;
      EntityData d;
      final int nid = in.readShort();
      for (int id = 0; id < nid; id++)
      {
         key = in.readUTF();
         // Keys with no matching template are dropped, so the reloaded list can be shorter than
         // the stored count.
         d = EntityDataHandler.findItem(key);
         if (d != null)
            uniques.addElement(d);
      }
   }

   public static void save(DataOutputStream out) throws IOException
   {
      out.writeShort(uniques.size());
      for (Enumeration e = uniques.elements(); e.hasMoreElements();)
         out.writeUTF(((EntityData) e.nextElement()).key);
   }

   public static void clear()
   {
      uniques.removeAllElements();
   }

   public static void add(EntityData d)
   {
      uniques.addElement(d);
   }

   public static boolean contains(EntityData d)
   {
      return uniques.contains(d);
   }

   public static final EntityData selectTemplate(EntityData[] entities,
         final int dlvl, Faction f, int prio, boolean factor1,
         boolean randomise)
   {
      // Priorities below 1 are raised to 1, so every weight passed on is positive.
      prio = Math.max(1, prio);
      EntityData rtmplt = null;
      // The level used for the depth check never exceeds Dungeon.getDepth().
      final int d = Math.min(dlvl, Dungeon.getDepth());
      int cnt = 0;
      int freq;
      int tdepth;
      for (int i = 0; i < entities.length; i++)
      {
         if ((f == null || entities[i].appliesTo(f))
               && entities[i].sortOrder > 0
               && (!entities[i].hasFlag(16) || factor1)
               && !contains(entities[i]))
         {
            freq = entities[i].sortOrder * prio;

            tdepth = entities[i].depth;
            int ff = entities[i].frequency;

            if (randomise && tdepth != ff)
            {
               if (Rng.nextBoolean(10))
                  tdepth = Math.max(2, tdepth - Rng.nextIntBell(1, 2));
            }

            // An entry qualifies only when the level lies within depth..frequency, e.g. depth 3
            // and frequency 6 admit levels 3 to 6. Weights 2 then 3 give cnt 2 then 5, and the
            // second entry replaces the first when nextIntRange(1, 5) is 3 or less.
            if (d >= tdepth && d <= ff && freq > 0)
            {
               cnt += freq;
               if (Rng.nextIntRange(1, cnt) <= freq)
                  rtmplt = entities[i];
            }
         }
      }
      // null when no entry passed the filters.
      return rtmplt;
   }

}
