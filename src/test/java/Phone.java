import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless mode and presses its keys. */
public class Phone
{
    /**
     * These are the negative key codes passed straight to keyPressed and keyReleased.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SELECT = -6;
    static final int BACK = -7;
    private static boolean started;

    // the game on its main menu, with the wheel at rest
    static synchronized void start() throws Exception {
        // MicroEmulator starts only once per JVM. Later calls reuse the running game, so start
        // must navigate back to the wheel.
        if (!started) {
            Headless.main(new String[] { "--appclassloader", "system", "Host" });
            started = true;
        }
        // Up to 30 steps: from the game menu it picks entry 2, Main menu, and from anywhere else
        // it presses BACK. Panel type 0 is the wheel.
        for (int i = 0; i < 30 && !(Panel.focused != null && Panel.focused.type == 0); ++i) {
            if (Panel.focused == Panel.app.menuDialog) {
                while (Panel.app.menuDialog.selected != 2) {
                    press(DOWN);
                }
                press(SELECT);
            }
            else {
                press(BACK);
            }
        }
        // Waits for the wheel to finish opening. await gives up silently after 100 × 50 ms, so a
        // stuck wheel shows up as a failed assertion later.
        await(() -> Panel.focused.radius == Panel.focused.maxRadius && Panel.focused.angles[0] == 0);
    }

    static void press(final int... keys) throws InterruptedException {
        for (final int key : keys) {
            Panel.app.keyPressed(key);
            // The pauses let the game loop see both the press and the release. Each key takes
            // about 200 ms.
            Thread.sleep(60);
            Panel.app.keyReleased(key);
            Thread.sleep(140);
        }
    }

    static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
    }

    // turns the main menu wheel to an entry and selects it
    static void choose(final int entry) throws InterruptedException {
        // entry must be 0 to 5, or this loop never ends.
        while (Panel.focused.selected != entry) {
            press(RIGHT);
        }
        press(SELECT);
    }

    // a new game on a map with the first colours, on the map with the turn message closed
    static void newGame(final int map) throws Exception {
        start();
        choose(0);
        // Any map above 0 gets a single RIGHT, so only maps 0 and 1 can be reached.
        if (map > 0) {
            press(RIGHT);
        }
        press(SELECT, SELECT);
        while (Panel.focused != null) {
            press(BACK);
        }
    }

    // the action bar's entry on the map: 0 Info, 1 Recruit, 2 Map, 3 End turn
    static void action(final int index) throws InterruptedException {
        press(SELECT);
        while (Panel.focused.selected != index) {
            press(RIGHT);
        }
        press(SELECT);
    }

    static Object field(final Object object, final String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static Panel child(final Panel container, final int index) throws Exception {
        return (Panel)((Vector)field(container, "children")).elementAt(index);
    }
}
