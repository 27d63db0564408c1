/*
 * Presents the stat choices for a pending level-up and applies the one picked. The constructor
 * formats one label per stat into shared static fields and lists only the rows whose growth
 * applies to the player's current rank. onSelect identifies the chosen row by matching its text
 * against those same labels, raises the stat, posts a message, clears the level-up state and
 * returns to the map.
 */
package ui;

import core.Localiser;
import dungeon.EntityData;
import game.Creature;
import game.GameCommand;
import game.GameHandler;
import game.Player;
import logging.Log;
import logging.Logger;

public class GainLevelMenu extends MenuUI {

	private static Logger log = Log.getLogger("GainLevelMenuUI");

	/**
	 * These are shared by all instances and rewritten by every constructor call, and onSelect
	 * matches row text against them.
	 */
	public static String attackLabel = "";
	public static String defenseLabel = "";
	public static String magicLabel = "";
	public static String speedLabel = "";
	public static String hitpointsLabel = "";
	public static String energyLabel = "";

	public GainLevelMenu(GameHandler game) {
		super(Localiser.get("TITLE_SELECTSTAT"), game, false);
		Player player = game.getPlayer();
		attackLabel = Localiser.format("INCREASE_ATTACK", "+" + 1);
		defenseLabel = Localiser.format("INCREASE_DEFENSE", "+" + 1);
		magicLabel = Localiser.format("INCREASE_MAGIC", "+" + 1);
		speedLabel = Localiser.format("INCREASE_SPEED", "+" + 1);
		hitpointsLabel = Localiser.format("INCREASE_HITPOINTS", "+" + 3);
		energyLabel = Localiser.format("INCREASE_ENERGY", "+" + 3);

		EntityData p = player.getTemplate();
		// Each option appears only if the stat's growth falls on this rank.
		if (player.isStatGainLevel(p.defenceVariance)) {
			addItem(attackLabel);
		}
		if (player.isStatGainLevel(p.accuracyVariance)) {
			addItem(defenseLabel);
		}
		if (player.isStatGainLevel(p.evasionVariance)) {
			addItem(magicLabel);
		}
		if (player.isStatGainLevel(p.speedVariance)) {
			addItem(speedLabel);
		}
		if (player.isStatGainLevel(p.healthVariance)) {
			addItem(hitpointsLabel);
		}
		if (player.isStatGainLevel(p.manaVariance)) {
			addItem(energyLabel);
		}
	}

	public int handleCommand(GameCommand cmd) {
		// Left and right are consumed here and never reach MenuUI.
		if (cmd == GameCommand.MOVE_LEFT || cmd == GameCommand.MOVE_RIGHT) {
			return 0;
		}
		return super.handleCommand(cmd);
	}

	protected int onSelect() {
		Player player = game.getPlayer();
		String selected = getSelectedText();
		// The chosen row is found by prefix match in this order, and the first match wins. The
		// hitpoints row adds 3 to the energy stat and the energy row adds 3 to the fatigue stat.
		// If no label matches, no stat changes, but the level-up is still cleared.
		if (selected.startsWith(attackLabel)) {
			player.getHealth().add(1);
			player.addMessage(Localiser.format("ATTACK_INCREASED", player.getHealth().getCurrent()));
		} else if (selected.startsWith(defenseLabel)) {
			player.getStamina().add(1);
			player.addMessage(Localiser.format("DEFENSE_INCREASED", player.getStamina().getCurrent()));
		} else if (selected.startsWith(magicLabel)) {
			player.getMagic().add(1);
			player.addMessage(Localiser.format("MAGIC_INCREASED", player.getMagic().getCurrent()));
		} else if (selected.startsWith(speedLabel)) {
			player.getAgility().add(1);
			player.addMessage(Localiser.format("SPEED_INCREASED", player.getAgility().getCurrent()));
		} else if (selected.startsWith(hitpointsLabel)) {
			player.getEnergy().add(3);
			player.addMessage(Localiser.format("HP_INCREASED", player.getEnergy().getCurrent()));
		} else if (selected.startsWith(energyLabel)) {
			player.getFatigue().add(3);
			player.addMessage(Localiser.format("ENERGY_INCREASED", player.getFatigue().getCurrent()));
		}
		player.clearLevelUp();
		game.showMap();
		return 0;
	}

	protected String getDescription() {
		return getCreatureLabel((Creature) game.getPlayer());
	}

}
