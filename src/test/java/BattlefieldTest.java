/*
 * Plays the game through Phone, from the main menu into a match on map 0, and checks what key
 * presses do. It covers the team setup dialog, the paged turn message, the cursor limits, the
 * action bar and its four entries, ending a turn, and terrain bonuses. Each test begins with
 * Phone.start or Phone.newGame on one running game and reads Panel.focused and the fields of
 * Panel.app. A test that changes shared state has to put it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BattlefieldTest
{
    @Test
    public void teamSetupPicksTheMapThenTheColours() throws Exception {
        Phone.start();
        Phone.choose(0);
        // Read again after RIGHT, since changing the map choice replaces the setup dialog object,
        // as assertNotSame checks.
        final Panel twoPlayers = Panel.app.teamSetupDialog;
        assertSame(twoPlayers, Panel.focused);
        assertEquals(0, twoPlayers.subPanel.selected);
        Phone.press(Phone.RIGHT);
        final Panel setup = Panel.app.teamSetupDialog;
        assertNotSame(twoPlayers, setup);
        assertEquals(1, setup.subPanel.selected);
        // four players: a row and a colour choice each
        assertEquals(4, Phone.child(setup, 7).type);
        // SELECT moves focus from the map choice to focusIndex 1, player 0's colour choice, where
        // RIGHT sets playerColors[0] to 2.
        Phone.press(Phone.SELECT);
        assertEquals(1, setup.focusIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, setup.subPanel.selected);
        assertEquals(2, Panel.app.playerColors[0]);
        assertEquals(3166416, Phone.child(setup, 0).highlight);
        // From focusIndex 1 one DOWN lands on 3, so rows and colour choices alternate; LEFT there
        // sets player 1's colour to 1.
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(3, setup.focusIndex);
        assertEquals(1, Panel.app.playerColors[1]);
        assertEquals(13643824, Phone.child(setup, 2).highlight);
        Phone.press(Phone.SELECT);
        assertEquals(12, Panel.app.pieces.size());
        assertEquals(9, Panel.focused.type);
        // Piece sets spriteIndex to its owner's colour minus one, so a piece of player 0, whose
        // colour is 2, gives 1.
        assertEquals(1, ((Piece)Panel.app.pieces.elementAt(0)).spriteIndex);
    }

    @Test
    public void turnMessagePagesThenCloses() throws Exception {
        Phone.start();
        Phone.choose(0);
        Phone.press(Phone.SELECT, Phone.SELECT);
        final Panel message = Panel.focused;
        assertEquals(9, message.type);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(message, "scrollTop"));
        // BACK pages forward; the loop stops after ten presses so a message that never closes
        // fails at assertNull instead of hanging.
        for (int i = 0; i < 10 && Panel.focused == message; ++i) {
            Phone.press(Phone.BACK);
        }
        assertNull(Panel.focused);
        // closed on its last page
        assertEquals(message.items.length, (Integer)Phone.field(message, "scrollTop") + (Integer)Phone.field(message, "visibleCount"));
    }

    @Test
    public void cursorMovesInsideTheMap() throws Exception {
        Phone.newGame(0);
        // RIGHT moves cursorRow and DOWN moves cursorCol, as Piece takes row as the horizontal
        // index: two RIGHTs and a DOWN give row 2, column 1.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        assertEquals(2, Panel.app.cursorRow);
        assertEquals(1, Panel.app.cursorCol);
        // Two UPs from column 1 and three LEFTs from row 2 would pass zero, so both stop at the
        // map edge.
        Phone.press(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, Panel.app.cursorRow);
        assertEquals(0, Panel.app.cursorCol);
    }

    @Test
    public void actionBarOpensAndBackClosesIt() throws Exception {
        Phone.newGame(0);
        Phone.press(Phone.SELECT);
        final Panel bar = Panel.focused;
        assertEquals(11, bar.type);
        assertEquals("End turn", bar.items[3]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, bar.selected);
        Phone.press(Phone.BACK);
        assertNull(Panel.focused);
    }

    @Test
    public void infoShowsThePieceAtTheCursorOnly() throws Exception {
        Phone.newGame(0);
        // The cursor starts at (0, 0), which holds no piece, so Info opens nothing.
        Phone.action(0);
        assertNull(Panel.focused);
        // Three RIGHTs and three DOWNs reach (3, 3), where map 0 has a commander.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.action(0);
        final Panel info = Phone.child(Panel.focused, 0);
        assertEquals(7, info.type);
        assertSame(Panel.app.findPieceAt(3, 3, Piece.ANY_OWNER), info.entry);
        assertEquals(Piece.COMMANDER, info.entry.kind);
        Phone.press(Phone.BACK);
        assertNull(Panel.focused);
    }

    @Test
    public void recruitPlacesThePickedKindOnAFreeCell() throws Exception {
        Phone.newGame(0);
        final int count = Panel.app.pieces.size();
        Phone.action(1);
        final Panel kind = Phone.child(Panel.focused, 0);
        final Panel team = Phone.child(Panel.focused, 1);
        assertEquals(9, team.entries.length);
        assertEquals(0, kind.entry.kind);
        // LEFT from kind 0 wraps to 8, the last recruitable kind.
        Phone.press(Phone.LEFT);
        assertEquals(8, kind.entry.kind);
        Phone.press(Phone.SELECT);
        assertNull(Panel.focused);
        assertEquals(count + 1, Panel.app.pieces.size());
        final Piece piece = Panel.app.findPieceAt(0, 0, Piece.ANY_OWNER);
        assertEquals(8, piece.kind);
        assertEquals(0, piece.owner);
        // A second recruit onto the now taken cell adds no piece and leaves a type 12 panel
        // focused instead.
        Phone.action(1);
        Phone.press(Phone.SELECT);
        assertEquals(count + 1, Panel.app.pieces.size());
        assertEquals(12, Panel.focused.type);
    }

    @Test
    public void minimapScrollsAndBackClosesIt() throws Exception {
        Phone.newGame(0);
        Phone.action(2);
        final Panel map = Panel.focused;
        assertEquals(10, map.type);
        Phone.press(Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        assertEquals(2, Phone.field(map, "rowOffset"));
        assertEquals(1, Phone.field(map, "colOffset"));
        Phone.press(Phone.BACK);
        assertNull(Panel.focused);
    }

    @Test
    public void endTurnHandsTheMoveToTheNextPlayer() throws Exception {
        Phone.newGame(0);
        Phone.action(3);
        assertEquals(1, Panel.app.currentPlayer);
        assertEquals(9, Panel.focused.type);
        // The player field holds a Byte, so the expected value is boxed as one for equals to
        // match.
        assertEquals(Byte.valueOf((byte)1), Phone.field(Panel.focused, "player"));
        while (Panel.focused != null) {
            Phone.press(Phone.BACK);
        }
        // A second end turn returns to player 0, so map 0 cycles two players.
        Phone.action(3);
        assertEquals(0, Panel.app.currentPlayer);
    }

    @Test
    public void terrainRaisesOrLowersAttackAndMoves() throws Exception {
        Phone.newGame(0);
        final Piece piece = Panel.app.findPieceAt(3, 3, Piece.ANY_OWNER);
        final byte[][] grid = Panel.app.grid;
        // The cell is put back in finally, since later tests share this grid.
        final byte under = grid[3][3];
        try {
            // plains, forest, water, road, then a building
            final int[][] expected = { { 0, 0, 0 }, { 1, 1, -1 }, { 4, -2, -2 }, { 5, 0, 1 }, { 47, 2, 0 } };
            for (final int[] cell : expected) {
                // Each grid value maps through Engine.stats[3 + value] to a terrain index, whose
                // entries at 62 and 71 give the attack and moves bonuses.
                grid[3][3] = (byte)cell[0];
                assertEquals(cell[1], piece.attackBonus(null));
                assertEquals(cell[2], piece.movesBonus());
            }
        }
        finally {
            grid[3][3] = under;
        }
    }
}
