import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It runs the game loop: a tick every 50 ms gives the keys to the focused panel (or
 * to the map cursor when no dialog is open), carries out the posted actions and draws into an
 * off-screen 240 x 320 image that the canvas shows.
 */
public class Host extends MIDlet implements Runnable
{
    // 2 shows the soft-key hints
    public int inputMode = 2;
    Image buffer;
    private GameScreen screen;
    private volatile boolean running;
    private final Vector actions = new Vector();
    // key bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, left soft key 1024, right soft key 2048
    private int incoming;
    private int pressed;
    private int down;

    protected void startApp() {
        if (this.screen == null) {
            this.buffer = Image.createImage(240, 320);
            this.screen = new GameScreen(this);
            this.screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.screen);
            this.running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        this.running = false;
    }

    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public void run() {
        final Graphics graphics = this.buffer.getGraphics();
        while (this.running) {
            final long start = System.currentTimeMillis();
            this.takeKeys();
            try {
                if (Panel.focused != null) {
                    Panel.focused.update();
                }
                else {
                    this.screen.moveCursor();
                }
                while (this.actions.size() > 0) {
                    final Object action = this.actions.elementAt(0);
                    this.actions.removeElementAt(0);
                    if (action instanceof Panel) {
                        this.screen.focus((Panel)action);
                    }
                    else if (((Integer)action).intValue() == 1) {
                        this.screen.close();
                    }
                }
                // A focused panel that draws the screen under itself clears the dirty flag
                // through resetFlags when it is refreshed.
                if (this.screen.dirty && Panel.focused != null) {
                    Panel.focused.refresh();
                }
                if (this.screen.dirty) {
                    this.screen.dirty = false;
                    this.screen.render(graphics);
                }
                if (Panel.focused != null) {
                    Panel.focused.paint(graphics);
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            this.screen.repaint();
            this.screen.serviceRepaints();
            final long rest = 50 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                }
                catch (final InterruptedException e) {
                    return;
                }
            }
        }
    }

    // 1 closes the focused dialog
    public void postAction(final int action) {
        this.actions.addElement(new Integer(action));
    }

    // gives the focus back to a dialog that is open under the focused one
    public void postAction(final Panel panel) {
        this.actions.addElement(panel);
    }

    synchronized void keyDown(final int key) {
        this.incoming |= key;
        this.down |= key;
    }

    synchronized void keyUp(final int key) {
        this.down &= ~key;
    }

    // the presses since the last tick are the ones this tick handles
    private synchronized void takeKeys() {
        this.pressed = this.incoming;
        this.incoming = 0;
    }

    public boolean isKeyPressed(final int key) {
        return (this.pressed & key) != 0;
    }

    public void consumeKey(final int key) {
        this.pressed &= ~key;
    }

    public boolean keyHeld(final int key) {
        return ((this.down | this.pressed) & key) != 0;
    }

    // true while a key is held after its press was taken, so that it repeats
    public boolean keyRepeated(final int key) {
        return (this.down & ~this.pressed & key) != 0;
    }

    public synchronized void clearKeys() {
        this.incoming = 0;
        this.pressed = 0;
        this.down = 0;
    }

    // true while the game's screen is not shown
    public boolean isIdle() {
        return !this.screen.isShown();
    }

    // breaks a text at spaces into lines no wider than width
    public String[] wrapText(final String s, final int width) {
        final Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            final String word = s.substring(start, end);
            if (line.length() > 0 && Engine.textWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            }
            else if (line.length() > 0) {
                line = line + " " + word;
            }
            else {
                line = word;
            }
            start = end + 1;
        }
        lines.addElement(line);
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // shortens a text with "..." until it fits width
    public String truncate(final String s, final int width) {
        if (Engine.textWidth(s) <= width) {
            return s;
        }
        int end = s.length();
        while (end > 0 && Engine.textWidth(s.substring(0, end) + "...") > width) {
            --end;
        }
        return s.substring(0, end) + "...";
    }

    public void drawRule(final Graphics graphics, final int x, final int y, final int width, final int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, 1);
    }
}
