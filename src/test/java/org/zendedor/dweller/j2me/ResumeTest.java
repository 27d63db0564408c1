package org.zendedor.dweller.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zendedor.dweller.j2me.GamePlay.lastMessage;
import static org.zendedor.dweller.j2me.GamePlay.modal;
import static org.zendedor.dweller.j2me.GamePlay.press;
import static org.zendedor.dweller.j2me.GamePlay.pressUntil;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.GameHandler;
import game.Player;
import ui.DebugMenu;
import ui.GameEngine;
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
		DataInputStream saved = new DataInputStream(new FileInputStream("target/saved-player"));
		assertEquals(saved.readInt() + "," + saved.readInt() + " on " + saved.readInt(),
				player.getX() + "," + player.getY() + " on " + game.getWorld().getLevel());
		saved.close();
	}

	@Test
	public void r2DeathShowsTheGameOverScreenAndSummary() throws Exception
	{
		for (int i = 0; i < 10 && modal() != null; i++)
		{
			press(-7);
		}
		press(-6);
		for (int i = 0; i < 5; i++)
		{
			press('8');
		}
		press('5');
		MenuUI debug = (MenuUI) pressUntil(0, DebugMenu.class);
		for (int i = 0; i < 60 && !"Kill me".equals(debug.getSelectedText()); i++)
		{
			press('8');
		}
		press('5');
		pressUntil(0, GameEngine.class);
		assertTrue(!game.isGameActive());
		for (int i = 0; i < 20 && !(modal() instanceof BaseMenu); i++)
		{
			Thread.sleep(100);
		}
		press('8', '8', '5');
		MenuUI dump = (MenuUI) pressUntil(0, MenuUI.class);
		assertTrue(dump != null);
	}
}
