package org.zendedor.dweller.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.zendedor.dweller.j2me.GamePlay.closeModals;
import static org.zendedor.dweller.j2me.GamePlay.find;
import static org.zendedor.dweller.j2me.GamePlay.lastMessage;
import static org.zendedor.dweller.j2me.GamePlay.modal;
import static org.zendedor.dweller.j2me.GamePlay.placePlayer;
import static org.zendedor.dweller.j2me.GamePlay.press;
import static org.zendedor.dweller.j2me.GamePlay.pressUntil;
import static org.zendedor.dweller.j2me.GamePlay.shown;

import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dungeon.EntityDataHandler;
import game.Creature;
import game.GameCommand;
import game.GameHandler;
import game.GameMap;
import game.Item;
import game.Player;
import game.ui.StatusIconBar;
import game.ui.UiComponent;
import quest.Quest;
import ui.BirthUI;
import ui.DebugMenu;
import ui.EntityInfoMenu;
import ui.EquipmentMenu;
import ui.GainLevelMenu;
import ui.GameOverUI;
import ui.GameMenuUI;
import ui.InventoryScreen;
import ui.ItemMenuScreen;
import ui.KeyBindingMenu;
import ui.LanguageSelectUI;
import ui.LoadingUI;
import ui.MapUI;
import ui.MenuUI;
import ui.QuestDetailsUI;
import ui.QuestListUI;
import ui.SettingsMenu;
import ui.menu.BaseMenu;
import ui.menu.ItemMenu;
import ui.menu.NpcMenu;

