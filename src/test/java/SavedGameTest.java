/*
 * Covers the in-game menu and the save and load dialogs by playing through Phone. Saving is
 * checked by opening the slot's record store directly. Loading is checked by changing the game
 * after a save, loading it back from the main menu and comparing the current player and pieces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedGameTest
{
    @Test
    public void gameMenuLeadsBackToTheMainMenu() throws Exception {
        Phone.newGame(0);
        Phone.press(Phone.BACK);
        final Panel menu = Panel.app.menuDialog;
        assertSame(menu, Panel.focused);
        assertEquals("Main menu", menu.items[2]);
        // an index past the last row falls back to the first row, which stays in view
        menu.selectIndex(menu.items.length);
        assertEquals(0, menu.selected);
        assertEquals(0, Phone.field(menu, "scrollTop"));
        // The first BACK closes the menu and the second, on the map, opens it again.
        Phone.press(Phone.BACK);
        assertNull(Panel.focused);
        Phone.press(Phone.BACK);
        while (menu.selected != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        assertEquals(0, Panel.focused.type);
        // Going to the main menu drops the map, leaving grid null.
        assertNull(Panel.app.grid);
    }

    @Test
    public void saveWritesThePickedSlotThenBackReturnsToTheMenu() throws Exception {
        Phone.newGame(0);
        openFromMenu(0);
        final Panel save = Panel.app.saveDialog;
        assertSame(save, Panel.focused);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Panel.app.slotPicker.selected);
        Phone.press(Phone.SELECT);
        assertTrue(Panel.focused.framed);
        // A framed panel takes focus first; await waits until the save dialog is focused again.
        Phone.await(() -> Panel.focused == save);
        assertSame(save, Panel.focused);
        // Slot 1 saves to the record store named slot1, holding one record.
        final RecordStore store = RecordStore.openRecordStore("slot1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals("Green Hills", Phone.child(save, 0).items[0]);
        Phone.press(Phone.BACK);
        assertSame(Panel.app.menuDialog, Panel.focused);
    }

    @Test
    public void loadRestoresTheSavedGameAndSkipsAnEmptySlot() throws Exception {
        Phone.newGame(0);
        Phone.action(3);
        while (Panel.focused != null) {
            Phone.press(Phone.BACK);
        }
        // After ending the turn, player 1 recruits kind 0 onto the empty cell (0, 0); count
        // includes it.
        Phone.action(1);
        Phone.press(Phone.SELECT);
        final int count = Panel.app.pieces.size();
        openFromMenu(0);
        Phone.press(Phone.SELECT);
        Phone.await(() -> Panel.focused == Panel.app.saveDialog);
        Phone.press(Phone.BACK, Phone.BACK);
        // Ending the turn after the save sets player 0, so the load has to bring back player 1.
        Phone.action(3);
        assertEquals(0, Panel.app.currentPlayer);
        Phone.start();
        Phone.choose(1);
        final Panel load = Panel.app.loadDialog;
        assertSame(load, Panel.focused);
        // LEFT reaches slot 2, which holds no save: loading it shows a framed panel and returns to
        // the load dialog with no map.
        Phone.press(Phone.LEFT);
        assertEquals(2, Panel.app.slotPicker.selected);
        Phone.press(Phone.SELECT);
        assertTrue(Panel.focused.framed);
        Phone.await(() -> Panel.focused == load);
        assertNull(Panel.app.grid);
        // RIGHT moves to the slot saved above and SELECT loads it, closing every panel.
        Phone.press(Phone.RIGHT, Phone.SELECT);
        assertNull(Panel.focused);
        assertEquals(1, Panel.app.currentPlayer);
        assertEquals(count, Panel.app.pieces.size());
        final Piece recruit = Panel.app.findPieceAt(0, 0, Piece.ANY_OWNER);
        assertEquals(0, recruit.kind);
        assertEquals(1, recruit.owner);
    }

    // the game menu's entry: 0 Save game, 1 Load game
    private static void openFromMenu(final int index) throws InterruptedException {
        Phone.press(Phone.BACK);
        while (Panel.app.menuDialog.selected != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }
}
