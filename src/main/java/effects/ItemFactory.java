/*
 * Creates items from randomly picked templates and may enchant them with extra effects and stat
 * increments. Every template choice goes through EntityFactory.selectTemplate without depth
 * randomising, so unique templates already handed out are skipped. createItemFromTemplate
 * registers each new unique. createItemAt picks a template from the map's level and theme, finds a
 * floor spot inside a rectangle and places the item there. Each create method returns null when no
 * template qualifies.
 */
package effects;

import area.Effect;
import core.Position;
import core.Rng;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.Faction;
import dungeon.ThemeDataHandler;
import game.ActionType;
import game.GameMap;
import game.Item;
import game.Stat;
import logging.Log;
import logging.Logger;

public class ItemFactory extends EntityFactory
{
   private static Logger log = Log.getLogger("ItemFactory");

   public static final void createItems(int n, int prio1, GameMap map, int x1,
         int y1, int x2, int y2)
   {
      // Each call works on its own; a call that finds no template or no floor spot yields no item,
      // so fewer than n items may appear.
      for (int i = 0; i < n; i++)
         createItemAt(map, x1, y1, x2, y2, 0, prio1);
   }

   private static final EntityData pickTemplate(final int lvl, Faction f,
         int prio)
   {
      // Always admits templates that carry flag 16.
      return pickTemplateFrom(lvl, f, prio, true);
   }

   /**
    * Select randomly from the list of items
    */
   private static final EntityData pickTemplateFrom(final int lvl, Faction f,
         int prio, boolean allow16)
   {
      return selectTemplate(EntityDataHandler.getItems(), lvl, f, prio, allow16,
            false);
   }

   public static final EntityData pickTemplateAt(final int kind,
         final int dlvl, Faction f, int prio, boolean factor1)
   {
      EntityData[] entities = null;
      // A kind of -1 selects from all items instead of from one kind.
      if (kind == -1)
         entities = EntityDataHandler.getItems();
      else
         entities = EntityDataHandler.getEntitiesOfKind(kind);

      return selectTemplate(entities, dlvl, f, prio, factor1, false);
   }

   private static final EntityData pickTemplateByName(final int lvl,
         String[] owners, int prio, boolean allow16)
   {
      int cnt = 0;
      Faction f;
      EntityData rtmplt = null;
      // An empty owners array skips the loop and returns null.
      for (int i = 0; i < owners.length; i++)
      {
         cnt++;
         // The pick is replaced with chance 1 in cnt, and each replacement calls selectTemplate
         // again, which may return null and overwrite an earlier result.
         if (Rng.nextIntRange(1, cnt) <= 1)
         {
            f = ThemeDataHandler.byName(owners[i]);
            rtmplt = selectTemplate(EntityDataHandler.getItems(), lvl, f, prio,
                  allow16, false);
         }
      }
      return rtmplt;
   }

