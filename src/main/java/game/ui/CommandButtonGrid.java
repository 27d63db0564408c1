/*
 * Turns a matrix of game commands into a grid of ActionButtons, one child per entry, and positions
 * them with LayoutUtil.layoutGrid using the given spacing. showCommands discards every child and
 * rebuilds from a new matrix, and each layout pass re-runs the grid and sizes the component to its
 * content; it paints nothing itself, leaving drawing to the buttons.
 */
package game.ui;

import platform.Graphics;

import game.GameCommand;

import logging.Log;
import logging.Logger;

import layout.LayoutUtil;

public class CommandButtonGrid extends UiComponent {
    private static Logger log = Log.getLogger("ActionButtons");

    private ActionButton[][] buttons = new ActionButton[0][];
    private int spacing;

    public CommandButtonGrid(int w, int h, int pad) {
        super(w, h, Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1);
        spacing = pad;
    }

    public CommandButtonGrid(int w, int h, int pad, GameCommand[][] cmd) {
        this(w, h, pad);
        buildButtons(cmd);
    }

    private final void buildButtons(GameCommand[][] cmd) {
        removeAllChildren();

        if (cmd.length == 0) {
            return;
        }
        // Each row is allocated with the first row's length, so no row may be longer than cmd[0].
        this.buttons = new ActionButton[cmd.length][cmd[0].length];
        for (int i = 0; i < cmd.length; i++) {
            for (int j = 0; j < cmd[i].length; j++) {
                GameCommand menuCommand = cmd[i][j];
                ActionButton btn = new ActionButton(0, 0, menuCommand);
                buttons[i][j] = btn;
                addChild(btn);
            }
        }
        LayoutUtil.layoutGrid(buttons, spacing);
    }

    public void applySize(int w, int h) {
        super.applySize(w, h);
    }
    
    protected void layout() {
        LayoutUtil.layoutGrid(buttons, spacing);
        this.width = getContentWidth();
        this.height = getContentHeight();
        super.layout();
    }

    public void showCommands(GameCommand[][] commands) {
        log.debug("showCommands()");
        buildButtons(commands);
        markDirty();
    }

    public void renderContent(Graphics g) {
    }
}
