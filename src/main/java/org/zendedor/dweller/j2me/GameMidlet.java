/*
 * Starts the game on the phone. It sets up the shared fonts, builds the canvas and the platform
 * layer, shows a loading screen and starts the timer. It then loads the game data on a separate
 * thread and lets the loading screen proceed once loading is done. Closing the app saves a game
 * that is in progress.
 */
package org.zendedor.dweller.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.GameHandler;
import logging.Log;
import logging.Logger;
import platform.Font;
import platform.Options;
import ui.LoadingScreen;

/**
 * The MIDlet: sets up the phone side, shows the loading screen, loads the game data on its own
 * thread and runs the game loop.
 */
public class GameMidlet extends MIDlet
{
	private static Logger log = Log.getLogger("GameMidlet");

	private GameHandler game;

	protected void startApp()
	{
		// startApp can be called again after a pause; the game reference makes the setup run only
		// the first time.
		if (game != null)
		{
			return;
		}
		game = GameHandler.getInstance();

		J2meFont small = new J2meFont(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
		J2meFont medium = new J2meFont(javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
		J2meFont bold = new J2meFont(javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
		// The fonts are set before the canvas and the loading screen are built, because the
		// canvas's row and line sizes read Font.DEFAULT.
		Font.DEFAULT = medium;
		Font.defaultFont = medium;
		Font.SMALL = small;
		Font.TITLE = bold;
		Font.BODY = medium;
		Font.textFont = small;
		Font.labelFont = small;
		Options.font = medium;
		Options.defaultFont = small;
		Options.layoutFont = medium;
		Options.titleFont = bold;
		Options.fontSize = medium.getHeight();

		J2meCanvas canvas = new J2meCanvas(game);
		Options.touchDevice = canvas.hasPointerEvents();
		// Screens narrower than 200 pixels use the compact layout.
		Options.compact = canvas.getWidth() < 200;
		final J2meDataSource platform = new J2meDataSource(this, canvas, game);
		// The platform is attached before any screen is shown or refreshed.
		game.attachPlatform(platform);
		Display.getDisplay(this).setCurrent(canvas);

		final LoadingScreen loading = new LoadingScreen(game);
		game.showScreen(loading);
		game.refresh();
		platform.getTimer().begin();

		// Loading runs on its own thread, so startApp returns while the canvas keeps painting the
		// loading screen.
		new Thread()
		{
			public void run()
			{
				try
				{
					game.init(loading);
					// The loading screen proceeds only after init completes. If init throws, the
					// error is logged and passed to handleError instead.
					loading.requestProceed();
				}
				catch (Exception e)
				{
					log.error("init() " + e);
					game.handleError("Unable to load the game data", e);
				}
			}
		}.start();
	}

	protected void pauseApp()
	{
	}

	/**
	 * Saves the game, as quitting does.
	 */
	protected void destroyApp(boolean unconditional)
	{
		// Only an active game is saved. A failed save is logged, so destroyApp still returns
		// normally.
		if (game != null && game.isGameActive())
		{
			try
			{
				game.saveGame();
			}
			catch (Exception e)
			{
				log.error("Unable to save game " + e);
			}
		}
	}
}
