/*
 * A debug screen built on MenuUI that lists tools, game info, stored data sizes and system info,
 * and runs the picked tool by matching the selected row's text in onSelect. The mode field tracks
 * which list is showing: 0 is the main menu, 1 and 2 are the plain and enchanted item lists, and 3
 * is the level list. refresh and onSelect both read mode, and count carries how many copies an
 * item list creates. Tool rows that touch the player or map are only listed while a game is
 * active.
 */
package ui;

import area.Effect;
import core.Direction;
import core.Position;
import platform.Storage;
import dungeon.CellData;
import dungeon.Dungeon;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.Level;
import effects.ItemFactory;
import effects.WorldGenerator;
import game.ActionType;
import game.Creature;
import game.Entity;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;
import java.util.Enumeration;
import actors.QueueNode;
import logging.Log;
import logging.Logger;

public class DebugMenu extends MenuUI {

   private static Logger LOG = Log.getLogger("DebugUI");

   /**
    * Which list is on screen: 0 main menu, 1 plain item list, 2 enchanted item list, 3 level list;
    * onSelect falls back to it when the selected text matches no tool label.
    */
   private int mode = 0;
   /**
    * Copies made per pick in an item list; only showItemList sets it, with 1, 10 or 100, so it is
    * never below 1.
    */
   private int count = 1;

   public DebugMenu(GameHandler game) {
      super("DEBUG", game, false);
   }

   @Override
   public void refresh() {
      // stay on an open item list, otherwise rebuild the main menu

      if (mode == 1) {
         showItemList(false, count);

      } else if (mode == 2) {
         showItemList(true, count);

      } else {
         // Mode 3, the level list, also lands here, so a refresh while picking a level returns to
         // the main menu and resets mode to 0.
         buildMenu();
      }
   }

   /**
    * Every label added here is matched by exact string in onSelect, so renaming a row needs the
    * same change there.
    */
   private void buildMenu() {
      mode = 0;
      GameMap map = game.getWorld();

      this.clearItems();
      this.setTitle("DEBUG");

      addItem("TOOLS:");
      addItem("Show log");
      if (game.isGameActive()) {
         addItem("Send mail");
         addItem("Query adjacent cells");
         addItem("Query actor queue");
         addItem("Create item");
         addItem("Create itemx10");
         addItem("Create itemx100");
         addItem("Create enchanted item");
         addItem("Create random items around me");
         // Levels at 1 or below get no upward moves, so onSelect never asks for a level above the
         // top one.
         if (map.getLevel() > 1){
            addItem("Move up");
            addItem("Move to surface");
         }
         addItem("Move to");

         // The branch rows rely on the current level having branch links, which Move down, Move to
         // stairs and the branch walk in onSelect all use.
         if (map.getMapInfo().hasBranch()){
            addItem("Move down");
            addItem("Move to stairs");
            addItem("Move to next branch level");
         }
         addItem("Move to bottom");

         addItem("Gain character level");
         addItem("X-Ray Vision");
         addItem("Heal Me");
         addItem("God mode");
         addItem("Un-God mode");
         addItem("Autoplay");
         addItem("Kill adjacent");
         addItem("Kill all non uniques");
         addItem("Clear adjacent");
         addItem("Genocide");
         addItem("Get rich");
         addItem("Almost kill me (1 HP left)");
         addItem("Kill me");
         addItem("Blink");
         addItem("Add messages");
         addItem("Evolve map");
         addItem("Reveal hidden");
         addItem("Reduce magic");
      }
      // Listed even without an active game, unlike the tools above.
      addItem("Delete all data");

      addItem("");
      addItem("GAME INFO:");
      addItem("Active game: " + game.isGameActive());
      addItem("Save game: " + game.hasSaveFile());
      if (game.isGameActive()) {
         addItem("Valid map: " + map.isValid());
      }

      Storage storage = game.getStorage();
      String[] keys = storage.list();

      addItem("");
      addItem("STORED DATA (" + storage.getFreeBytes() + " bytes left):");
      // storage.list may return null, shown as a single "No stored data" row instead of entries.
      if (keys != null) {
         for (int i = 0; i < keys.length; i++) {
            long size = storage.getSize(keys[i]);
            addItem(keys[i] + " " + size + " bytes");
         }

      } else {
         addItem("No stored data");
      }

      addItem("");
      addItem("SYSTEM INFO:");
      addItem("Touch " + surface.isTouch());
      addItem("Free memory " + Runtime.getRuntime().freeMemory());
      addItem("Total memory " + Runtime.getRuntime().totalMemory());
      addItem("Canvas dimensions " + surface.getWidth() + "x" + surface.getHeight());
   }

