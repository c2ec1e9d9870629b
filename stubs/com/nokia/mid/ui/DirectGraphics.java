// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the member
// that the game calls, with the horizontal flip done by MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    private final Graphics graphics;

    DirectGraphics(final Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
        // Other manipulations are ignored, unlike Nokia's, which also rotates.
        final int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
