package org.zendedor.dweller.j2me;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.support.MimeTypes;
import logging.Log;
import logging.Logger;
import platform.Music;

/**
 * Plays one music track at a time through the host's media API. A track that is missing or that
 * the host cannot play is only logged.
 */
public class J2meMusic implements Music
{
	private static Logger log = Log.getLogger("J2meMusic");

	private Player player;

	/**
	 * The track asked for and whether it is paused: the music's state, kept even where the host
	 * has no sound to play it with.
	 */
	private String track;
	private boolean paused;

	public void play(String name, String channel, boolean loop)
	{
		// Stopping first keeps one player at a time. It also clears track, so track is set
		// afterwards.
		stop();
		track = name;
		paused = false;
		try
		{
			InputStream in = getClass().getResourceAsStream("/" + name);
			if (in == null)
			{
				log.warn("No music " + name);
				return;
			}
			player = Manager.createPlayer(in, MimeTypes.getMimeType(name));
			player.realize();
			// -1 loops without end; 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		}
		catch (Exception e)
		{
			log.warn("Unable to play " + name + " " + e);
			// After a failure there is no player, but track still names the asked-for music.
			player = null;
		}
	}

	public void stop()
	{
		// Cleared even when there is no player, so the state says nothing is playing.
		track = null;
		if (player != null)
		{
			player.close();
			player = null;
		}
	}

	public void pause()
	{
		// Set even without a player, so the paused state is kept where no sound can play.
		paused = true;
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception e)
		{
			log.warn("Unable to pause music " + e);
		}
	}

	public void resume()
	{
		paused = false;
		try
		{
			if (player != null)
			{
				player.start();
			}
		}
		catch (Exception e)
		{
			log.warn("Unable to resume music " + e);
		}
	}
}
