// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the member
// that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
