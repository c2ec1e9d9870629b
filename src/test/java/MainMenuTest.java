/*
 * Checks the main menu wheel and three of its entries (help, settings and about) by pressing keys
 * through Phone and reading the focused Panel. The @Before hook brings the shared running game
 * back to the main menu with the wheel at rest, so each test starts with the wheel focused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest
{
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void wheelTurnsAndReportsTheSelectedEntry() throws Exception {
        final Panel wheel = Panel.focused;
        assertEquals(6, wheel.items.length);
        for (int i = 0; i < 6; ++i) {
            // Entry i shows labels[stringIds[72 + i]], so the six labels come from ids 72 to 77.
            assertEquals(Engine.labels[Engine.stringIds[72 + i]], wheel.items[i]);
        }
        final int first = wheel.selected;
        Phone.press(Phone.RIGHT);
        assertEquals((first + 1) % 6, wheel.selected);
        // Selection wraps modulo 6: from 0, RIGHT gives 1 and two LEFTs give 5, which is first +
        // 5.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals((first + 5) % 6, wheel.selected);
        Phone.choose(4);
        assertTrue(Panel.focused.framed);
        assertEquals("About", Engine.labels[Engine.stringIds[76]]);
    }

    @Test
    public void helpScrollsAndBackReturnsToTheWheel() throws Exception {
        final Panel wheel = Panel.focused;
        Phone.choose(3);
        final Panel help = Panel.focused;
        assertEquals(6, help.type);
        assertEquals("Help", help.subPanel.items[0]);
        assertTrue(help.scrollable);
        // Each DOWN scrolls one line and UP scrolls one line back.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, Phone.field(help, "scrollTop"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.field(help, "scrollTop"));
        Phone.press(Phone.BACK);
        assertSame(wheel, Panel.focused);
    }

    @Test
    public void aboutClosesOnSelect() throws Exception {
        final Panel wheel = Panel.focused;
        Phone.choose(4);
        assertEquals(2, Panel.focused.type);
        assertTrue(Panel.focused.framed);
        // join rebuilds the lines with single spaces, so this holds when the text was split at
        // single spaces.
        assertEquals(Engine.labels[17], join(Panel.focused.items));
        Phone.press(Phone.SELECT);
        assertSame(wheel, Panel.focused);
    }

    @Test
    public void keyHintsCheckSetsTheInputMode() throws Exception {
        final Panel wheel = Panel.focused;
        Phone.choose(2);
        final Panel settings = Panel.focused;
        assertEquals(3, settings.type);
        assertTrue(settings.checked[0]);
        // SELECT and FIRE both toggle the check; unchecked gives inputMode 0 and checked gives 2.
        Phone.press(Phone.SELECT);
        assertFalse(settings.checked[0]);
        assertEquals(0, Panel.app.host.inputMode);
        Phone.press(Phone.FIRE);
        assertTrue(settings.checked[0]);
        assertEquals(2, Panel.app.host.inputMode);
        Phone.press(Phone.BACK);
        assertSame(wheel, Panel.focused);
    }

    private static String join(final String[] lines) {
        final StringBuilder text = new StringBuilder();
        for (final String line : lines) {
            // A space goes before every line except the first.
            text.append(text.length() > 0 ? " " : "").append(line);
        }
        return text.toString();
    }
}
