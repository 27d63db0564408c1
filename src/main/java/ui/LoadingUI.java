/*
 * Plays the intro story before the game starts. The constructor starts fully transparent and
 * builds one long Animator chain alternating story text and images, ending with a bottom-aligned
 * "press any key" prompt. show() starts the intro music and takes focus, and hide() stops the
 * music. Any key or gesture calls startGame, which runs once: it clears the screen's animations
 * and schedules a 1500 ms fade-out, passing this screen as the Listener. onChanged then calls
 * game.start().
 */
package ui;

import anim.Animator;
import core.Listener;
import core.ListenerList;
import core.Localiser;
import core.Position;
import platform.Font;
import platform.KeyEvent;
import game.GameHandler;
import game.ui.IconWidget;
import logging.Log;
import logging.Logger;
import ui.text.TextView;

/**
 * Intro story shown while loading; any key or tap starts the game.
 */
public class LoadingUI extends GameUI implements Listener
{
	private static Logger log = Log.getLogger( "LoadingUI" );

	private IconWidget storyImage;
	private TextView storyText;

	/**
	 * Guards startGame so repeated keys or gesture events schedule only one fade-out.
	 */
	boolean started = false;

	public LoadingUI( GameHandler game )
	{
		super( game );

		// Stays invisible until GameUI.show() sets the opacity to 255.
		setOpacity( 0 );
		setBackground( 0xff333333 );

		Font font = getGameState();

		storyImage = new IconWidget( null );
		storyText = new TextView( 0, 0, Integer.MAX_VALUE, font );

		storyText.setPadding( 20, 0 );

		addChild( storyImage );
		addChild( storyText );
		storyText.setAlignment( 2 );

		// A normal text step lasts 750 + 2000 + 750 = 3500 ms. Each image and the STORY4 and
		// STORY9 texts hold for twice the delay: 750 + 4000 + 750 = 5500 ms.
		long pause = 750;
		long delay = 2000;

		// The same storyText and storyImage widgets are reused for every step, with setContent
		// swapping the text or the image file before each fade-in. The ninth image only fades in
		// and is never faded out. The prompt then replaces the text, hidden first and aligned to
		// the bottom before fading in.
		Animator.create( this )

				// story
				.setContent( Localiser.get( "STORY1" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story1.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY2" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story2.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY3" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story3.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY4" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( 2 * delay ).fadeOut( storyText, pause )
				.setContent( "story4.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY5" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story5.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY6" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story6.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY7" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story7.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY8" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( delay ).fadeOut( storyText, pause )
				.setContent( "story8.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause ).delay( 2 * delay ).fadeOut( storyImage, pause )

				// story
				.setContent( Localiser.get( "STORY9" ), storyText )
				.show( storyText )
				.fadeIn( storyText, pause ).delay( 2 * delay ).fadeOut( storyText, pause )
				.setContent( "story9.png", storyImage )
				.show( storyImage )
				.fadeIn( storyImage, pause )

				// prompt
				.setContent( Localiser.get( "INIT_PRESSANYKEY" ), storyText )
				.hide( storyText )
				.alignBottom( storyText, 5 )
				.fadeIn( storyText, pause );
	}

	/**
	 * Relayout on change in dimensions.
	 */
	protected void layout()
	{
		super.layout();
	}


	// ----------------
	// INPUT METHODS

	public void show()
	{
		super.show();

		game.playMusic( "intro.mp3", false );
		// Takes focus so key events come to this screen's handleKey.
		requestFocus();
	}

	public void hide()
	{
		super.hide();

		game.stopMusic();
	}

	public boolean handleKey( KeyEvent event )
	{
		log.debug( "handleKey()" );
		// Every key starts the game, whatever its code, and the key is reported as consumed.
		startGame();
		return true;
	}

	public boolean handleGesture( Position p1, Position p2, long duration, boolean ended )
	{
		log.debug( "handlePointerReleased()" );
		// The ended flag is ignored, so intermediate gesture events also trigger this; the started
		// flag keeps the effect to once.
		startGame();
		return true;
	}

	private void startGame()
	{
		if( started )
		{
			return;
		}

		log.debug( "startGame()" );
		started = true;
		// Clears the screen's animation group before the fade-out is scheduled.
		clearAnimations();

		Animator.create( this )
				.fadeOut( this, 1500 )
				.enable()
				.schedule( this );
	}

	public String getMenuGroup()
	{
		// Required by GameUI, which uses the group to look up commands for a key. This class
		// overrides handleKey, so that lookup is not reached through key input here.
		return "GLOBAL";
	}

	public void onChanged( ListenerList provider, Object state )
	{
		log.debug( "update()" );
		// Reached through the Listener interface; this is the only place the screen starts the
		// game.
		game.start();
	}
}
