/*
 * Lists every game command with its key slots and lets the player rebind one by selecting it. The
 * constructor collects and sorts the commands once. onSelect clears both slots of the chosen
 * command and turns on editing, after which handleKey stores incoming key codes into the primary
 * slot, then the alternate slot. Once both are filled, editing ends, the list scrolls to the end
 * and the bindings are written to storage. Every change rebuilds the rows through refreshList and
 * describeBinding.
 */
package ui;

import core.DwellerUtils;
import core.Localiser;
import platform.KeyEvent;
import game.GameCommand;
import game.GameHandler;
import java.util.Enumeration;
import java.util.Vector;
import logging.Log;
import logging.Logger;

public class KeyBindingMenu extends MenuUI {

   private static Logger LOG = Log.getLogger("DefineKeysUI");

   /**
    * GameCommand objects, sorted once in the constructor; row order follows this order.
    */
   private Vector bindings = new Vector();
   /**
    * While true, handleKey turns key presses into slot assignments instead of menu navigation.
    */
   private boolean editing = false;

   public KeyBindingMenu(GameHandler game) {
      super("", game, false);

      GameCommand.collectAll(bindings);
      DwellerUtils.sortVector(bindings);

      this.setTitle(Localiser.get("TITLE_COMMANDS"));
      this.refreshList(-1);
   }

   /**
    * refreshList passes slotFree as true only for the selected command, so its empty slot shows "[
    * ]" while other empty slots show "[?]". The alternate slot is only described when the primary
    * slot is fixed, and a command with both slots fixed gets the colour markup and the KEY_LOCKED
    * text.
    */
   protected String describeBinding(GameCommand command, boolean slotFree) {
      String prefix = command.getDisplayName() + ": ";
      String commandString;
      if (command.isSlotFixed()) {
         commandString = prefix + "*" + game.getFirstTileName(command) + "*";

      } else if (command.hasSlot()) {
         commandString = prefix + game.getFirstTileName(command);

      } else if (slotFree) {
         commandString = prefix + "[ ]";
         // Once the primary slot has shown "[ ]", an empty alternate slot shows "[?]".
         slotFree = false;
      } else {
         commandString = prefix + "[?]";
      }

      if (command.isSlotFixed()) {
         if (command.isAltSlotFixed()) {
            commandString += " *" + game.getSecondTileName(command) + "*";

         } else if (command.hasAltSlot()) {
            commandString += " " + game.getSecondTileName(command);

         } else if (slotFree) {
            commandString += " [ ]";

         } else {
            commandString += " [?]";
         }
      }

      if (command.isSlotFixed() && command.isAltSlotFixed()) {
         commandString = "{c:787878}" + commandString;
         commandString += " " + Localiser.get("KEY_LOCKED");
      }

      return commandString;
   }

   private void refreshList(int selectedIndex) {
      // Read before clearItems, since the rows carrying the data are about to be replaced.
      GameCommand selected = (GameCommand) getSelectedData();

      this.clearItems();

      Enumeration bindingEnum = bindings.elements();
      while (bindingEnum.hasMoreElements()) {
         GameCommand command = (GameCommand) bindingEnum.nextElement();

         this.addItemWithData(describeBinding(command, command == selected), command);
      }

      // -1, as passed by the constructor, skips reselecting a row.
      if (selectedIndex != -1) {
         this.selectIndex(selectedIndex);
      }
   }

   @Override
   protected int onSelect() {
      editing = true;

      GameCommand command = (GameCommand) getSelectedData();
      command.clearSlot();
      command.clearAltSlot();

      // Rebuilds at the same index so the cleared slots show at once.
      refreshList(this.getSelectedIndex());
      return 0;
   }

   @Override
   public boolean handleKey(KeyEvent key) {
      // Already consumed keys are reported handled without changing anything.
      if (key.consumed) {
         return true;
      }

      if (!editing) {
         return super.handleKey(key);
      }

      GameCommand command = (GameCommand) getSelectedData();
      if (!command.hasSlot()) {
         // When the primary slot is not fixed the same key also fills the alternate slot, so one
         // press finishes editing; a fixed primary slot waits for a second key.
         command.setSlot(key.keyCode);

         if (!command.isSlotFixed()) {
            command.setAltSlot(key.keyCode);
         }
      } else if (!command.hasAltSlot()) {
         command.setAltSlot(key.keyCode);
      }

      this.refreshList(this.getSelectedIndex());

      // Editing stays on while either slot is still empty.
      editing = !command.hasSlot() || !command.hasAltSlot();
      if (!editing) {
         scrollToEnd();
         saveBindings();
      }
      // Returns true while editing so the key is not used for anything else.
      return true;
   }

   /**
    * A failed save is passed to game.handleError rather than thrown to the caller.
    */
   private void saveBindings() {
      try {
         GameCommand.save(game.getStorage());

      } catch (Exception e) {
         game.handleError("Unable to save keybindings", e);
      }
   }
}