   /**
    * Each row carries its Level as data, and mode 3 tells onSelect to read it back and move there.
    */
   private void buildLevelList() {
      mode = 3;
      this.clearItems();

      Enumeration mapEnum = Dungeon.getLevels();
      while (mapEnum.hasMoreElements()) {
         Level map = (Level) mapEnum.nextElement();
         addItem(map.getName()).setData(map);
      }
   }

   private void showItemList(boolean create, int amount) {
      // Stored so refresh can rebuild the same list with the same amount.
      count = amount;
      if (create) {
         mode = 2;
         setTitle("Create enchanted item");

      } else {
         mode = 1;
         setTitle("Create item");
      }
      this.clearItems();

      int size = EntityDataHandler.getItemCount();
      for (int i = 0; i < size; i++) {
         EntityData item = EntityDataHandler.getItem(i);

         // Row text is the tile markup, the effect name for the item's kind, the item's name, then
         // every effect name of every attack type appended with no separator.
         String text = "{i:" + item.tile + "} " + EntityDataHandler.getEffectName(item.kind) + "->" + item.getName(0) + " ";
         Enumeration typeEnum = item.attackType.keys();
         while (typeEnum.hasMoreElements()) {
            ActionType type = (ActionType) typeEnum.nextElement();
            Enumeration enumeration = item.attackType.effectsOf(type);
            while (enumeration.hasMoreElements()) {
               Effect effect = (Effect) enumeration.nextElement();
               text += effect.getName();
            }
         }

         // The EntityData rides on the row so onSelect can build new Items from it.
         this.addItem(text).setData(item);
      }
   }

