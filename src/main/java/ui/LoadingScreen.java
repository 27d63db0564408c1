package ui;

import game.GameHandler;
import game.ui.IconWidget;
import game.ui.UiComponent;
import layout.Backdrop;
import widgets.Label;
import anim.Animator;
import platform.KeyEvent;
import platform.Options;
import core.Position;
import logging.Log;
import logging.Logger;

public class LoadingScreen extends Menu {

    private static Logger log = Log.getLogger("LoadingUI");

    /**
     * Set once loading is done; the screen then continues on the next key or touch input.
     */
    private boolean proceedRequested = false;

    private Label versionLabel;
    private Label statusLabel;
    private Backdrop backdrop = new Backdrop(1);

    public LoadingScreen(GameHandler game) {
        super(game);

        addChild(backdrop);

        if (isSplash()) {
            backdrop.add(new IconWidget(game.getPlatform().loadImage("splash.png")));
            setBackground(0xff333333);
        } else {
            backdrop.add(new IconWidget(game.getPlatform().loadImage("logo.png")));
            backdrop.add(new IconWidget(game.getPlatform().loadImage("heroes.png")));
            setBackground(0xff000000);
        }

        // Set one below Integer.MAX_VALUE, unlike the status label.
        versionLabel = new Label(0, 0, 2147483646, Options.getDefaultFont());
        addChild(versionLabel);
        versionLabel.bringToFront();
        versionLabel.print("v." + game.getPlatform().getVersion());

        statusLabel = new Label(0, 0, Integer.MAX_VALUE, Options.getDefaultFont());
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
     * Every input is consumed; before proceedRequested is set it does nothing.
     */
    public boolean onEvent(KeyEvent event) {
        if (proceedRequested) {
            proceedToGame();
        }
        return true;
    }

    public boolean onTransition(Position start, Position end, long id, boolean repeat) {
        if (proceedRequested) {
            proceedToGame();
        }
        return true;
    }

    /**
     * Fades in, then goes to the map when a game is running, otherwise to a new title screen with
     * a longer fade.
     */
    private void proceedToGame() {
        if (game.isGameActive()) {
            Animator.create(this)
                    .disable()
                    .fadeIn((UiComponent) this, 500L)
                    .enable()
                    .switchTo(game.getMap(), 0L);

        } else {
            Animator.create(this)
                    .disable()
                    .fadeIn((UiComponent) this, 1500L)
                    .enable()
                    .switchTo(new TitleScreen(game), 0L);
        }
    }

    protected void relayout() {
        super.relayout();
        backdrop.center();
        versionLabel.alignBottom(5);
        versionLabel.alignRight(5);
        statusLabel.centerHorizontally();
        statusLabel.alignBottom(5);
    }

    public void setStatus(String status) {
        log.debug(status);
        statusLabel.clear();
        statusLabel.print(status);
        markDirty();
        context.requestRedraw();
    }

    public String getScope() {
        return "GLOBAL";
    }

}
