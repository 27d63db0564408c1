/*
 * Builds read-only information screens for a creature, the player or an item, each as a menu whose
 * first row is a block of formatted text. The constructors compose that text from the describe
 * helpers. The player version also adds rows that carry commands for the character dump,
 * inventory, equipment and quests. handleCommand either forwards the command of the selected row
 * or leaves the screen, picking the destination from parentMenu, the player's inventory and
 * whether a game is active. The item helpers are public and static, so they need no instance.
 */
package ui;

import core.Localiser;
import util.ColorUtil;
import platform.Options;
import game.ActionType;
import game.Creature;
import game.Entity;
import game.Equipment;
import game.GameCommand;
import game.GameHandler;
import game.Item;
import game.Player;
import game.ProgressionTracker;
import game.Stat;
import area.Effect;
import logging.Log;
import logging.Logger;
import java.util.Enumeration;

public class EntityInfoMenu extends MenuUI {

	private static Logger log = Log.getLogger("EntityInfoUI");

	/**
	 * The entity being shown; handleCommand compares it with the player and looks it up in the
	 * player's inventory to decide where to return.
	 */
	private Entity subject;
	/**
	 * Screen to go back to; when null, the return target is worked out from subject instead.
	 */
	private GameUI parentMenu;

	/**
	 * Creature screen: a single text row from describeEntity and no command rows.
	 */
	public EntityInfoMenu(GameHandler game, Creature creature, GameUI parentMenu) {
		super(creature.describe(), game, false);
		this.parentMenu = parentMenu;
		subject = creature;
		addItem(describeEntity(creature));
	}

	public EntityInfoMenu(GameHandler game, Player player, GameUI parentMenu) {
		super(player.describe(), game, false);
		this.parentMenu = parentMenu;
		subject = player;

		StringBuffer info = new StringBuffer();
		info.append(describeEntity(player));
		info.append("\n");
		// Magic resistance is charm value times 20, capped at 80: a charm of 3 shows 60%, and a
		// charm of 5 would give 100 but shows 80%.
		info.append(Localiser.get("MAGICRESISTANCE") + ": " +
				Math.min(player.getCharmValue() * 20, 80) + "%\n");
		info.append("\n");
		info.append(Localiser.get("CARRYING") + ": " + player.getInventory().size() + "/" + player.getCarryLimit() + "\n");
		int level = player.getRank();
		// Rank is followed by xp progress, and both xpAboveLevel and xpNeededForLevel are asked
		// about that same rank.
		info.append(Localiser.get("LEVEL") + ": " + level + " (" + player.xpAboveLevel(level) + "/" + player.xpNeededForLevel(level) + "xp)\n");
		info.append(Localiser.get("GOLD") + ": " + player.getGoldCount() + "\n");
		info.append(Localiser.get("DEPTH") + ": " + game.getWorld().getLevel() + "\n");
		if (player.isAlerted()) {
			info.append("\n");
			info.append(Localiser.get("CHEATER") + "\n");
		}
		info.append("\n");
		info.append(Localiser.get("TITLE_KILLTRACKER") + "\n");
		ProgressionTracker encounters = player.getEncounters();
		boolean killed = false;
		// Each tracked name with at least one kill is listed as "count x name", and names with
		// zero kills are skipped. The newline after an entry is added only while the enumeration
		// still has more names.
		for (Enumeration i = encounters.getNames(); i.hasMoreElements(); ) {
			String name = (String) i.nextElement();
			int count = encounters.killsOf(name);
			if (count > 0) {
				killed = true;
				info.append(count + " x " + name);
				if (i.hasMoreElements()) {
					info.append("\n");
				}
			}
		}
		// A dash is shown when no tracked name has a kill.
		if (!killed) {
			info.append("-");
		}

		addItem(info.toString());
		// Each of these rows carries a GameCommand as data, which handleCommand forwards when the
		// row is confirmed with MOVE_CENTER.
		addItemWithData(Localiser.get("MENU_SHARECHARDUMP"), GameCommand.RESERVED_6);
		addItemWithData(Localiser.get("MENU_INVENTORY"), GameCommand.INVENTORY);
		addItemWithData(Localiser.get("MENU_EQUIPMENT"), GameCommand.EQUIPMENT);
		addItemWithData(Localiser.get("MENU_QUESTS"), GameCommand.QUESTS);
	}