/**
 * The jobs of the game, played in order in one run of the MIDlet with the keys a player presses:
 * 2/4/6/8 and 1/3/7/9 move or scroll, 5 selects, the left soft key (-6) opens the menu, the right
 * one (-7) goes back. The first level holds the elder (4,3), the trader (10,3), two rats, and the
 * stairs down under the player's start (7,6), the iron key (30,3), the door it unlocks (26,13)
 * and the amulet behind it (26,18).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
	private static GameHandler game;

	/**
	 * One game serves the whole class. Each job starts from the state the one before left, so the
	 * s01 to s15 name order is the play order.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		// A fresh record store is needed so the language choice and the hero screens appear.
		game = GamePlay.start(true);
	}

	/** Main menu rows, with no game running and the debug mode on. */
	private static final int NEW_GAME = 0, SETTINGS = 1, ABOUT = 2, SEND_LOG = 4, DEBUG = 5;

	/** Opens the main menu over the game menu and picks the given row. */
	private static void mainMenu(int row) throws Exception
	{
		pressUntil(0, GameMenuUI.class);
		// Up to 10 presses of 5, because the game menu may not take the key at once.
		for (int i = 0; i < 10 && !(modal() instanceof BaseMenu); i++)
		{
			press('5');
		}
		// Rows are reached from the top with the down key, so row n takes n presses.
		press8(row);
		press('5');
	}

	private static void press8(int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			press('8');
		}
	}

	/** Scrolls the current menu down to the first row whose text starts with the given one. */
	private static void scrollTo(String text) throws Exception
	{
		MenuUI menu = (MenuUI) game.getCurrentScreen();
		// Starts from the first row, so the search does not depend on where the selection was
		// left. It gives up after 40 presses.
		menu.selectFirst();
		for (int i = 0; i < 40; i++)
		{
			String row = menu.getSelectedText();
			if (row != null && row.startsWith(text))
			{
				return;
			}
			press('8');
		}
		throw new AssertionError("no row " + text);
	}

	/** Scrolls the current menu down to the first row that holds an item of the given key. */
	private static void scrollToItem(String key) throws Exception
	{
		MenuUI menu = (MenuUI) game.getCurrentScreen();
		menu.selectFirst();
		for (int i = 0; i < 40; i++)
		{
			Object data = menu.getSelectedData();
			if (data instanceof Item && ((Item) data).getTemplate().key.equals(key))
			{
				return;
			}
			press('8');
		}
		throw new AssertionError("no item " + key);
	}

	/** Puts the player to the left of the creature. */
	private static void standLeftOf(Creature creature)
	{
		// From there, pressing 6 moves into the creature.
		placePlayer(creature.getX() - 1, creature.getY());
	}

	@Test
	public void s01StartShowsLoadingThenStoryThenLanguageChoice() throws Exception
	{
		assertTrue(game.isInitialized());
		// the intro story shows on its own grey backdrop
		assertEquals(0xff333333, pressUntil('5', LoadingUI.class).getBackdrop());
		// Pressing 5 skips through the story.
		pressUntil('5', LanguageSelectUI.class);
	}

	@Test
	public void s02LanguageIsPickedAndKept() throws Exception
	{
		pressUntil(0, LanguageSelectUI.class);
		// The second entry is sv. Below, 5 alone on the reopened list gives en.
		press('8', '5');
		pressUntil(0, GameMenuUI.class);
		assertEquals("sv", game.getSettings().getString("DEFAULTLANGUAGE"));
		mainMenu(SETTINGS);
		pressUntil(0, SettingsMenu.class);
		scrollTo("Language");
		press('5');
		pressUntil(0, LanguageSelectUI.class);
		press('5');
		pressUntil(0, GameMenuUI.class);
		assertEquals("en", game.getSettings().getString("DEFAULTLANGUAGE"));
	}

	@Test
	public void s03AboutShowsTheVersion() throws Exception
	{
		mainMenu(ABOUT);
		MenuUI about = (MenuUI) pressUntil(0, MenuUI.class);
		StringBuffer text = new StringBuffer();
		// Only the selected text can be read, so 20 rows are selected one after another.
		for (int i = 0; i < 20; i++)
		{
			about.selectIndex(i);
			text.append(about.getSelectedText()).append('\n');
		}
		assertTrue(text.toString(), text.toString().indexOf("1.0.0") >= 0);
		press(-7);
		pressUntil(0, GameMenuUI.class);
	}

	@Test
	public void s04SettingsToggleAndKeysAreRedefined() throws Exception
	{
		mainMenu(SETTINGS);
		pressUntil(0, SettingsMenu.class);
		boolean hints = game.getSettings().isHelpShown();
		scrollTo("Hints");
		press('5');
		assertEquals(!hints, game.getSettings().isHelpShown());
		press('5');
		assertEquals(hints, game.getSettings().isHelpShown());

		// taps move the player by default, and the row says so and switches it
		scrollTo("Tap to move");
		MenuUI settings = (MenuUI) game.getCurrentScreen();
		assertEquals("Tap to move: on", settings.getSelectedText());
		assertTrue(game.getSettings().isTapToMoveDisabled());
		press('5');
		assertEquals("Tap to move: off", settings.getSelectedText());
		assertFalse(game.getSettings().isTapToMoveDisabled());
		press('5');
		assertTrue(game.getSettings().isTapToMoveDisabled());

		scrollTo("Keys");
		press('5');
		pressUntil(0, KeyBindingMenu.class);
		scrollTo("Inventory");
		// The inventory is bound to 'w' here, and itemActions in s09 opens it with that key.
		press('5', 'w');
		assertEquals('w', GameCommand.INVENTORY.getSlot());
		// Two backs: one leaves the key menu, the other leaves the settings.
		press(-7);
		press(-7);
		pressUntil(0, GameMenuUI.class);
	}

	@Test
	public void s05NewGamePutsThePlayerOnTheFirstLevel() throws Exception
	{
		mainMenu(NEW_GAME);
		BirthUI birth = (BirthUI) pressUntil(0, BirthUI.class);
		press('5');
		// the hero is followed by the choice of the game mode
		assertFalse(game.isGameActive());
		assertEquals("Levels are made anew each time", birth.getSelectedText());
		// The mode list opens on its first entry; 8 then 5 picks the second.
		press('8', '5');
		pressUntil(0, MapUI.class);
		assertTrue(game.isGameActive());
		assertEquals(1, game.getWorld().getLevel());
		// Closes the modals that open over the map when the game starts.
		closeModals();
		// the view is centred on the player's cell, the row below it where the bars take room
		core.Position target = ((MapUI) game.getCurrentScreen()).getTargetPos();
		assertEquals(game.getPlayer().getX(), target.getX());
		assertTrue(target.toString(), Math.abs(target.getY() - game.getPlayer().getY()) <= 1);
	}

	@Test
	public void s06ExploreWallsDoorsGoldAndStairs() throws Exception
	{
		GameMap map = game.getWorld();
		Player player = game.getPlayer();
		assertEquals(7, player.getX());
		// From x 7, six steps left reach only x 2. The sixth meets the wall, which gives the
		// message.
		press('4', '4', '4', '4', '4', '4');
		assertEquals(2, player.getX());
		assertEquals("Wall is in the way.", lastMessage());
		assertTrue(shown(), shown().contains("Wall is in the way."));
		// After 4 s the message is gone from the screen, though it stays in the log.
		Thread.sleep(4000);
		assertFalse(shown().contains("Wall is in the way."));

		press('6', '6', '6', '6', '6', '6', '6', '6', '6', '6');
		assertEquals(12, player.getX());
		int door = map.getFloorId(13, 6);
		// Stepping into the closed door at 13,6 changes its floor but leaves the player at 12.
		press('6');
		assertEquals(12, player.getX());
		assertTrue(map.getFloorId(13, 6) != door);

		int gold = player.getGoldCount();
		// On this map 8 raises y and 2 lowers it: the player goes from 12,6 to 9,8, over the gold.
		press('4', '4', '4', '8', '8');
		assertEquals(9, player.getX());
		assertEquals(8, player.getY());
		assertTrue(player.getGoldCount() > gold);

		press('2', '2', '4', '4');
		assertEquals(7, player.getX());
		assertEquals(6, player.getY());
		// a cell two rows away counts more steps than one next to the player; the walled-in edge
		// of the map has none
		assertTrue(core.PathFinder.stepsTo(map, player, 9, 8) > core.PathFinder.stepsTo(map, player, 8, 7));
		// -1 means no path.
		assertEquals(-1, core.PathFinder.countSteps(map, player, 0, 6, 2, 6));
		// an item is not pushed onto a cell that holds another one
		Item apple = new Item(EntityDataHandler.findItem("APPLE"), true);
		Item bread = new Item(EntityDataHandler.findItem("BREAD"), true);
		map.placeItem(apple, 4, 6);
		map.placeItem(bread, 5, 6);
		assertFalse(map.moveItem(bread, 4, 6));
		assertTrue(map.getItem(4, 6) == apple && map.getItem(5, 6) == bread);
		map.removeItem(apple);
		map.removeItem(bread);
		// the status marker is as wide as the icons it draws
		StatusIconBar marker = new StatusIconBar();
		marker.setStatus(player);
		marker.onChanged(null, null);
		final int[] icons = new int[1];
		marker.renderContent((platform.Graphics) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { platform.Graphics.class }, (proxy, method, args) -> {
					icons[0] += method.getName().equals("drawStatusIcon") ? 1 : 0;
					return null;
				}));
		// The width must equal the drawStatusIcon calls times the icon spacing.
		assertEquals(icons[0] * UiComponent.canvas.iconSpacing(), marker.getWidth());
		// The stairs lie under the start cell, 7,6.
		takeStairs();
		assertEquals(2, game.getWorld().getLevel());
		takeStairs();
		assertEquals(1, game.getWorld().getLevel());
		assertEquals(7, game.getPlayer().getX());

		// with the default settings a tap on the map right of the player takes him there
		long turn = game.getTurn();
		J2meCanvas canvas = (J2meCanvas) game.getPlatform().getCanvas();
		// Taps near the right edge, halfway down the screen.
		GamePlay.tap(canvas.getWidth() - 10, canvas.getHeight() / 2);
		Thread.sleep(200);
		assertTrue(game.getPlayer().getX() > 7);
		assertTrue(game.getTurn() > turn);
	}

	/** Presses 5 on the stairs; an item that happens to lie there is picked up first. */
	private static void takeStairs() throws Exception
	{
		int level = game.getWorld().getLevel();
		// Up to 3 presses: a first 5 may pick up an item lying there, and closeModals shuts the
		// menu that opens.
		for (int i = 0; i < 3 && game.getWorld().getLevel() == level; i++)
		{
			press('5');
			closeModals();
		}
	}

	@Test
	public void s07FightKillsGiveExperienceAndALevel() throws Exception
	{
		Player player = game.getPlayer();
		int rank = player.getRank();
		int kills = 0;
		boolean levelled = false;
		// Finds a rat again after each kill, since a dead one leaves the world; at most 5 kills.
		for (Creature rat = find("Rat", null); rat != null && kills < 5; rat = find("Rat", null))
		{
			standLeftOf(rat);
			// Up to 20 attacks per rat.
			for (int i = 0; i < 20 && game.getWorld().containsEntity(rat); i++)
			{
				press('6');
			}
			kills++;
			// The level-up menu can appear after a kill; 5 takes its first choice.
			if (game.getCurrentScreen() instanceof GainLevelMenu)
			{
				press('5');
				levelled = true;
			}
		}
		assertTrue(kills >= 2);
		assertTrue(lastMessage(), player.getExperience() > 0);
		assertTrue(levelled);
		assertTrue(player.getRank() > rank);
		assertFalse(player.isLevelUpPending());
		pressUntil(0, MapUI.class);

		// a copy of a changed creature keeps its new template
		Creature changed = find("Trader", null);
		changed.setTemplate(EntityDataHandler.findEntity("ORC"));
		assertTrue(changed.copy().isEquivalentTo(changed));
		// The trader's template is restored so later jobs meet the usual trader.
		changed.setTemplate(changed.getOriginalTemplate());
	}

	/** Walks the player onto the cell and picks up what lies there. */
	private static void pickUpAt(int x, int y) throws Exception
	{
		placePlayer(x - 1, y);
		press('6', '5');
	}

	private static Quest quest(String key)
	{
		for (Enumeration e = game.getPlayer().getQuests(); e.hasMoreElements();)
		{
			Quest quest = (Quest) e.nextElement();
			if (quest.getDefinition().getId().equals(key))
			{
				return quest;
			}
		}
		return null;
	}

	@Test
	public void s08QuestsAreTakenListedAndHandedIn() throws Exception
	{
		Player player = game.getPlayer();
		GameMap map = game.getWorld();
		// The RATS quest is gone once s07 has killed the rats.
		assertNull("the rats are killed", quest("RATS"));
		assertNotNull(quest("KING"));

		press('q');
		QuestListUI quests = (QuestListUI) pressUntil(0, QuestListUI.class);
		assertEquals("The orc king (0/1)", quests.getSelectedText());
		press('5');
		pressUntil(0, QuestDetailsUI.class);
		assertTrue(shown(), shown().contains("Kill the orc king"));
		press(-7);
		pressUntil(0, MapUI.class);

		Creature elder = find("Elder", null);
		standLeftOf(elder);
		press('6');
		assertTrue(modal() instanceof NpcMenu);
		// 8, 8, 5 picks the third row of the elder's menu. Here it gives the amulet quest; in the
		// second visit below it hands the quest in.
		press('8', '8', '5');
		assertNotNull(quest("AMULET"));

		pickUpAt(30, 3);
		assertNotNull(player.getInventory().findFirstOf(EntityDataHandler.findItem("IRON_KEY")));
		int locked = map.getFloorId(26, 13);
		// The player stands above the door at 26,13, so the '8' that follows steps into it and
		// uses the key up.
		placePlayer(26, 12);
		press('8');
		assertTrue(lastMessage(), map.getFloorId(26, 13) != locked);
		// a message wider than the screen breaks into rows that each fit it
		assertTrue(GamePlay.rowsOf(lastMessage()) > 1);
		assertNull(player.getInventory().findFirstOf(EntityDataHandler.findItem("IRON_KEY")));
		pickUpAt(26, 18);
		assertTrue(quest("AMULET").isComplete());
		// Picking up shows the item menu, and back closes it.
		assertTrue(modal() instanceof ItemMenu);
		press(-7);

		int potions = player.getInventory().countOf(EntityDataHandler.findItem("POTION"));
		standLeftOf(elder);
		press('6');
		assertTrue(modal() instanceof NpcMenu);
		press('8', '8', '5');
		assertNull(lastMessage(), quest("AMULET"));
		assertTrue(player.getInventory().countOf(EntityDataHandler.findItem("POTION")) > potions);
	}

	private static int count(Creature owner, String key)
	{
		return owner.getInventory().countOf(EntityDataHandler.findItem(key));
	}

	/**
	 * Opens the inventory (on the key the settings job bound to it), its list of all items and the
	 * action menu of the given one.
	 */
	private static void itemActions(String key) throws Exception
	{
		press('w');
		InventoryScreen inventory = (InventoryScreen) pressUntil(0, InventoryScreen.class);
		// The inventory may reopen on a sub-list, so back goes to its root first.
		if (!inventory.isInventoryRoot())
		{
			press(-7);
		}
		// 5 opens the list of all items.
		press('5');
		scrollToItem(key);
		press('5');
		pressUntil(0, ItemMenuScreen.class);
	}

	@Test
	public void s09InventoryUseEquipAndDrop() throws Exception
	{
		Player player = game.getPlayer();
		GameMap map = game.getWorld();
		int bread = count(player, "BREAD");
		itemActions("BREAD");
		scrollTo("Use");
		press('5');
		pressUntil(0, MapUI.class);
		assertEquals(bread - 1, count(player, "BREAD"));

		Item sword = player.getInventory().findFirstOf(EntityDataHandler.findItem("SWORD"));
		assertTrue(player.isItemEquipped(sword));
		itemActions("SWORD");
		assertTrue(shown(), shown().contains("Weight: 2"));
		scrollTo("Take off");
		final Object[] unequipped = new Object[1];
		// The listener is added before the press so it sees the unequip.
		player.getEquipment().unequipHandlers.addListener((list, item) -> unequipped[0] = item);
		press('5');
		assertFalse(player.isItemEquipped(sword));
		// the unequip listeners are told which item came off
		assertTrue(unequipped[0] == sword);
		itemActions("SWORD");
		scrollTo("Use");
		press('5');
		assertTrue(player.isItemEquipped(sword));

		itemActions("BREAD");
		scrollTo("Drop");
		press('5');
		pressUntil(0, MapUI.class);
		// One bread was eaten and one dropped, and the dropped one lies under the player.
		assertEquals(bread - 2, count(player, "BREAD"));
		assertNotNull(map.getItem(player.getX(), player.getY()));

		press('e');
		pressUntil(0, EquipmentMenu.class);
		String shown = shown();
		assertTrue(shown, shown.contains("Sword") && shown.contains("Shields: none"));
		// Presses back until the map shows.
		pressUntil(-7, MapUI.class);

		// a row removed before the selected one leaves the selection on its row
		ui.list.ItemList rows = new ui.list.ItemList(0, 0, 100, 100);
		ui.list.View[] views = new ui.list.View[3];
		for (int i = 0; i < views.length; i++)
		{
			views[i] = new ui.list.ListItem(UiComponent.canvas, "" + i, true, false, false);
			rows.appendItem(views[i]);
		}
		rows.selectIndex(1);
		rows.removeAt(0);
		// Removing row 0 moves the selection to index 0, but it stays on the same view.
		assertTrue(rows.getSelectedItem() == views[1]);
	}

	@Test
	public void s10TradeBuysAndSellsForGold() throws Exception
	{
		Player player = game.getPlayer();
		Creature trader = find("Trader", null);
		standLeftOf(trader);
		press('6');
		assertTrue(modal() instanceof NpcMenu);
		press('8', '8', '5');
		InventoryScreen goods = (InventoryScreen) pressUntil(0, InventoryScreen.class);
		// a press below the last row leaves no row selected; the down key then selects again
		pressBelowRows(goods);
		press('8');
		assertNotNull(goods.getSelectedData());
		goods.selectFirst();
		press('5');
		scrollToItem("ARROWS");
		press('5');
		pressUntil(0, ItemMenuScreen.class);
		int gold = player.getGoldCount();
		int arrows = count(player, "ARROWS");
		scrollTo("Buy one");
		press('5');
		assertEquals(arrows + 1, count(player, "ARROWS"));
		assertTrue(player.getGoldCount() < gold);
		pressUntil(-7, MapUI.class);

		standLeftOf(trader);
		// The bump into the trader is followed by three downs, which reach the fourth row rather
		// than the third.
		press('6', '8', '8', '8', '5');
		pressUntil(0, InventoryScreen.class);
		press('5');
		scrollToItem("ARROWS");
		press('5');
		gold = player.getGoldCount();
		scrollTo("Sell");
		press('5');
		assertEquals(arrows, count(player, "ARROWS"));
		assertTrue(player.getGoldCount() > gold);
		pressUntil(-7, MapUI.class);

		// Gold is set to zero so the shield cannot be bought.
		player.addGold(-player.getGoldCount());
		standLeftOf(trader);
		press('6', '8', '8', '5');
		pressUntil(0, InventoryScreen.class);
		press('5');
		scrollToItem("SHIELD");
		press('5');
		scrollTo("Not enough money");
		press('5');
		assertEquals(0, count(player, "SHIELD"));
		pressUntil(-7, MapUI.class);

		// the goods of the elder, who holds nothing: an empty list takes up and select
		game.showExchange(find("Elder", null), player);
		InventoryScreen none = (InventoryScreen) pressUntil(0, InventoryScreen.class);
		// On an empty list, up and then select leave the same screen showing.
		press('2', '5');
		assertTrue(game.getCurrentScreen() == none);
		pressUntil(-7, MapUI.class);
	}

	/** Presses the list of the menu below its last row. */
	private static void pressBelowRows(MenuUI menu) throws Exception
	{
		java.lang.reflect.Field field = MenuUI.class.getDeclaredField("menuList");
		field.setAccessible(true);
		ui.list.ItemList list = (ui.list.ItemList) field.get(menu);
		int x = game.getPlatform().getCanvas().getWidth() / 2;
		// Scans up from the bottom for a point inside the list that holds no row.
		for (int y = game.getPlatform().getCanvas().getHeight() - 1; y > 0; y--)
		{
			core.Position point = new core.Position(x, y);
			if (list.contains(point) && list.getItemAt(point) == null)
			{
				// a finger held there, as a key is pressed
				((J2meCanvas) game.getPlatform().getCanvas()).pointerPressed(x, y);
				assertNull(menu.getSelectedData());
				return;
			}
		}
		throw new AssertionError("no room below the rows");
	}

	@Test
	public void s11LookShowsTheInfoScreen() throws Exception
	{
		closeModals();
		press('*');
		closeModals();
		press('5');
		pressUntil(0, EntityInfoMenu.class);
		pressUntil(-7, MapUI.class);
		// the player's own screen is the character's, which offers the share
		if (((MapUI) game.getCurrentScreen()).getMoveController() instanceof game.mode.TargetingMode)
		{
			press(-7);
		}
		press('c');
		pressUntil(0, EntityInfoMenu.class);
		scrollTo("Share the character");
		pressUntil(-7, MapUI.class);
	}

	private static Object music(String field) throws Exception
	{
		java.lang.reflect.Field value = J2meMusic.class.getDeclaredField(field);
		value.setAccessible(true);
		return value.get(game.getPlatform().getMusic());
	}

	@Test
	public void s12MusicPlaysTheThemeAndPausesInSettings() throws Exception
	{
		// track and paused are read by reflection.
		assertEquals("theme.mp3", music("track"));
		press(-6);
		assertTrue(modal() instanceof BaseMenu);
		// a tap on a row of the menu over the map chooses it, and no turn passes
		long turn = game.getTurn();
		GamePlay.tapRow("Settings");
		pressUntil(0, SettingsMenu.class);
		// The turn must not have advanced.
		assertEquals(turn, game.getTurn());
		scrollTo("Music");
		press('5');
		assertFalse(game.getSettings().isMusicOn());
		assertEquals(Boolean.TRUE, music("paused"));
		press('5');
		assertEquals(Boolean.FALSE, music("paused"));
		pressUntil(-7, MapUI.class);
	}

	/** Rows of the main menu over the map, in the debug mode. */
	private static final int IN_GAME_SEND_LOG = 4, IN_GAME_DEBUG = 5;

	private static void debugMenu(String row) throws Exception
	{
		closeModals();
		press(-6);
		// The debug entry is the fifth row down from the top.
		press8(IN_GAME_DEBUG);
		press('5');
		pressUntil(0, DebugMenu.class);
		scrollTo(row);
		press('5');
	}

	@Test
	public void s13DebugMenuAndAutoPlay() throws Exception
	{
		Player player = game.getPlayer();
		debugMenu("Autoplay");
		pressUntil(0, MapUI.class);
		String before = game.getWorld().getLevel() + ":" + player.getX() + "," + player.getY();
		Thread.sleep(3000);
		assertFalse(before.equals(game.getWorld().getLevel() + ":" + player.getX() + "," + player.getY()));
		// 5 stops the autoplay, and the place must then stay the same for 1 s.
		press('5');
		before = game.getWorld().getLevel() + ":" + player.getX() + "," + player.getY();
		Thread.sleep(1000);
		assertEquals(before, game.getWorld().getLevel() + ":" + player.getX() + "," + player.getY());

		int level = game.getWorld().getLevel();
		debugMenu("Move down");
		assertEquals(level + 1, game.getWorld().getLevel());
		pressUntil(0, MapUI.class);
		closeModals();

		// the bot leaves a charmed creature beside the player alone, on the first cell it looks at
		Creature ally = find("", player);
		game.getWorld().removeCreature(ally);
		game.getWorld().placeCreature(ally, player.getX() - 1, player.getY() - 1);
		ally.addStatus(19);
		int health = ally.getEnergy().getCurrent();
		int messages = player.getMessageHistory().size();
		new ai.PlayerBot(player).act(game);
		// Clears the destination the bot set, so later jobs do not walk there.
		player.setDestination(null);
		assertTrue(game.getWorld().containsEntity(ally) && ally.getEnergy().getCurrent() == health);
		// Reads the new messages from the front of the history.
		for (int i = 0; i < player.getMessageHistory().size() - messages; i++)
		{
			String message = ((String) player.getMessageHistory().elementAt(i)).toLowerCase();
			assertFalse(message, message.contains(ally.getFullName(false).toLowerCase()));
		}

		// a stat lowered past its base keeps 1
		debugMenu("Un-God mode");
		assertEquals(1, player.getHealth().getBase());
		pressUntil(-7, MapUI.class);
		debugMenu("Create item");
		// 5 creates the first item listed, and the message begins with its count.
		press('5');
		assertTrue(lastMessage(), lastMessage().startsWith("1x"));
		closeModals();
	}

	@Test
	public void s14BugReportIsSentToTheReportServer() throws Exception
	{
		java.io.File reports = new java.io.File("target/reports");
		// The folder starts empty, so the single report found is the one sent here.
		GamePlay.delete(reports);
		Process server = GamePlay.startReportServer(reports);
		try
		{
			closeModals();
			press(-6);
			press8(IN_GAME_SEND_LOG);
			// 5 opens the send row and 5 again confirms it.
			press('5', '5');
			assertEquals("Savegame uploaded successfully", lastMessage());
			java.io.File[] sent = reports.listFiles();
			assertEquals(1, sent.length);
			assertTrue(new java.io.File(sent[0], "save").exists());
			assertTrue(new java.io.File(sent[0], "log").exists());
		}
		finally
		{
			server.destroy();
			// Waits for the server to end, so the second send below finds no server and must fail.
			server.waitFor();
		}
		closeModals();
		press(-6);
		press8(IN_GAME_SEND_LOG);
		press('5', '5');
		assertEquals("Unable to send savegame", lastMessage());
	}

	@Test
	public void s15QuittingSavesTheGame() throws Exception
	{
		closeModals();
		game.saveGame();
		assertTrue(game.hasSaveFile());
		// Keeps the place for a later run that resumes this save.
		GamePlay.remember(game.getPlayer());
	}
}
