/*
 * Splash screen that shows artwork, the platform version and the progress messages passed to
 * report(), and moves on once requestProceed() has been called and a key or gesture arrives. Input
 * that comes before that is consumed and ignored. Proceeding fades out and switches to the map
 * when a game is active, otherwise to a new LoadingUI.
 */
package ui;

import game.GameHandler;
import game.ui.IconWidget;
import ui.layout.BoxLayout;
import ui.text.TextView;
import anim.Animator;
import platform.KeyEvent;
import platform.Options;
import platform.ProgressReporter;
import core.Position;
import logging.Log;
import logging.Logger;

public class LoadingScreen extends GameUI implements ProgressReporter {

    private static Logger log = Log.getLogger("LoadingUI");

    private boolean proceedRequested = false;

    private TextView versionLabel;
    private TextView statusLabel;
    private BoxLayout backdrop = new BoxLayout(1);

    public LoadingScreen(GameHandler game) {
        super(game);

        addChild(backdrop);

        // Touch devices get a single splash image; others get two images stacked in the backdrop,
        // on a different background.
        if (isTouchDevice()) {
            backdrop.addLast(new IconWidget(game.getPlatform().loadImage("splash.png")));
            setBackground(0xff333333);
        } else {
            backdrop.addLast(new IconWidget(game.getPlatform().loadImage("logo.png")));
            backdrop.addLast(new IconWidget(game.getPlatform().loadImage("heroes.png")));
            setBackground(0xff000000);
        }

        versionLabel = new TextView(0, 0, 2147483646, Options.getDefaultFont());
        addChild(versionLabel);
        versionLabel.bringToFront();
        versionLabel.print("v." + game.getPlatform().getVersion());

        statusLabel = new TextView(0, 0, Integer.MAX_VALUE, Options.getDefaultFont());
        statusLabel.setAlignment(2);
        addChild(statusLabel);
        statusLabel.bringToFront();
    }

    public void show() {
        super.show();
        requestFocus();
    }

    public void requestProceed() {
        proceedRequested = true;
    }

    /**
     * Returns true in every case, so keys count as handled even before proceeding is allowed.
     */
    public boolean handleKey(KeyEvent event) {
        if (proceedRequested) {
            proceedToGame();
        }
        return true;
    }

    public boolean handleGesture(Position start, Position end, long id, boolean repeat) {
        if (proceedRequested) {
            proceedToGame();
        }
        return true;
    }

    private void proceedToGame() {
        // Resuming an active game fades out in 500 ms; otherwise a longer 1500 ms fade comes
        // before the new LoadingUI.
        if (game.isGameActive()) {
            Animator.create(this)
                    .disable()
                    .fadeOut(this, 500L)
                    .enable()
                    .switchTo(game.getMap(), 0L);

        } else {
            Animator.create(this)
                    .disable()
                    .fadeOut(this, 1500L)
                    .enable()
                    .switchTo(new LoadingUI(game), 0L);
        }
    }

    /**
     * The backdrop is centred, the version is pinned to the bottom-right and the status to the
     * bottom centre, each 5 in from the edges.
     */
    protected void layout() {
        super.layout();
        backdrop.center();
        versionLabel.alignBottom(5);
        versionLabel.alignRight(5);
        statusLabel.centerHorizontally();
        statusLabel.alignBottom(5);
    }

    /**
     * Replaces the previous status text rather than appending to it, then marks the screen dirty
     * and asks the surface to redraw so the new text is painted.
     */
    public void report(String status) {
        log.debug(status);
        statusLabel.clear();
        statusLabel.print(status);
        markDirty();
        surface.requestRedraw();
    }

    public String getScope() {
        return "GLOBAL";
    }


    public String getMenuGroup() {
        return "GLOBAL";
    }
}
