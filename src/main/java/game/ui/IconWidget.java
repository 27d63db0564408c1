/*
 * Draws one cached image at the widget's position and takes the image's size each time one is
 * given; a null image keeps the old size and draws nothing, as does zero effective opacity.
 */
package game.ui;

import platform.CachedImage;
import platform.Graphics;

public class IconWidget extends UiComponent {
    private CachedImage image;

    public IconWidget(CachedImage icon) {
        this.image = icon;
        if (image != null) {
            this.setSize(image.getWidth(), image.getHeight());
        }
    }

    public void setImage(CachedImage icon) {
        this.image = icon;
        if (image != null) {
            this.setSize(image.getWidth(), image.getHeight());
        }
    }

    public void renderContent(Graphics g) {
        int opa = getEffectiveOpacity();
        if (image != null && opa != 0) {
            g.drawImage(image, x, y, opa);
        }
    }
}