	/**
	 * Item screen; passing the item itself as comparison counts as no comparison, and a null
	 * holder skips the usability note.
	 */
	public EntityInfoMenu(GameHandler game, Item item, Item comparison, Creature holder, GameUI parentMenu) {
		super(item.getDisplayName(false), game, false);
		subject = item;
		this.parentMenu = parentMenu;
		addItem(describeFullItem(item, comparison, holder));
	}

	/**
	 * Starts from the template name, treating null as empty, and adds the flying note with a ". "
	 * separator only when some text comes before it.
	 */
	private final String describeBase(Creature creature) {
		String text = creature.getTemplateName();
		if (text == null) {
			text = "";
		}
		if (creature.isFlying()) {
			text += (text.length() > 0 ? ". " : "") + Localiser.get("DESC_FLYING");
		}
		if (creature.canOpenDoors()) {
		}
		return text;
	}

	private final String describeStats(Creature creature) {
		// The result is "a b{sep}c d\ne f": in compact mode sep splits the first four stats across
		// two lines, giving three lines in all; otherwise they share one line, giving two.
		String sep = (Options.isCompact() ? "\n" : " ");
		String attack = formatStat("{i:59}", creature.getHealth(), null);
		String defense = formatStat("{i:98}", creature.getStamina(), null);
		String magic = formatStat("{i:112}", creature.getMagic(), null);
		String speed = formatStat("{i:102}", creature.getAgility(), null);
		// The last two stats show current over base, e.g. current 7 and base 10 give "{i:116}
		// 7/10".
		String energy = formatStat("{i:116}", creature.getEnergy(), null) + "/" +
				+creature.getEnergy().getBase();
		String fatigue = formatStat("{i:71}", creature.getFatigue(), null) + "/" +
				creature.getFatigue().getBase();
		return attack + " " + defense + sep + magic + " " + speed + "\n" +
				energy + " " + fatigue;
	}

	private final String describeStatus(Creature creature) {
		// Joins the active conditions with ", " and returns an empty string when none apply.
		String status = "";
		if (creature.isPoisonedFlag()) {
			status += Localiser.get("STATUS_POISONED");
		}
		if (creature.isSlowed()) {
			status += (status.length() > 0 ? ", " : "") + Localiser.get("STATUS_SLOWED");
		}
		if (creature.isBurning()) {
			status += (status.length() > 0 ? ", " : "") + Localiser.get("STATUS_BURNING");
		}
		return status;
	}

	/**
	 * Joins base text, stats and status with blank lines between them, leaving out an empty base
	 * or status part; the stats part is always present.
	 */
	private final String describeEntity(Creature creature) {
		String description = "";
		String text = describeBase(creature);
		if (text.length() > 0) {
			description += text + "\n\n";
		}
		text = describeStats(creature);
		description += text + "\n\n";
		text = describeStatus(creature);
		if (text.length() > 0) {
			description += text + "\n";
		}
		return description;
	}

	/**
	 * Both formatLine overloads wrap the label in the {c:ffffff}...{c} markup, then add a colon
	 * and the value; formatNumber builds the same string for an int.
	 */
	private static String formatLine(String label, int value) {
		return formatLine(label, "" + value);
	}

	private static String formatLine(String label, String value) {
		return "{c:ffffff}" + label + ":{c} " + value;
	}

	private static String formatNumber(String label, int value) {
		return "{c:ffffff}" + label + ":{c} " + value;
	}

