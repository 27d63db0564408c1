package org.zendedor.dweller.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zendedor.dweller.j2me.GamePlay.closeModals;
import static org.zendedor.dweller.j2me.GamePlay.find;
import static org.zendedor.dweller.j2me.GamePlay.lastMessage;
import static org.zendedor.dweller.j2me.GamePlay.modal;
import static org.zendedor.dweller.j2me.GamePlay.placePlayer;
import static org.zendedor.dweller.j2me.GamePlay.press;
import static org.zendedor.dweller.j2me.GamePlay.pressUntil;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dungeon.EntityData;
import dungeon.EntityDataHandler;
import game.Creature;
import game.GameHandler;
import game.Player;
import game.mode.TargetingMode;
import ui.BirthUI;
import ui.DebugMenu;
import ui.GameMenuUI;
import ui.GainLevelMenu;
import ui.GameOverUI;
import ui.MapUI;
import ui.MenuUI;
import ui.menu.BaseMenu;

/**
 * Starts the MIDlet again on the record store the jobs test left, in a JVM of its own: the saved
 * game goes on, then the player dies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResumeTest
{
	private static GameHandler game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = GamePlay.start(false);
	}

	@Test
	public void r1StartingAgainContinuesTheSavedGame() throws Exception
	{
		pressUntil('5', MapUI.class);
		Player player = game.getPlayer();
		// The file holds x, y and level as three ints in that order; Java evaluates the
		// concatenation left to right, so the reads line up with the player's x, y and level.
		DataInputStream saved = new DataInputStream(new FileInputStream("target/saved-player"));
		assertEquals(saved.readInt() + "," + saved.readInt() + " on " + saved.readInt(),
				player.getX() + "," + player.getY() + " on " + game.getWorld().getLevel());
		saved.close();
	}

	/**
	 * Relies on the name order fixed on the class: r1 has already brought the saved game up on the
	 * map.
	 */
	@Test
	public void r2DeathShowsTheGameOverScreenAndSummary() throws Exception
	{
		closeModals();
		press(-6);
		for (int i = 0; i < 5; i++)
		{
			press('8');
		}
		press('5');
		MenuUI debug = (MenuUI) pressUntil(0, DebugMenu.class);
		// At most 60 steps down, so a menu without the entry cannot hang the test; the next press
		// then picks whatever is selected.
		for (int i = 0; i < 60 && !"Kill me".equals(debug.getSelectedText()); i++)
		{
			press('8');
		}
		press('5');
		pressUntil(0, GameOverUI.class);
		assertTrue(!game.isGameActive());
		// Waits at most 20 × 100 ms = 2 s for the menu to come up over the game-over screen before
		// pressing into it.
		for (int i = 0; i < 20 && !(modal() instanceof BaseMenu); i++)
		{
			Thread.sleep(100);
		}
		press('8', '8', '5');
		MenuUI dump = (MenuUI) pressUntil(0, MenuUI.class);
		assertTrue(dump != null);
	}

	/**
	 * Puts the player the given number of cells left of a creature of the given name, other than
	 * not, healed, so the monsters that fight him do not end the game first.
	 */
	private static Creature nearCreature(String name, int distance, Creature not)
	{
		Creature creature = find(name, not);
		placePlayer(creature.getX() - distance, creature.getY());
		// Full energy each time, so the player outlives the fights the test sets up.
		game.getPlayer().getEnergy().set(100);
		return creature;
	}

	/** Takes the key's item, aimed at the nearest hostile creature (or moved with the given keys), and uses it. */
	private static void useOn(int key, int... cursor) throws Exception
	{
		press(key);
		closeModals();
		press(cursor);
		press('5');
		// A kill can raise the player a level, and that opens a menu that one more press closes.
		if (game.getCurrentScreen() instanceof GainLevelMenu)
		{
			press('5');
		}
		MapUI map = (MapUI) pressUntil(0, MapUI.class);
		// If the map is still aiming after the use, this press leaves aiming, so the next step
		// starts from plain map control.
		if (map.getMoveController() instanceof TargetingMode)
		{
			press(-7);
		}
	}

	/** Arrows reach a few cells; at the first level a spell or a trinket reaches the next cell. */
	@Test
	public void r3ArrowsSpellsAndTrinketsHitTheTarget() throws Exception
	{
		// r2 ended the game, so this test begins a new one through the game menu and the birth
		// screen.
		pressUntil(-7, GameMenuUI.class);
		for (int i = 0; i < 10 && !(modal() instanceof BaseMenu); i++)
		{
			press('5');
		}
		press('5');
		pressUntil(0, BirthUI.class);
		press('8', '5', '8', '5');
		pressUntil(0, MapUI.class);
		for (int i = 0; i < 10 && modal() != null; i++)
		{
			press('5');
		}
		Player player = game.getPlayer();
		// the Mage's kit leaves room to carry more: the iron key is picked up
		placePlayer(29, 3);
		press('6', '5');
		assertEquals(lastMessage(), 1, player.getInventory().countOf(EntityDataHandler.findItem("IRON_KEY")));
		EntityData arrows = EntityDataHandler.findItem("ARROWS");
		int shots = player.getInventory().countOf(arrows);

		Creature rat = nearCreature("Rat", 3, null);
		int health = rat.getEnergy().getCurrent();
		useOn('f');
		assertEquals(shots - 1, player.getInventory().countOf(arrows));
		assertTrue(rat.getEnergy().getCurrent() < health);

		int mana = player.getFatigue().getCurrent();
		int most = player.getFatigue().getBase();
		Creature bat = nearCreature("Bat", 1, null);
		// the bat outlives the spell, so no level gained fills the mana up again
		bat.getEnergy().set(100);
		health = bat.getEnergy().getCurrent();
		useOn('z');
		assertTrue(player.getFatigue().getCurrent() < mana);
		assertTrue(bat.getEnergy().getCurrent() < health);
		// a spell costs mana, not the most mana; one the target cannot take costs nothing
		assertEquals(most, player.getFatigue().getBase());
		mana = player.getFatigue().getCurrent();
		assertEquals(0, player.castSpell(game.getWorld(), player, dungeon.EffectDataHandler.findEffect("FIREBALL"), 0, false, false));
		assertEquals(mana, player.getFatigue().getCurrent());

		// Passing the first rat skips it, so the wand is tried on a rat that is still unhurt.
		Creature other = nearCreature("Rat", 1, rat);
		health = other.getEnergy().getCurrent();
		EntityData wand = EntityDataHandler.findItem("WAND");
		int charges = player.getInventory().findFirstOf(wand).getCharges();
		useOn('r');
		assertTrue(lastMessage(), other.getEnergy().getCurrent() < health);
		assertEquals(charges - 1, player.getInventory().findFirstOf(wand).getCharges());
	}

	/** Hostile monsters fight back; one that kills the player ends on the game-over screen. */
	@Test
	public void r4DyingInAFightEndsTheGameAndTheGameOverMenuStartsANewOne() throws Exception
	{
		Player player = game.getPlayer();
		placePlayer(7, 6);
		// At most three tries from this cell; the loop stops as soon as the level is no longer 1.
		for (int i = 0; i < 3 && game.getWorld().getLevel() == 1; i++)
		{
			press('5');
			closeModals();
		}
		// the player waits beside a goblin, which wakes and attacks
		for (int i = 0; i < 60 && game.isGameActive(); i++)
		{
			// The goblin moves, so it is found again each turn; energy 1 lets a single hit kill,
			// and 60 turns bound the wait.
			Creature goblin = find("Goblin", null);
			placePlayer(goblin.getX() - 1, goblin.getY());
			player.getEnergy().set(1);
			press('5');
		}
		pressUntil(0, GameOverUI.class);
		assertTrue(lastMessage(), player.isDead());
		for (int i = 0; i < 20 && !(modal() instanceof BaseMenu); i++)
		{
			press('5');
		}
		press('8', '5');
		pressUntil(0, BirthUI.class);
	}
}
