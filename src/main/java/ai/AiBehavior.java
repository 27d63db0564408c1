package ai;

import game.GameHandler;

/**
 * provides basic abstract ai interface
 *
 */
public abstract class AiBehavior {
   
   /**
    * returns the action cost of performing the next action
    * 
    */
   public abstract int act(GameHandler owner);
}