	/**
	 * Shows the current value after the name. With a comparison it appends current minus the
	 * comparison's current: 12 against 9 gives " (+3)" tagged {c:00ff00}, 9 against 12 gives "
	 * (-3)" tagged {c:ff0000}, and equal values give " (0)".
	 */
	private static String formatStat(String name, Stat stat, Stat comparison) {
		short base = stat.getCurrent();
		String text = name + " " + base;
		if (comparison != null) {
			int change = base - comparison.getCurrent();
			if (change > 0) {
				text += " ({c:00ff00}+" + change + "{c})";
			} else if (change < 0) {
				text += " ({c:ff0000}" + change + "{c})";
			} else {
				text += " (0)";
			}
		}
		return text;
	}

	/**
	 * MOVE_CENTER, EXIT, INVENTORY, MENU and MOVE_LEFT (unless the surface reserves the left key)
	 * are handled here, and every other command goes to MenuUI. Confirming a row that carries a
	 * command forwards that command to MenuUI; any other handled command leaves the screen.
	 */
	public int handleCommand(GameCommand cmd) {
		Creature player = game.getPlayer();
		if (cmd == GameCommand.MOVE_CENTER || cmd == GameCommand.EXIT ||
				cmd == GameCommand.INVENTORY || cmd == GameCommand.MENU ||
				(cmd == GameCommand.MOVE_LEFT && !surface.isLeftKeyReserved())
		) {
			GameCommand command = (GameCommand) getSelectedData();
			if (command != null && cmd == GameCommand.MOVE_CENTER) {
				return super.handleCommand(command);
			} else if (command == GameCommand.RESERVED_6 && cmd == GameCommand.MOVE_CENTER) {
				game.shareSummary();
			} else {
				// Return target: the explicit parent first, then the item menu if the subject is
				// in the player's inventory. After that, the player goes to the map, or to the
				// game menu outside an active game, and anything else goes to the map.
				if (parentMenu != null) {
					game.showScreen(parentMenu);
				} else if (player.getInventory().contains(subject)) {
					game.showScreen(new ItemMenuScreen(game, (Item) subject, player, null));
				} else {
					if (subject == player) {
						if (game.isGameActive()) {
							game.showMap();
						} else {
							game.showGameMenu();
						}
					} else {
						game.showMap();
					}
				}
			}
			return 0;
		} else {
			return super.handleCommand(cmd);
		}
	}

	protected String getDescription() {
		return getLabel(subject);
	}

