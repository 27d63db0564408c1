package layout;

import game.ui.UiComponent;

import java.util.Enumeration;

/**
 * Places children one after another, in lines or in a grid; a negative spacing overlaps them.
 */
public final class LayoutUtil {

    private LayoutUtil() {
    }

    /** Side by side, from left to right. */
    public static void placeLeftToRight(Enumeration children, int spacing) {
        int x = 0;
        while (children.hasMoreElements()) {
            UiComponent c = (UiComponent) children.nextElement();
            c.setPosition(x, 0);
            // Each x is the previous x plus width plus spacing. Widths 10 and 20 with spacing 2
            // are placed at 0 and 12.
            x += c.getWidth() + spacing;
        }
    }

    /** Under each other, from top to bottom. */
    public static void placeTopToBottom(Enumeration children, int spacing) {
        int y = 0;
        while (children.hasMoreElements()) {
            UiComponent c = (UiComponent) children.nextElement();
            c.setPosition(0, y);
            y += c.getHeight() + spacing;
        }
    }

    /** Columns of perLine components each, from left to right. */
    public static void stackRow(UiComponent[] items, int spacing, int perLine) {
        int x = 0;
        int y = 0;
        int widest = 0;
        for (int i = 0; i < items.length; i++) {
            // A perLine of 0 or less never wraps, so everything stays in one column. A wrap moves
            // right by the widest item of the column just finished.
            if (i > 0 && perLine > 0 && i % perLine == 0) {
                x += widest + spacing;
                y = 0;
                widest = 0;
            }
            items[i].setPosition(x, y);
            y += items[i].getHeight() + spacing;
            widest = Math.max(widest, items[i].getWidth());
        }
    }

    /** Rows of perLine components each, from top to bottom. */
    public static void stackColumn(UiComponent[] items, int spacing, int perLine) {
        int x = 0;
        int y = 0;
        int tallest = 0;
        for (int i = 0; i < items.length; i++) {
            // A perLine of 0 or less never wraps, so everything stays in one row. A wrap moves
            // down by the tallest item of the row just finished.
            if (i > 0 && perLine > 0 && i % perLine == 0) {
                y += tallest + spacing;
                x = 0;
                tallest = 0;
            }
            items[i].setPosition(x, y);
            x += items[i].getWidth() + spacing;
            tallest = Math.max(tallest, items[i].getHeight());
        }
    }

    /** Moves every child of the parent by dx, dy. */
    public static void offset(UiComponent parent, int dx, int dy) {
        // Only direct children move, so each child's own layout shifts as a block.
        Enumeration e = parent.getChildren();
        while (e.hasMoreElements()) {
            ((UiComponent) e.nextElement()).translate(dx, dy);
        }
    }

    /** Rows of the grid under each other, each row's cells side by side. */
    public static void layoutGrid(UiComponent[][] grid, int spacing) {
        int y = 0;
        for (int row = 0; row < grid.length; row++) {
            int x = 0;
            int tallest = 0;
            // Rows may differ in length. Each row is as tall as its tallest cell, and a null cell
            // throws.
            for (int col = 0; col < grid[row].length; col++) {
                UiComponent c = grid[row][col];
                c.setPosition(x, y);
                x += c.getWidth() + spacing;
                tallest = Math.max(tallest, c.getHeight());
            }
            y += tallest + spacing;
        }
    }
}
