/*
 * Draws text centred on the tile where the entity stood when the animation was made, rising one
 * tile height and fading to nothing over one second.
 */
package anim;

import game.Entity;
import platform.Canvas;
import platform.Font;
import platform.Graphics;
import ui.Colour;

/**
 * A text that rises from an entity's tile and fades: damage, misses, experience, quest progress.
 */
public class EntityTextAnimation extends Animation {

    private static final long DURATION = 1000;

    private final String text;
    private final int x;
    private final int y;
    private final int color;
    private long time;

    public EntityTextAnimation(String text, Entity target) {
        this(text, target, Colour.WHITE);
    }

    public EntityTextAnimation(String text, Entity target, Colour colour) {
        this.text = text;
        this.x = target.getX();
        this.y = target.getY();
        this.color = colour.argb;
    }

    public boolean tick() {
        time = elapsed();
        return true;
    }

    public boolean isExpired() {
        return time >= DURATION;
    }

    public void draw(Canvas surface, Graphics g, int opacity) {
        Font font = Font.textFont;
        int w = surface.getTileWidth();
        int h = surface.getTileHeight();
        // With a tile height of 16 at time 500, rise is 8 pixels and fade is half the given
        // opacity.
        int rise = (int) (h * time / DURATION);
        int fade = (int) (opacity * (DURATION - time) / DURATION);
        // Centring uses the text's width within one tile; the y value is the tile's top edge minus
        // the rise.
        g.drawString(text, color, x * w + (w - font.stringWidth(text)) / 2, y * h - rise, font, fade);
    }
}