	/**
	 * Ranged items get only the template name. For other items, the quality sentence is added only
	 * when the template name is empty and the item is equippable and can be equipped. After that,
	 * each effect, status flag and property appends its own " sentence." in a fixed order.
	 */
	public static String describeItem(Item item, Creature holder) {
		Stat attack = item.getHealth(), defense = item.getStamina(), magic = item.getMagic(),
				speed = item.getAgility(), energy = item.getFatigue(), fatigue = item.getEnergy();
		// A boost is current minus base, and its sentence is added only when the boost is positive
		// and the current value is above zero: current 5 over base 3 counts, while current 3 over
		// base 5 does not.
		int attackBoost = attack.getCurrent() - attack.getBase();
		int defenseBoost = defense.getCurrent() - defense.getBase();
		int magicBoost = magic.getCurrent() - magic.getBase();
		int speedBoost = speed.getCurrent() - speed.getBase();
		int energyBoost = energy.getCurrent() - energy.getBase();
		int fatigueBoost = fatigue.getCurrent() - fatigue.getBase();
		String itemDesc = item.getTemplateName();
		if (item.isRanged()) {
			return itemDesc;
		}
		StringBuffer description = new StringBuffer(itemDesc);
        	/* Equipment details */
		if (Equipment.isEquippable(item) && item.canEquip()) {
			if (itemDesc.length() == 0) {
				if (item.isDestroyed()) {
					description.append(" " + Localiser.format("DESC_ARTIFACT", item.getDisplayName(false)) + ".");
				} else if (Equipment.isBound(item) && item.getStatDeviation() != 0) {
					if (item.getStatDeviation() > 0) {
						description.append(" " + Localiser.format("DESC_HIGHQUALITY", item.getFullName(true)) + ".");
					} else if (item.getStatDeviation() < 0) {
						description.append(" " + Localiser.format("DESC_LOWQUALITY", item.getFullName(true)) + ".");
					}
				} else {
					description.append(" " + Localiser.format("DESC_NORMALQUALITY", item.getFullName(true)) + ".");
				}
			}
		}
		// Appends effect sentences for every action type keyed in the item's effect list.
		for (Enumeration i = item.getEffectList().keys(); i.hasMoreElements(); ) {
			ActionType actionType = (ActionType) i.nextElement();
			description.append(describeEffects(item, actionType));
		}
		if (item.hasStatus(34)) {
			description.append(" " + Localiser.get("DESC_ITEM_POISONIMMUNITY") + ".");
		}
		if (item.hasStatus(40)) {
			description.append(" " + Localiser.get("DESC_ITEM_IMMUNETOLIFEDRAIN") + ".");
		}
		if (item.hasStatus(41)) {
			description.append(" " + Localiser.get("DESC_ITEM_IMMUNETOSLOWING") + ".");
		}
		if (item.hasStatus(44)) {
			description.append(" " + Localiser.get("DESC_ITEM_IMMUNETODISARM") + ".");
		}
		if (item.isStunned()) {
			description.append(" " + Localiser.get("DESC_LIGHTSOURCE") + ".");
		}
		if (item.isTwoHanded()) {
			description.append(" " + Localiser.get("DESC_TWOHANDED") + ".");
		}
		if (attackBoost > 0 && attack.getCurrent() > 0) {
			description.append(" " + Localiser.get("DESC_ATTACKBOOST") + ".");
		}
		if (defenseBoost > 0 && defense.getCurrent() > 0) {
			description.append(" " + Localiser.get("DESC_DEFENSEBOOST") + ".");
		}
		if (magicBoost > 0 && magic.getCurrent() > 0) {
			description.append(" " + Localiser.get("DESC_MAGICBOOST") + ".");
		}
		if (speedBoost > 0 && speed.getCurrent() > 0) {
			description.append(" " + Localiser.get("DESC_SPEEDBOOST") + ".");
		}
		// The energy boost also needs the item to have charges.
		if (energyBoost > 0 && energy.getCurrent() > 0 && item.hasCharges()) {
			description.append(" " + Localiser.get("DESC_ENERGYBOOST") + ".");
		}
		if (fatigueBoost > 0 && fatigue.getCurrent() > 0) {
			description.append(" " + Localiser.get("DESC_HPBOOST") + ".");
		}
		if (item.isCharmed()) {
			description.append(" " + Localiser.get("DESC_MAGICRESISTANCE") + ".");
		}
		if (item.hasTransientEffect(item.category())) {
			description.append(" " + Localiser.get("DESC_AREAOFEFFECT") + ".");
		}
		if (!item.canEquip()) {
			description.append(" " + Localiser.get("DESC_UNENCHANTABLE") + ".");
		}
		if (item.hasStatus(38)) {
			description.append(" " + Localiser.get("DESC_USEONLYFULLYCHARGED") + ".");
		}
		// The unusable note needs a holder and is left out for heavy items.
		if (holder != null && !holder.canUse(item) && !item.isHeavy()) {
			description.append(" " + Localiser.get("DESC_UNUSABLE") + ".");
		}
		return description.toString();
	}

