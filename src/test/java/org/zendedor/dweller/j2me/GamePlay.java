package org.zendedor.dweller.j2me;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import game.GameHandler;
import platform.KeyEvent;
import ui.GameUI;

/**
 * Runs the MIDlet once in MicroEmulator's headless device, on the test's own class loader and a
 * fresh record store, and plays it with key presses as a player would.
 */
public final class GamePlay
{
	/**
	 * One MIDlet per JVM. Later start calls return this one and ignore fresh and jad.
	 */
	private static GameHandler game;

	private GamePlay()
	{
	}

	/** Starts the MIDlet on a fresh record store, or on the one an earlier run left. */
	public static synchronized GameHandler start(boolean fresh) throws Exception
	{
		return start(fresh, "roguelike.jad");
	}

	/** Starts the MIDlet with the properties of the given JAD file. */
	public static synchronized GameHandler start(boolean fresh, String jad) throws Exception
	{
		if (game == null)
		{
			// user.home is pointed here so the file record store ends up under target/home.
			// Deleting the folder first is what makes the store fresh.
			File home = new File("target/home").getAbsoluteFile();
			if (fresh)
			{
				delete(home);
			}
			// These properties are set before the emulator starts, because it reads them while
			// starting.
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.awt.headless", "true");
			System.setProperty("game.debug", "true");
			// --usesystemclassloader puts the MIDlet on the test's class loader, so
			// GameHandler.getInstance here sees the game's own instance.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad,
					GameMidlet.class.getName() });
			// Waits at most 300 × 100 ms = 30 s for the handler to exist and finish initialising.
			// After that, whatever handler there is gets kept, even a null one.
			for (int i = 0; i < 300 && (GameHandler.getInstance() == null || !GameHandler.getInstance().isInitialized()); i++)
			{
				Thread.sleep(100);
			}
			game = GameHandler.getInstance();
		}
		return game;
	}

	/**
	 * Children are deleted first because a folder is removed only once it is empty. A missing file
	 * or a plain file lists null, so the loop is skipped.
	 */
	public static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}

	/** Presses each key in turn, giving the game time to answer. */
	public static void press(int... keys) throws InterruptedException
	{
		for (int i = 0; i < keys.length; i++)
		{
			// the screen takes no keys while an animation holds it
			for (int wait = 0; wait < 50 && game.getDisplay().isLocked(); wait++)
			{
				Thread.sleep(50);
			}
			// After 50 × 50 ms = 2.5 s of lock, the key is sent anyway.
			game.handleKeyEvent(new KeyEvent(keys[i]));
			// Gives the game 150 ms to act on the key before the next one.
			Thread.sleep(150);
		}
	}

	/** Waits for the given screen, pressing the key again while it has not come. */
	public static GameUI pressUntil(int key, Class screen) throws InterruptedException
	{
		// At most 40 tries, 250 ms apart, about 10 s in all. A key of 0 only waits and presses
		// nothing.
		for (int i = 0; i < 40; i++)
		{
			if (screen.isInstance(game.getCurrentScreen()))
			{
				return game.getCurrentScreen();
			}
			if (key != 0)
			{
				game.handleKeyEvent(new KeyEvent(key));
			}
			Thread.sleep(250);
		}
		fail("no " + screen.getName() + " but " + game.getCurrentScreen());
		// Never reached, since fail throws.
		return null;
	}

	/** The texts the screen shows, painted the way the canvas paints it. */
	public static String shown()
	{
		StringBuffer texts = new StringBuffer();
		for (Object[] word : drawn())
		{
			texts.append(word[0]);
		}
		return texts.toString();
	}

	/** Paints the screen; gives each text drawn, with the screen's x where it starts and ends, and its y. */
	private static java.util.List<Object[]> drawn()
	{
		final java.util.List<Object[]> words = new java.util.ArrayList<>();
		final int[] origin = new int[2];
		// A proxy Graphics records drawString calls instead of painting, and ignores every other
		// call.
		game.showStatus((platform.Graphics) java.lang.reflect.Proxy.newProxyInstance(GamePlay.class.getClassLoader(),
				new Class[] { platform.Graphics.class }, (proxy, method, args) -> {
					// translate calls add up, so the recorded x and y are screen coordinates.
					if (method.getName().equals("translate"))
					{
						origin[0] += (Integer) args[0];
						origin[1] += (Integer) args[1];
					}
					else if (method.getName().startsWith("drawString"))
					{
						int x = origin[0] + (Integer) args[2];
						// The end x uses the width of the trimmed text, so padding spaces do not
						// count as drawn past the edge.
						words.add(new Object[] { args[0], x, x + ((platform.Font) args[4]).stringWidth(((String) args[0]).trim()),
								origin[1] + (Integer) args[3] });
					}
					return null;
				}));
		return words;
	}

	/**
	 * Finds the given text among the words the screen draws, one after another. Fails unless it is
	 * there and each of its words lies within the screen; gives the rows it takes.
	 */
	public static int rowsOf(String text)
	{
		java.util.List<Object[]> words = drawn();
		int width = game.getPlatform().getCanvas().getWidth();
		for (int first = 0; first < words.size(); first++)
		{
			StringBuilder found = new StringBuilder();
			int last = first;
			// Joins drawn texts from first onwards while they stay a prefix of text. It stops once
			// they equal it or stop matching.
			for (; last < words.size() && text.startsWith(found.toString()) && !found.toString().equals(text); last++)
			{
				found.append(words.get(last)[0]);
			}
			if (found.toString().equals(text))
			{
				java.util.Set<Object> rows = new java.util.HashSet<>();
				for (Object[] word : words.subList(first, last))
				{
					// Every word of the match must start at x of 0 or more and end within the
					// canvas width.
					assertTrue(word[0] + " drawn from " + word[1] + " to " + word[2], (Integer) word[1] >= 0 && (Integer) word[2] <= width);
					// Each distinct y counts as one row.
					rows.add(word[3]);
				}
				return rows.size();
			}
		}
		fail("not shown: " + text);
		return 0;
	}

	/** Taps the screen at the given point, as a finger does. */
	public static void tap(int x, int y) throws InterruptedException
	{
		J2meCanvas canvas = (J2meCanvas) game.getPlatform().getCanvas();
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		Thread.sleep(300);
	}

	/** Taps the middle of the row that shows the given text in the menu over the screen. */
	public static void tapRow(String text) throws Exception
	{
		java.lang.reflect.Field field = widget.ModalListBox.class.getDeclaredField("list");
		field.setAccessible(true);
		platform.Canvas canvas = game.getPlatform().getCanvas();
		int x = canvas.getWidth() / 2;
		for (java.util.Enumeration rows = ((ui.list.ItemList) field.get(modal())).getItems(); rows.hasMoreElements();)
		{
			ui.list.View row = (ui.list.View) rows.nextElement();
			if (!row.getLabel().equals(text))
			{
				continue;
			}
			// Scans down from the top for the first y inside the row, then taps 4 pixels below it
			// so the tap lands inside the row.
			for (int y = 0; y < canvas.getHeight(); y++)
			{
				if (((game.ui.UiComponent) row).contains(new core.Position(x, y)))
				{
					tap(x, y + 4);
					return;
				}
			}
		}
		fail("no row " + text);
	}

	/** The modal shown over the current screen, if any. */
	public static Object modal() throws Exception
	{
		java.lang.reflect.Field field = GameUI.class.getDeclaredField("currentModal");
		field.setAccessible(true);
		return field.get(game.getCurrentScreen());
	}

	/** The newest message in the player's log. */
	public static String lastMessage()
	{
		java.util.Vector messages = game.getPlayer().getRecentMessages();
		// Element 0 is the newest. With no messages the result is an empty text.
		return messages.isEmpty() ? "" : (String) messages.elementAt(0);
	}

	/**
	 * Starts the report server stand-in on a free port, keeping what it receives in the given
	 * folder, and points the game's report at it.
	 */
	public static Process startReportServer(File folder) throws Exception
	{
		// Port 0 lets the system pick a free port. The socket is then closed so the server can
		// bind that port.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process server = new ProcessBuilder(java, "stubs/ReportServer.java", "" + port, folder.getPath())
				.redirectErrorStream(true).start();
		java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
		// Blocks until the server prints its first line, so the game does not report to a server
		// that has not started yet.
		out.readLine();
		System.setProperty("report.url", "http://127.0.0.1:" + port + "/report");
		return server;
	}

	/** Where the player stood when the game was saved, for the run that resumes it. */
	public static void remember(game.Player player) throws Exception
	{
		// Writes x, y, then level; a reader must take them in the same order.
		java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream("target/saved-player"));
		out.writeInt(player.getX());
		out.writeInt(player.getY());
		out.writeInt(game.getWorld().getLevel());
		out.close();
	}

	/** Closes the modals over the current screen with the back key. */
	public static void closeModals() throws Exception
	{
		// At most 10 back presses, so a modal that never closes cannot loop forever.
		for (int i = 0; i < 10 && modal() != null; i++)
		{
			press(-7);
		}
	}

	/** The first creature on the level whose name starts with the given one, other than not. */
	public static game.Creature find(String name, game.Creature not)
	{
		for (java.util.Enumeration e = game.getWorld().getEntities(); e.hasMoreElements();)
		{
			Object entity = e.nextElement();
			if (entity instanceof game.Creature && entity.toString().startsWith(name) && entity != not)
			{
				return (game.Creature) entity;
			}
		}
		return null;
	}

	/** Puts the player on the given cell of the level, and looks around from there. */
	public static void placePlayer(int x, int y)
	{
		game.GameMap map = game.getWorld();
		game.Player player = game.getPlayer();
		// The player is taken off the map before being placed on the new cell.
		map.removeCreature(player);
		map.placeCreature(player, x, y);
		map.placePlayer(player);
	}
}
