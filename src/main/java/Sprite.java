/*
 * Loads a PNG from the root of the classpath and draws one frame of it, the frames being
 * equal-width strips side by side. Every draw overload ends in the five-argument one. That one
 * turns the anchor bits into a top-left corner itself, then calls drawRegion with TOP | LEFT. load
 * builds an array of one-frame sprites from numbered file names.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from /name.png holding frames of equal width side by side. Anchors use the Graphics
 * bits; 0 means top-left.
 */
public class Sprite
{
    public Image image;
    public int width;
    public int height;
    public int frameWidth;

    public Sprite(final String name, final int frames) {
        try {
            this.image = Image.createImage("/" + name + ".png");
        }
        catch (final IOException e) {
            throw new RuntimeException(name);
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        // Integer division: a 96-pixel strip with 4 frames gives 24, and pixels left over when the
        // width doesn't divide are never drawn.
        this.frameWidth = this.width / frames;
    }

    // loads name0.png to name(count - 1).png, one sprite each
    public static Sprite[] load(final String name, final int count) {
        final Sprite[] sprites = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            sprites[i] = new Sprite(name + i, 1);
        }
        return sprites;
    }

    public void draw(final Graphics graphics, final int x, final int y) {
        this.draw(graphics, 0, x, y, 0);
    }

    public void draw(final Graphics graphics, final int x, final int y, final int anchor) {
        this.draw(graphics, 0, x, y, anchor);
    }

    public void draw(final Graphics graphics, final int frame, int x, int y, final int anchor) {
        // HCENTER is tested before RIGHT, and VCENTER before BOTTOM, so a centre bit wins; a
        // 24-wide frame centred at x 100 starts at 88.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.frameWidth / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.frameWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        }
        graphics.drawRegion(this.image, frame * this.frameWidth, 0, this.frameWidth, this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