	/**
	 * Adds one sentence per active effect when the effect list allows the action type. The wording
	 * depends on whether the effect is friendly, else offensive, else neutral. Returns an empty
	 * string when the type is not allowed or no effect is active.
	 */
	private static String describeEffects(Item item, ActionType actionType) {
		String text = "";
		if (item.getEffectList().allows(actionType)) {
			for (Enumeration i = item.getEffectsFor(actionType); i.hasMoreElements(); ) {
				Effect effect = (Effect) i.nextElement();
				if (effect.isActive()) {
					if (effect.isFriendly()) {
						text += " " + Localiser.format("DESC_ITEMEFFECT_FRIENDLY", effect.getName()) + ".";
					} else if (effect.isOffensive()) {
						text += " " + Localiser.format("DESC_ITEMEFFECT_OFFENSIVE", effect.getName()) + ".";
					} else {
						text += " " + Localiser.format("DESC_ITEMEFFECT_NEUTRAL", effect.getName()) + ".";
					}
				}
			}
		}
		return text;
	}

	/**
	 * Builds the stat line only for equippable bound items, scrolls and containers, and returns an
	 * empty string for anything else. Passing the item itself as comparison counts as no
	 * comparison.
	 */
	public static String describeComparison(Item item, Item comparison) {
		Stat attack = item.getHealth(), defense = item.getStamina(), magic = item.getMagic(),
				speed = item.getAgility(), energy = item.getEnergy(), fatigue = item.getFatigue();
		if (comparison == item) {
			comparison = null;
		}
		// The stats are split across lines in compact mode, or when comparisons are enabled and
		// one is present.
		String sep = (Options.isCompact() || (Options.isComparisonShown() && comparison != null) ? "\n" : " ");
		String text = "";
		if ((Equipment.isEquippable(item) && Equipment.isBound(item)) || item.isScroll() || item.isContainer()) {
			String attackStat = formatStat("{i:59}", attack, (comparison != null ? comparison.getHealth() : null));
			String defenseStat = formatStat("{i:98}", defense, (comparison != null ? comparison.getStamina() : null));
			String magicStat = formatStat("{i:112}", magic, (comparison != null ? comparison.getMagic() : null));
			String speedStat = formatStat("{i:102}", speed, (comparison != null ? comparison.getAgility() : null));
			text += " " + attackStat + " " + defenseStat + sep + magicStat + " " + speedStat;
			// Energy and fatigue are listed only when their current value is non-zero.
			if (energy.getCurrent() != 0) {
				text += " " + formatStat("{i:116}", energy, (comparison != null ? comparison.getEnergy() : null));
			}
			if (fatigue.getCurrent() != 0) {
				text += " " + formatStat("{i:71}", fatigue, (comparison != null ? comparison.getFatigue() : null));
			}
			if (comparison != null) {
				text += "\n\n" + Localiser.format("COMPAREDTO", comparison.describe());
			}
		}
		return text;
	}

