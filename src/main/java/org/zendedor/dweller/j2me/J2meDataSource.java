package org.zendedor.dweller.j2me;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.support.TickThread;
import game.GameCommand;
import game.GameHandler;
import logging.Log;
import logging.Logger;
import platform.CachedImage;
import platform.Canvas;
import platform.DataSource;
import platform.Music;
import platform.Renderer;
import platform.Storage;

/**
 * What the game asks of the phone: resources, storage, keys, music, the game loop and the
 * report upload.
 *
 * Settings, as system properties: report.url sends reports to another address than the game's
 * own; game.log prints the log on the console; game.debug turns on the debug menu.
 */
public class J2meDataSource implements DataSource, Renderer
{
	private static Logger log = Log.getLogger("J2meDataSource");

	private final MIDlet midlet;
	private final J2meCanvas canvas;
	private final GameHandler game;
	private final Storage storage = new RecordStoreStorage();
	private final Music music = new J2meMusic();
	private final TickThread timer;

	public J2meDataSource(MIDlet midlet, J2meCanvas canvas, GameHandler game)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		this.game = game;
		// The loop reads game and canvas on every tick, so it is built after both are set. It is
		// not started here.
		this.timer = new GameLoop();
	}

	/**
	 * Ticks the screens, advances the turns, shows pending screens and repaints, every 50 ms.
	 */
	private final class GameLoop extends TickThread
	{
		GameLoop()
		{
			// 50 ms between ticks, which is about 20 ticks a second.
			super(50);
		}

		protected void onTick(long dt)
		{
			// Until the game is initialised the canvas is still repainted, but no screen or turn
			// advances.
			if (!game.isInitialized())
			{
				canvas.repaint();
				return;
			}
			// a screen shown since the last tick is ticked before it is first painted
			game.refresh();
			// Screens and turns advance by the same elapsed time, screens first.
			game.tick(dt);
			game.advanceTurns(dt);
			canvas.repaint();
		}
	}

	public Canvas getCanvas()
	{
		return canvas;
	}

	public Storage getStorage()
	{
		return storage;
	}

	public String getVersion()
	{
		return midlet.getAppProperty("MIDlet-Version");
	}

	public String getDefaultLanguage()
	{
		String locale = System.getProperty("microedition.locale");
		// "en-US" gives "en". A null locale or one shorter than two characters gives "en".
		return locale != null && locale.length() >= 2 ? locale.substring(0, 2) : "en";
	}

	public DataInputStream openFile(String name) throws IOException
	{
		// The leading slash makes the name absolute from the jar root, not relative to this
		// class's package.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null)
		{
			// A missing resource throws here, while loadImage returns null instead.
			throw new IOException("No resource " + name);
		}
		return new DataInputStream(in);
	}

	public CachedImage loadImage(String name)
	{
		try
		{
			return new J2meImage(Image.createImage("/" + name), canvas);
		}
		catch (IOException e)
		{
			// Callers get null for an image that is missing or cannot be decoded.
			log.warn("No image " + name);
			return null;
		}
	}

	/**
	 * Phone keys: 2, 4, 6, 8 and 1, 3, 7, 9 move (the arrows too), 5 and fire select, the left
	 * soft key opens the menu and the right one goes back; the other commands sit on 0 and *
	 * and on letter keys where the phone has them.
	 */
	public void loadKeyBindings()
	{
		int up = canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP);
		int down = canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
		int left = canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT);
		int right = canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
		int fire = canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE);
		// The second key is the phone's own game-action code for the arrow or fire key, so it
		// follows the handset's layout.
		GameCommand.configure(GameCommand.MOVE_UP, '2', up, true, true);
		GameCommand.configure(GameCommand.MOVE_DOWN, '8', down, true, true);
		GameCommand.configure(GameCommand.MOVE_LEFT, '4', left, true, true);
		GameCommand.configure(GameCommand.MOVE_RIGHT, '6', right, true, true);
		GameCommand.configure(GameCommand.MOVE_CENTER, '5', fire, true, true);
		// Integer.MAX_VALUE marks "no second key"; getKeyName shows it as "-".
		GameCommand.configure(GameCommand.MOVE_UP_LEFT, '1', Integer.MAX_VALUE, true, false);
		GameCommand.configure(GameCommand.MOVE_UP_RIGHT, '3', Integer.MAX_VALUE, true, false);
		GameCommand.configure(GameCommand.MOVE_DOWN_LEFT, '7', Integer.MAX_VALUE, true, false);
		GameCommand.configure(GameCommand.MOVE_DOWN_RIGHT, '9', Integer.MAX_VALUE, true, false);
		// The soft keys are bound by raw code, so they are matched only where the phone uses these
		// codes.
		GameCommand.configure(GameCommand.MENU, -6, 'm', true, false);
		GameCommand.configure(GameCommand.EXIT, -7, 'x', true, false);
		GameCommand.configure(GameCommand.INVENTORY, '0', 'i', false, false);
		// LOOK and LOOK_SECONDARY share one name, so only the latter is found by its key
		GameCommand.configure(GameCommand.LOOK_SECONDARY, '*', 'l', false, false);
		GameCommand.configure(GameCommand.CHARACTER, 'c', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.QUESTS, 'q', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.EQUIPMENT, 'e', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.MINIMAP, 'n', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.CYCLE_TARGET, 't', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.TARGET_WITH_MISSILE, 'f', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.TARGET_WITH_TRINKET, 'r', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.TARGET_WITH_SPELL, 'z', Integer.MAX_VALUE, false, false);
		GameCommand.configure(GameCommand.SHOW_QUICKSLOTS, 's', Integer.MAX_VALUE, false, false);
	}

	public String getKeyName(int keyCode)
	{
		// The "no key" marker, never passed to the canvas.
		if (keyCode == Integer.MAX_VALUE)
		{
			return "-";
		}
		try
		{
			return canvas.getKeyName(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			// The canvas rejects codes that are not keys. The code then shows as its character, so
			// 99 gives "c".
			return "" + (char) keyCode;
		}
	}

	public Music getMusic()
	{
		return music;
	}

	public Renderer getRenderer()
	{
		return this;
	}

	public void flush()
	{
		canvas.repaint();
	}

	public TickThread getTimer()
	{
		return timer;
	}

	/**
	 * Posts every stored record (the saved game, its maps, the log) as: UTF name, int length,
	 * the bytes. True only when the server answers 200.
	 */
	public boolean sendReport(String url)
	{
		// The report.url property, when set, overrides the address passed in.
		String target = System.getProperty("report.url");
		if (target == null)
		{
			target = url;
		}
		HttpConnection connection = null;
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			String[] names = storage.list();
			// list() gives null when nothing is stored, and then an empty body is posted.
			for (int i = 0; names != null && i < names.length; i++)
			{
				ByteArrayOutputStream record = new ByteArrayOutputStream();
				DataInputStream in = storage.open(names[i]);
				int b;
				// The record is read byte by byte until the stream reports its end.
				while ((b = in.read()) != -1)
				{
					record.write(b);
				}
				in.close();
				out.writeUTF(names[i]);
				// The length prefix lets the receiver split records. For a 300-byte record named
				// "save": 2 + 4 bytes of UTF name, a 4-byte int, then 300 bytes, 310 in all.
				out.writeInt(record.size());
				out.write(record.toByteArray());
			}
			// The whole body is built in memory before any connection is opened, so a storage
			// failure sends nothing.
			out.flush();
			connection = (HttpConnection) Connector.open(target);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream os = connection.openOutputStream();
			os.write(body.toByteArray());
			os.close();
			// Any status other than 200, redirects included, counts as failure.
			return connection.getResponseCode() == HttpConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			// Every failure, storage or network, ends here as false.
			log.warn("sendReport() " + e);
			return false;
		}
		finally
		{
			// A failing close is ignored so it cannot replace the result already chosen.
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	public void shareText(String title, String subject, String text)
	{
		openUrl("mailto:?subject=" + subject + "&body=" + text);
	}

	public boolean openUrl(String url)
	{
		try
		{
			midlet.platformRequest(url);
			return true;
		}
		catch (Exception e)
		{
			log.warn("openUrl() " + e);
			return false;
		}
	}

	public String stackTraceOf(Throwable t)
	{
		// Only the class and message; nothing is built from the stack.
		return t.toString();
	}

	public boolean isLogging()
	{
		// True only when the property equals "true", ignoring case.
		return Boolean.getBoolean("game.log");
	}

	public void writeLog(String line)
	{
		System.out.println(line);
	}

	public boolean isDebugMode()
	{
		return Boolean.getBoolean("game.debug");
	}

	public void enableFullscreen()
	{
		canvas.setFullScreenMode(true);
	}

	public void disableFullscreen()
	{
		canvas.setFullScreenMode(false);
	}

	public void exit()
	{
		midlet.notifyDestroyed();
	}

	public void dispose()
	{
		// The loop stops before the music, so no tick runs against stopped music.
		timer.halt();
		music.stop();
	}
}
