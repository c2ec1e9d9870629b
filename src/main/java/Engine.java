import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Engine
{
    public static final Font FONT = Font.getDefaultFont();
    public static final int FONT_HEIGHT = Engine.FONT.getHeight();
    public static int lineHeight = Engine.FONT_HEIGHT;
    // every text of the game, one label a line of /labels.txt
    public static String[] labels = Engine.lines(Engine.read("/labels.txt"));
    /**
     * /ids.txt: [0..9] the label of each piece kind's name, [15..24] the price of each kind,
     * [72..77] the labels of the main menu entries; the other entries are unused.
     */
    public static int[] stringIds = Engine.numbers(Engine.read("/ids.txt"));
    /**
     * /stats.txt: [3..61] the terrain class of each cell value 0..58 (the minimap frame; 8 for
     * buildings), [62..70] the attack bonus and [71..79] the moves bonus of each terrain class,
     * [88..97] the maximum health, [98..107] the reach, [108..117] the attack, [118..127] the
     * defence and [128..137] the moves of each piece kind; the other entries are unused.
     */
    public static int[] stats = Engine.numbers(Engine.read("/stats.txt"));
    // frames 0 to 9 are the digits, frame 10 the minus sign
    public static Sprite digits = new Sprite("digits", 11);

    public static String read(final String name) {
        final StringBuffer text = new StringBuffer();
        try {
            final InputStream in = Engine.class.getResourceAsStream(name);
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char)c);
            }
            reader.close();
        }
        catch (final Exception e) {
            throw new RuntimeException(name);
        }
        return text.toString();
    }

    private static String[] lines(final String text) {
        final Vector lines = new Vector();
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // all the whitespace-separated integers of a text
    public static int[] numbers(final String text) {
        final Vector numbers = new Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); ++i) {
            final boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (space && start >= 0) {
                numbers.addElement(Integer.valueOf(text.substring(start, i)));
                start = -1;
            }
            else if (!space && start < 0) {
                start = i;
            }
        }
        final int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((Integer)numbers.elementAt(i)).intValue();
        }
        return result;
    }

    public static int textWidth(final String s) {
        return Engine.FONT.stringWidth(s);
    }

    /**
     * MIDP's drawString refuses VCENTER (2), so a vertically centred text is placed here and drawn
     * from its top.
     */
    public static void drawText(final Graphics graphics, final String s, final int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= Engine.FONT_HEIGHT / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        graphics.setFont(Engine.FONT);
        graphics.drawString(s, x, y, anchor);
    }

    // draws a number such as "3-5" with the frames of the digits sprite
    public static void drawValue(final Graphics graphics, final String s, int x, final int y, final int anchor) {
        final int width = Engine.digits.frameWidth * s.length();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            Engine.digits.draw(graphics, (c == '-') ? 10 : (c - '0'), x, y, anchor & (Graphics.VCENTER | Graphics.BOTTOM));
            x += Engine.digits.frameWidth;
        }
    }

    // sine of an angle in degrees, scaled by 1024
    public static int sin(final int degrees) {
        return (int)Math.floor(Math.sin(Math.toRadians(degrees)) * 1024.0 + 0.5);
    }

    public static int cos(final int degrees) {
        return Engine.sin(degrees + 90);
    }
}