	/**
	 * Joins description, comparison and a details suffix, each non-empty part followed by a blank
	 * line, with the suffix always last.
	 */
	public static String describeFullItem(Item item, Item comparison, Creature holder) {
		StringBuffer description = new StringBuffer();
		String text = describeItem(item, holder);
		if (text.length() > 0) {
			description.append(text);
			description.append("\n\n");
		}
		text = describeComparison(item, comparison);
		if (text.length() > 0) {
			description.append(text);
			description.append("\n\n");
		}

		StringBuffer suffix = new StringBuffer();

		/* Item details */

		if (item.isSellable()) {
			// Sellable items open the suffix with the price and a blank line.
			suffix.append("{i:46} ");
			suffix.append(item.value());
			suffix.append("\n\n");
		}

		ActionType actionType = item.category();

		if (!item.isRanged()) {
			// Non-ranged items show the scaled tier under the weight label.
			suffix.append(formatNumber(Localiser.get("WEIGHT"), item.getScaledTier()));
		}

		// Charges show the count over the base of the fatigue stat, e.g. 2/5.
		if (item.hasCharges()) {
			suffix.append("\n");
			suffix.append(Localiser.get("CHARGES"));
			suffix.append(": ");
			suffix.append(item.getCharges());
			suffix.append("/");
			suffix.append(item.getFatigue().getBase());
		}

		boolean classWand = item.isWand();
		boolean classScroll = item.isScroll();
		boolean classContainer = item.isContainer();

		if (classWand || classScroll || classContainer) {
			suffix.append("\n\n");
			suffix.append(formatLine(Localiser.get("DAMAGE"), item.getShield()));
		}

		if (classWand) { // Wands strike in melee.
			int energyCost = ActionType.MELEE.getEnergy();
			// energyReq comes from priceAt for the action's energy, and both the speed label and
			// the percentage compare it with that energy.
			int energyReq = item.priceAt(energyCost);
			suffix.append("\n\n");
			suffix.append(formatLine(Localiser.get("ATTACKSPEED"), actionSpeedText(energyReq, energyCost)));
			suffix.append(" (");
			// The percentage uses integer division and needs a non-zero energyCost: cost 100 and
			// requirement 120 show 120% (rated slow), and cost 90 and requirement 87 show 96%,
			// truncated from 96.7.
			suffix.append(100 * energyReq / energyCost);
			suffix.append("%)");
		} else if (classScroll) { //	Scrolls are ranged attacks with item-specific range.
			int energyCost = ActionType.MISSILE.getEnergy();
			int energyReq = item.priceAt(energyCost);
			suffix.append("\n\n");
			suffix.append(formatLine(Localiser.get("ATTACKSPEED"), actionSpeedText(energyReq, energyCost)));
			suffix.append(" (");
			suffix.append(100 * energyReq / energyCost);
			suffix.append("%)\n\n");
			// Scrolls add a range line from chargesFor(holder).
			suffix.append(formatLine(Localiser.get("MAXRANGE"), item.chargesFor(holder)));
		} else if (item.isFood()) {
			suffix.append("\n\n");
			suffix.append(formatLine(Localiser.get("CASTCOST"), item.getEffectList().getCost(item.category())));
			if (item.fitsFilter(actionType) && !item.blocksFilter(actionType)) {
				suffix.append("\n");
				suffix.append(formatLine(Localiser.get("MAXRANGE"), item.chargesFor(holder)));
			}
		} else if (item.isCharm() || item.isAmmo()) {
			if (item.fitsFilter(actionType) && !item.blocksFilter(actionType)) {
				suffix.append("\n\n");
				suffix.append(formatLine(Localiser.get("MAXRANGE"), item.chargesFor(holder)));
			}
		}

		description.append(suffix);
		return description.toString();
	}

	private static String actionSpeedText(int energyReq, int energyCost) {
		String qualifier;
		// Thresholds are checked from slowest to fastest, so the first match wins. Requirements
		// between 0.95 and 1.05 times the cost fall through to average. For example, with a cost
		// of 100, a requirement of 70 or less is very fast, 95 or less is fast, 105 or more is
		// slow and 130 or more very slow.
		if (energyReq >= ColorUtil.round(ColorUtil.multiply(ColorUtil.parse("1.3"), ColorUtil.toNumber(energyCost)))) {
			qualifier = "ACTIONSPEED_VERYSLOW";
		} else if (energyReq >= ColorUtil.round(ColorUtil.multiply(ColorUtil.parse("1.05"), ColorUtil.toNumber(energyCost)))) {
			qualifier = "ACTIONSPEED_SLOW";
		} else if (energyReq <= ColorUtil.round(ColorUtil.multiply(ColorUtil.parse("0.7"), ColorUtil.toNumber(energyCost)))) {
			qualifier = "ACTIONSPEED_VERYFAST";
		} else if (energyReq <= ColorUtil.round(ColorUtil.multiply(ColorUtil.parse("0.95"), ColorUtil.toNumber(energyCost)))) {
			qualifier = "ACTIONSPEED_FAST";
		} else {
			qualifier = "ACTIONSPEED_AVERAGE";
		}
		return Localiser.get(qualifier);
	}

}