   /**
    * Tests the selected text against each tool label in turn; rows in the item and level lists
    * match none of them and reach the mode checks at the end. Returns 1 only after Kill me and 0
    * on every other path.
    */
   @Override
   protected int onSelect() {
      Player player = game.getPlayer();
      GameMap map = game.getWorld();
      String text = getSelectedText();

      int playerX = player.getX();
      int playerY = player.getY();

      if (text.equals("Query adjacent cells")) {
         listAdjacentTiles();
      } else if (text.equals("Query actor queue")) {
         listActors();
      } else if (text.equals("Show log")) {
         game.showLogDialog("LOG");
      } else if (text.equals("Create enchanted item")) {
         showItemList(true, 1);
      } else if (text.equals("Create item")) {
         showItemList(false, 1);
      } else if (text.equals("Create itemx10")) {
         showItemList(false, 10);
      } else if (text.equals("Create itemx100")) {
         showItemList(false, 100);
      } else if (text.equals("Create random items around me")) {
         // Covers the 3x3 block around the player, the player's own cell included, with one call
         // per cell whose area is that single cell.
         for (int x = playerX - 1; x <= playerX + 1; x += 1) {
            for (int y = playerY - 1; y <= playerY + 1; y += 1) {
               ItemFactory.createItems(1, 0, map, x, y, x, y);
            }
         }
         game.showMap();

      } else if (text.equals("Move up")) {
         player.markAlerted();

         Level premap1 = map.getMapInfo();
         Level premap2 = premap1.getLevelAbove();
         game.moveToMap(premap2, false);

      } else if (text.equals("Move to surface")) {
         player.markAlerted();
         game.moveToMap(Dungeon.getSurface(), false);

      } else if (text.equals("Move down")) {
         player.markAlerted();

         Level premap1 = map.getMapInfo();
         // Follows the first downward link, index 0.
         Level premap2 = premap1.getLevelBelow(0);
         game.moveToMap(premap2, false);
      } else if (text.equals("Move to bottom")) {
         player.markAlerted();
         game.moveToMap(Dungeon.getBottom(), false);

      } else if (text.equals("Move to next branch level")) {
         player.markAlerted();
         Level current = map.getMapInfo();
         // Follows the first branch link of each level until it reaches a level with exactly two
         // branch links and moves there; e.g. from A whose link leads to B with one link, then to
         // C with two, the player lands on C. Reaching a level with no branch stops the walk
         // without moving.
         while (true) {
            if (!current.hasBranch()) {
               break;
            }
            current = Dungeon.getLevel(current.getBranchLinks()[0]);
            if (current.getBranchLinks().length == 2) {
               game.moveToMap(current, false);
               break;
            }
         }
         return 0;

      } else if (text.equals("Move to stairs")) {
         player.markAlerted();

         // A null stair leaves the player where they are.
         Position stair = map.getStair(0);
         if (stair != null) {
            map.moveCreature(player, stair.getX(), stair.getY());
         }

      } else if (text.equals("Move to")) {
         player.markAlerted();
         // Only swaps in the level list; the actual move happens when a level row is picked, in
         // the mode 3 branch below.
         buildLevelList();

      } else if (text.equals("Evolve map")) {
         player.markAlerted();
         WorldGenerator.evolve(map, 2000);
         game.showMap();

      } else if (text.equals("Reveal hidden")) {
         // Searches a fixed 35x35 square from (0,0) to (34,34), with no source entity.
         for (int x = 0; x < 35; x++) {
            for (int y = 0; y < 35; y++) {
               map.applyTileEffect(null, ActionType.SEARCH, x, y);
            }
         }
         game.showMap();

      } else if (text.equals("Reduce magic")) {
         player.markAlerted();
         player.getMagic().add(10);

      } else if (text.equals("Gain character level")) {
         player.markAlerted();

         int exp = player.getExperience();
         // Adds just the gap to the next rank's threshold; e.g. 120 experience and a threshold of
         // 200 adds 80, leaving exactly 200.
         player.addExperience(player.experienceForLevel(player.getRank() + 1) - exp);

      } else if (text.equals("X-Ray Vision")) {
         player.markAlerted();
         player.setCooldown(Integer.MAX_VALUE);
         player.setStance((byte) 35);

      } else if (text.equals("Blink")) {
         // Looks for an open spot in the 5x5 box centred on the player; if none is found the
         // player stays put but the map is still redrawn.
         Position pos = map.findOpenSpots(playerX - 2, playerY - 2, playerX + 2, playerY + 2);
         if (pos != null) {
            map.moveCreature(player, pos.getX(), pos.getY());
         }
         game.showMap();
      } else if (text.equals("Autoplay")) {
         game.showMap();
         game.startAutoPlay();

      } else if (text.equals("Add messages")) {
         game.showMap();
         for (int i = 0; i < 10; i += 1) {
            player.addMessage("Lorem ipsum messsage " + i);
         }

      } else if (text.equals("Genocide")) {
         // Each pass walks a fresh enumeration; when removeCreature returns false the pass breaks
         // and starts over, and the loop ends only after a pass in which every removal returned
         // true.
         boolean done = false;
         do {
            done = true;
            Enumeration entEnum = map.getEntities();
            while (entEnum.hasMoreElements()) {
               Entity ent = (Entity) entEnum.nextElement();
               if (ent.isMonster()) {
                  Creature creature = (Creature) ent;
                  creature.wakeUpIfHit();
                  if (!map.removeCreature(creature)) {
                     done = false;
                     break;
                  }
               }
            }
         } while (!done);

         game.showMap();

         return 0;
      } else if (text.equals("Kill adjacent")) {
         // Kill everything next to the player, sparing the player

         for (int x = playerX - 1; x <= playerX + 1; x += 1) {
            for (int y = playerY - 1; y <= playerY + 1; y += 1) {
               Entity ent = map.getCreature(x, y);
               if (ent != null) {
                  if (ent != player) {
                     // Sets energy to 0 instead of removing the creature from the map.
                     ent.getEnergy().setValue(0);
                  }
               }
            }
         }
         game.showMap();

      } else if (text.equals("Kill all non uniques")) {
         boolean done = false;
         // Same restart-on-failure scan as Genocide, limited to entities that are not unique.
         do {
            done = true;
            Enumeration entEnum = map.getEntities();
            while (entEnum.hasMoreElements()) {
               Entity ent = (Entity) entEnum.nextElement();
               if (ent.isMonster()) {
                  if (!ent.isUnique()) {
                     Creature creature = (Creature) ent;
                     creature.wakeUpIfHit();
                     if (!map.removeCreature(creature)) {
                        done = false;
                        break;
                     }
                  }
               }
            }
         } while (!done);

         game.showMap();

         return 0;
      } else if (text.equals("Clear adjacent")) {
         for (int x = playerX - 1; x <= playerX + 1; x += 1) {
            for (int y = playerY - 1; y <= playerY + 1; y += 1) {
               // Resets all nine cells, including the one under the player.
               map.resetTile(x, y);
            }
         }
         game.showMap();

      } else if (text.equals("Get rich")) {
         player.markAlerted();
         player.addGold(10000);

      } else if (text.equals("Heal Me")) {
         player.markAlerted();
         // Restores energy to its base value.
         player.getEnergy().setValue(player.getEnergy().getBase());

      } else if (text.equals("God mode")) {
         player.markAlerted();
         // Adds 50 to four stats; Un-God mode below takes 50 from only three of them and leaves
         // energy as it is.
         player.getHealth().add(50);
         player.getStamina().add(50);
         player.getMagic().add(50);
         player.getEnergy().add(50);

      } else if (text.equals("Un-God mode")) {
         player.markAlerted();
         player.getHealth().add(-50);
         player.getStamina().add(-50);
         player.getMagic().add(-50);

      } else if (text.equals("Delete all data")) {
         Storage storage = game.getStorage();
         String[] keys = storage.list();
         if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
               storage.delete(keys[i]);
            }
            // Rebuilds the menu so the stored data section shows the deletions; skipped when the
            // list was null.
            refresh();
         }

      } else if (text.equals("Almost kill me (1 HP left)")) {
         // suicide but don't kill the character

         game.showMap();
         // Takes off all but one point; e.g. 30 gives val 29 and leaves 1.
         int val = player.getEnergy().getCurrent() - 1;
         player.getEnergy().addCapped(-val);
         return 0;

      } else if (text.equals("Kill me")) {
         // suicide

         game.showMap();
         // The only path returning 1.
         player.getEnergy().setValue(0);
         return 1;

      } else if (mode == 1 || mode == 2) {
         player.markAlerted();
         Item item2 = null;
         for (int i = 0; i < count; i++) {
            // The second argument is true for the plain list and false for the enchanted one.
            item2 = new Item((EntityData) getSelectedData(), mode == 1);
            if (mode == 2) {
               ItemFactory.enchant(item2, -1, 2, true);
            }

            // Every copy goes on the player's own cell.
            game.getWorld().placeItem(item2, playerX, playerY);
         }

         // Names only the last item made; count is at least 1, so item2 is set by now.
         player.addMessage(count + "x" + item2.getFullName(false) + " appears at your feet!");
         game.showMap();

         // Only the mode resets here, so the item list stays visible until the next refresh
         // rebuilds the main menu.
         mode = 0;

      } else if (mode == 3) {
         // Reset before moving so a later refresh shows the main menu.
         mode = 0;
         Level level = (Level) getSelectedData();
         game.moveToMap(level, false);
         game.showMap();
      }

      return 0;
   }

   /**
    * Opens a separate ACTORS menu with one row per queue node, using each node's toString in
    * enumeration order.
    */
   private void listActors() {
      MenuUI menu = new MenuUI("ACTORS", game, false);

      GameMap map = game.getWorld();

      Enumeration listEnum = map.getActorEnumeration();
      while (listEnum.hasMoreElements()) {
         QueueNode node = (QueueNode) listEnum.nextElement();

         menu.addItem(node.toString());
      }

      game.showScreen(menu);
   }

   /**
    * Opens a separate menu with one multi-line row per neighbouring cell inside the map, in
    * Direction.ALL order, under a header row giving the player's position.
    */
   private void listAdjacentTiles() {
      MenuUI menu = new MenuUI("ADJACENT TILES", game, false);

      GameMap map = game.getWorld();
      Entity player = game.getPlayer();
      int x = player.getX();
      int y = player.getY();

      menu.addItemFirst("Player at " + x + ":" + y);

      String text;
      for (int i = 0; i < Direction.ALL.length; i += 1) {
         Direction direction = Direction.ALL[i];

         x = player.getX() + direction.dx;
         y = player.getY() + direction.dy;

         if (map.isInside(x, y)) {
            Entity creature = map.getCreature(x, y);
            Entity item = map.getItem(x, y);
            CellData cell = map.getTile(x, y);
            // Each row holds the cell id, flags from isFree, isWallBlocked and isOpaque, then
            // creature and item lines.
            text = "At (" + x + ":" + y + " " + direction.label + ")\n";
            text += "cell: " + cell.cellId + "\n";
            if (map.isFree(x, y)) {
               text += "PASSABLE ";
            }
            if (map.isWallBlocked(x, y)) {
               text += "BLOCKLOS ";
            }
            if (map.isOpaque(x, y)) {
               text += "SPECIAL ";
            }
            if (creature != null) {
               text += "\n" + "Creature = " + creature.getId() + " " + creature.describe();
            } else if (creature == null && map.hasCreature(x, y)) {
               text += "\nWARN: Creature with id " + map.getCreatureId(x, y) + " should exist but does not!";
            } else {
               text += "\nCreature = NONE";
            }
            if (item != null) {
               text += "\n" + "Item = " + item.getId() + " " + item.getDisplayName(false);
            } else if (item == null && map.hasItem(x, y)) {
               text += "\nWARN: Item should exist but does not!";
            } else {
               text += "\nItem = NONE";
            }
            menu.addItem(text);
         }
      }

      this.game.showScreen(menu);
   }
}