   public static final boolean enchant(Item all,
         final int mod, final int mult, boolean addEffects)
   {
      // Items that cannot be equipped are left untouched and report false.
      if (!all.canEquip())
         return false;
      boolean modified = false;
      int m = 0;
      final EntityData tmplt = all.getTemplate();
      int t = tmplt.effects.length;
      Effect e;
      ActionType ag = all.category();
      // Keeps adding template effects while addEffects holds; the chance to continue is
      // recomputed from how many effects the item has.
      while (addEffects && t > 0)
      {
         e = tmplt.effects[Rng.nextIndex(t - 1)];
         if (!all.containsEffect(e, ag))
         {
            all.addEffect(e, ag);
            modified = true;
         }
         // m becomes 1 once the loop runs at all, which adds 1 to every stat increment rolled
         // below.
         m = 1;
         int cnt = all.getEffectList().effectCount(ag);
         // decay
         addEffects = Rng.nextBoolean(10 + cnt * 5);
      }

      final boolean hp_d = all.isHealthDominant();
      final boolean sp_d = all.isStaminaDominant();
      final boolean mp_d = all.isMagicDominant();
      final boolean sl_d = all.isAgilityDominant();

      // A dominant stat rolls with twice the mult; createItemFromTemplate passes mod -1 and mult
      // 2, so a dominant stat uses 4.
      final int hp_i = m + Rng.nextIntBell(mod, hp_d ? (mult * 2) : mult);
      final int sp_i = m + Rng.nextIntBell(mod, sp_d ? (mult * 2) : mult);
      final int mp_i = m + Rng.nextIntBell(mod, mp_d ? (mult * 2) : mult);
      final int sl_i = m + Rng.nextIntBell(mod, sl_d ? (mult * 2) : mult);
      // The shield increment is rolled only for templates with nonzero resistance; otherwise it
      // stays 0, and the shield step below is skipped.
      final int acb_i = (tmplt.resistance != 0) ? m
            + Rng.nextIntBell(mod, mult) : 0;

      final Stat hp;
      final Stat sp;
      final Stat mp;
      final Stat jp;
      hp = all.getHealth();
      sp = all.getStamina();
      mp = all.getMagic();
      jp = all.getAgility();

      int acb = all.getShield();

      // Each *_l is how far a stat already sits from its base, in either direction.
      int hp_l = hp.getCurrent() - hp.getBase();
      hp_l = Math.abs(hp_l);
      int sp_l = sp.getCurrent() - sp.getBase();
      sp_l = Math.abs(sp_l);
      int mp_l = mp.getCurrent() - mp.getBase();
      mp_l = Math.abs(mp_l);
      int sl_l = jp.getCurrent() - jp.getBase();
      sl_l = Math.abs(sl_l);
      int acb_l = acb - tmplt.resistance;
      acb_l = Math.abs(acb_l);

      int v;
      // v grows with the square of that distance, is halved for a dominant stat and is at least 1.
      // For example, current 7 over base 4 gives a distance of 3 and v 9, or 4 when dominant. An
      // increment is applied only if it is nonzero and below max(2, half the template's matching
      // value), so defence 10 allows hp_i up to 4.
      v = Math.max(1, (hp_l * hp_l) / ((hp_d) ? 2 : 1));
      if (hp_i < Math.max(2, tmplt.defence / 2) && hp_i != 0
            && Rng.nextBoolean(v))
      {
         hp.addCapped(hp_i);
         modified = true;
      }
      v = Math.max(1, (sp_l * sp_l) / ((sp_d) ? 2 : 1));
      if (sp_i < Math.max(2, tmplt.accuracy / 2) && sp_i != 0
            && Rng.nextBoolean(v))
      {
         sp.addCapped(sp_i);
         modified = true;
      }
      v = Math.max(1, (mp_l * mp_l) / ((mp_d) ? 2 : 1));
      if (mp_i < Math.max(2, tmplt.evasion / 2) && mp_i != 0
            && Rng.nextBoolean(v))
      {
         mp.addCapped(mp_i);
         modified = true;
      }
      v = Math.max(1, (sl_l * sl_l) / ((sl_d) ? 2 : 1));
      if (sl_i < Math.max(2, tmplt.speed / 2) && sl_i != 0
            && Rng.nextBoolean(v))
      {
         jp.addCapped(sl_i);
         modified = true;
      }

      // Unlike the four stats, the shield distance gets no halving.
      v = Math.max(1, (acb_l * acb_l));
      if (acb_i < Math.max(2, tmplt.resistance / 2) && acb_i != 0
            && Rng.nextBoolean(v))
      {
         all.addShield(acb_i);
         modified = true;
      }

      return modified;
   }

   public static final Item createItemByNames(int dlvl, String[] owners, int prio)
   {
      return createItemByNames(dlvl, owners, prio, true);
   }

   public static final Item createItem(final int dlvl, Faction f, int prio,
         boolean factor1)
   {
      EntityData t = pickTemplateFrom(dlvl, f, prio, factor1);

      // null when no template qualifies.
      return t == null ? null : createItemFromTemplate(t, dlvl, false, false);
   }

   public static final Item createItemByNames(int dlvl, String[] owners, int prio,
         boolean factor1)
   {
      EntityData t = pickTemplateByName(dlvl, owners, prio, factor1);

      return t == null ? null : createItemFromTemplate(t, dlvl, false, false);
   }

   public static final Item createItemAt(GameMap map, int x1, int y1, int x2,
         int y2, int dlvl, int prio)
   {
      log.debug("createItem()");
      // Level and theme come from the map, not from the dlvl argument.
      final EntityData tmplt = pickTemplate(map.getLevel(), map.getTheme(), prio);
      log.debug("createItem() tmplt = " + tmplt);
      if (tmplt == null)
         return null;
      // Unique registration happens only in createItemFromTemplate, after a floor spot is found,
      // so a failed placement uses up no unique template.
      final Position pos = map.findFloorSpots(x1, y1, x2, y2);
      log.debug("createItem() pos = " + pos);
      if (pos == null)
         return null;
      Item item = createItemFromTemplate(tmplt, map.getLevel(), false, false);
      log.debug("createItem() item = " + item);
      map.placeItemAt(item, pos);
      return item;
   }

   public static final Item createItemFromTemplate(EntityData tmplt, int dlvl,
         boolean n, boolean permanent)
   {
      Item item = new Item(tmplt, permanent);

      // Unique items register their template so it isn't picked again.
      if (item.isUnique())
         add(tmplt);

      // Status 37 multiplies the level by twice dlvl, e.g. level 3 at dlvl 4 becomes 24.
      if (item.hasStatus(37))
         item.setLevel((item.getLevel() * (dlvl + dlvl)));

      if (item.canEquip())
      {
         // Both chances scale with the template's sortOrder. enchant runs when either holds and n
         // is false, and it adds template effects only when addEffects came up.
         boolean addEffects = Rng.nextBoolean(2 + tmplt.sortOrder / 5);
         boolean apply = Rng.nextBoolean(5 + tmplt.sortOrder / 2);

         if (!n && (apply || addEffects))
            enchant(item, -1, 2, addEffects);
      }

      return item;
   }
}
