/*
 * Holds the game state (the cell grid, the list of pieces, whose turn it is and each player's
 * colour) and keeps a stack of open Panel dialogs whose top element is mirrored in the static
 * Panel.focused. The host's tick either updates the focused panel or calls moveCursor, and it
 * calls render whenever dirty is set; render paints black or the map and then the dialogs under
 * the focused one. onDialogResult receives each dialog's result and picks the reaction by panel
 * identity or type, opening or closing dialogs through open, close, focus and closeAll. Saved
 * games go to three record stores, one per slot, each holding a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: the canvas that shows the host's picture, the map and its pieces, the dialogs that
 * are open (the focused one on top) and what each dialog's result does.
 */
public class GameScreen extends Canvas
{
    // labels
    private static final int MENU_ENTRIES = 10;
    /**
     * Indices into Engine.labels; for example MENU_ENTRIES + 1 and MENU_ENTRIES + 3 are the Load
     * game and Help entries of the main menu.
     */
    private static final int HELP_TEXT = 16;
    private static final int ABOUT_TEXT = 17;
    private static final int KEY_HINTS = 18;
    private static final int MAP_NAMES = 19;
    private static final int COLOUR_NAMES = 21;
    private static final int PLAYER = 25;
    private static final int TURN_TEXT = 26;
    private static final int ACTIONS = 27;
    private static final int SAVE_GAME = 31;
    private static final int MAIN_MENU = 32;
    private static final int SLOT = 33;
    private static final int EMPTY = 34;
    private static final int SAVED = 35;
    private static final int UNITS = 36;
    private static final int TO_MOVE = 37;
    /**
     * Counts of maps and save slots; map i is read from /map<i>.txt and slot i from the record
     * store "slot<i>".
     */
    private static final int MAPS = 2;
    private static final int SLOTS = 3;
    /**
     * Side of a map cell in pixels: 240 / 24 = 10 cells across and 320 / 24 = 13 whole cells down
     * the screen.
     */
    private static final int CELL = 24;
    // neutral, then the four player colours
    private static final int[] COLORS = { 8421504, 13643824, 3166416, 3186736, 13680672 };
    // plains, forest, hills, mountains, water, road
    private static final int[] TERRAIN = { 7377968, 3170352, 9478208, 7368816, 3166352, 11571312 };
    /**
     * Owner of the off-screen buffer, the key state and the input mode; set once in the
     * constructor.
     */
    public Host host;
    public Sprite healthBar = new Sprite("health", 1);
    public Sprite menuFrame = new Sprite("menuframe", 2);
    public Sprite cursorSprite = new Sprite("cursor", 1);
    public Sprite[] iconSprites = Sprite.load("icon", 6);
    public Sprite labelSprite = new Sprite("logo", 1);
    public Sprite hintSprite = new Sprite("hint", 1);
    public Sprite cornerSprite = new Sprite("corner", 1);
    public Sprite buttonSprite = new Sprite("button", 1);
    public Sprite iconSprite = new Sprite("portrait", 1);
    // down, up, right and left arrows, then the horizontal and the vertical scroll thumb
    public Sprite arrowFrames = new Sprite("arrows", 6);
    public Sprite flagSprite = new Sprite("flag", 1);
    public Sprite pushFrame = new Sprite("players", 4);
    public Sprite gemSprite = new Sprite("gem", 1);
    public Sprite marker = new Sprite("slot", 1);
    /**
     * One sprite for each piece kind below COMMANDER, indexed by kind; commanders are drawn with
     * bannerFrames instead.
     */
    public Sprite[] pieceSprites = Sprite.load("piece", Piece.COMMANDER);
    public Sprite turnBanner = new Sprite("tab", 2);
    public Sprite[] bannerFrames = Sprite.load("banner", 4);
    public Sprite numberFrame = new Sprite("stat", 3);
    // select hint, back hint, left and right button, hint border, reach icon
    public Sprite[] buttonSprites = Sprite.load("key", 6);
    public Sprite counterFrame = new Sprite("coin", 2);
    public Sprite[] terrainSprites = Sprite.load("terrain", 18);
    public Sprite markFrames = new Sprite("marks", 4);
    public Sprite checkFrames = new Sprite("check", 2);
    public Sprite creditsSprite = new Sprite("seal", 1);
    private Sprite[] actionIcons = Sprite.load("action", 4);
    // grid[row][col]: row is the horizontal cell index, col the vertical one
    public byte[][] grid;
    /**
     * The Piece objects on the map, in the order they were added; findPieceAt returns the first
     * match in this order.
     */
    public Vector pieces = new Vector();
    public int currentPlayer;
    // each player's colour number, 1 to 4
    public int[] playerColors = { 1, 2, 3, 4 };
    public int cursorCol;
    public int cursorRow;
    /**
     * The map chosen in team setup or loaded, written into saves; players is the turn count read
     * from that map's file.
     */
    private int mapIndex;
    private int players;
    public Panel menuDialog;
    public Panel teamSetupDialog;
    public Panel saveDialog;
    public Panel loadDialog;
    public Panel slotPicker;
    /**
     * The player rows of team setup and the three information rows of the slot dialog, kept so
     * that later results can restyle or relabel them.
     */
    private Panel[] setupRows;
    private Panel[] slotRows;
    /**
     * Shows the kind chosen while recruiting; its parent is the recruit dialog, and selecting in
     * that dialog places a piece of this kind.
     */
    private Panel kindPanel;
    // the open dialogs, the focused one last
    private Vector dialogs = new Vector();
    // the screen under the dialogs must be drawn again
    public boolean dirty = true;

    /**
     * Panel.app is set before the first Panel is built; the in-game menu is built once and reused,
     * then the main-menu carousel is opened.
     */
    public GameScreen(final Host host) {
        this.host = host;
        Panel.app = this;
        this.menuDialog = new Panel((byte)3, false);
        this.menuDialog.setOptions(new String[] { Engine.labels[GameScreen.SAVE_GAME], Engine.labels[GameScreen.MENU_ENTRIES + 1], Engine.labels[GameScreen.MAIN_MENU] }, 221, 10, 100, 200, 8, 0);
        this.menuDialog.activate();
        this.openMainMenu();
    }

    /**
     * All drawing is done by the host thread into host.buffer; painting only copies that image to
     * the screen.
     */
    protected void paint(final Graphics graphics) {
        graphics.drawImage(this.host.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Presses and releases become key bits in the host, which takes the presses once per tick; a
     * key with no mapping gives 0 and leaves the masks unchanged.
     */
    protected void keyPressed(final int keyCode) {
        this.host.keyDown(this.keyBit(keyCode));
    }

    protected void keyReleased(final int keyCode) {
        this.host.keyUp(this.keyBit(keyCode));
    }

    /**
     * Key codes -6 and -7 map to the bits of the left and right soft key before game actions are
     * looked up; the other bits match Host's key list.
     */
    private int keyBit(final int keyCode) {
        if (keyCode == -6) {
            return 1024;
        }
        if (keyCode == -7) {
            return 2048;
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * The newly opened panel takes the focus; open does not set dirty, so the screen under it is
     * not redrawn.
     */
    private void open(final Panel panel) {
        this.dialogs.addElement(panel);
        Panel.focused = panel;
    }

    /**
     * Removes the focused dialog and hands the focus to the one now on top, or null when none
     * remains, so the map gets the keys again.
     */
    public void close() {
        this.dialogs.removeElement(Panel.focused);
        Panel.focused = this.dialogs.isEmpty() ? null : (Panel)this.dialogs.lastElement();
        this.dirty = true;
    }

    // closes the dialogs above an open one
    public void focus(final Panel panel) {
        // A panel that is not in the stack makes this close every dialog, since the loop ends only
        // when the focus becomes null.
        while (Panel.focused != panel && Panel.focused != null) {
            this.close();
        }
    }

    /**
     * Drops every dialog at once, for example when a game starts or is loaded.
     */
    private void closeAll() {
        this.dialogs.removeAllElements();
        Panel.focused = null;
        this.dirty = true;
    }

    // the refreshed panel draws the screen under itself in input mode 2, so the host need not
    public void resetFlags() {
        if (this.host.inputMode == 2) {
            this.dirty = false;
        }
    }

    // draws the map, or black, and the dialogs open under the focused one
    public void render(final Graphics graphics) {
        // The clip is reset to the whole 240 x 320 screen because panels may have left a smaller
        // clip set on the shared Graphics.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.grid != null) {
            this.drawMap(graphics);
        }
        // The focused dialog is the last element, so the loop stops at it and paints only the
        // dialogs beneath; the host paints the focused one after render. Each is refreshed before
        // painting so its layout is current.
        for (int i = 0; i < this.dialogs.size() && this.dialogs.elementAt(i) != Panel.focused; ++i) {
            final Panel panel = (Panel)this.dialogs.elementAt(i);
            panel.refresh();
            panel.paint(graphics);
        }
    }

    private void drawMap(final Graphics graphics) {
        // The view keeps the cursor about five cells from the left and six from the top, clamped
        // to the map; for a map 20 wide with cursorRow 18, min(13, 10) gives left 10, so cells 10
        // to 19 are shown. On a map narrower than 10 the max makes left 0.
        final int left = Math.max(0, Math.min(this.cursorRow - 5, this.grid.length - 240 / GameScreen.CELL));
        final int top = Math.max(0, Math.min(this.cursorCol - 6, this.grid[0].length - 320 / GameScreen.CELL));
        final int right = Math.min(this.grid.length, left + 240 / GameScreen.CELL);
        // One extra row is drawn because 13 rows of 24 pixels fill only 312 of the 320 lines; the
        // last row is cut by the clip.
        final int bottom = Math.min(this.grid[0].length, top + 320 / GameScreen.CELL + 1);
        for (int row = left; row < right; ++row) {
            for (int col = top; col < bottom; ++col) {
                final int x = (row - left) * GameScreen.CELL;
                final int y = (col - top) * GameScreen.CELL;
                // Cell values from 44 up are buildings: a grey square with an inner 12 x 12 square
                // in the owner's colour, which is COLORS[0] again for neutral ones.
                if (this.grid[row][col] >= 44) {
                    graphics.setColor(GameScreen.COLORS[0]);
                    graphics.fillRect(x, y, GameScreen.CELL, GameScreen.CELL);
                    graphics.setColor(GameScreen.COLORS[this.getCellValueFrom(row, col, this.grid)]);
                    graphics.fillRect(x + 6, y + 6, GameScreen.CELL - 12, GameScreen.CELL - 12);
                }
                else {
                    // Only values below 44 reach this lookup; stats[3 + v] gives the terrain class
                    // of cell value v, which indexes TERRAIN.
                    graphics.setColor(GameScreen.TERRAIN[Engine.stats[3 + this.grid[row][col]]]);
                    graphics.fillRect(x, y, GameScreen.CELL, GameScreen.CELL);
                }
            }
        }
        for (int i = 0; i < this.pieces.size(); ++i) {
            final Piece piece = (Piece)this.pieces.elementAt(i);
            // Pieces are placed relative to the same left and top as the cells; pieces outside the
            // view get off-screen coordinates and are cut by the clip.
            final int x = (piece.row - left) * GameScreen.CELL;
            final int y = (piece.col - top) * GameScreen.CELL;
            graphics.setColor(GameScreen.COLORS[this.playerColors[piece.owner]]);
            graphics.fillArc(x + 2, y + 2, GameScreen.CELL - 4, GameScreen.CELL - 4, 0, 360);
            if (piece.kind == Piece.COMMANDER) {
                // Anchor 3 is HCENTER | VCENTER, so each sprite is centred in its cell on top of
                // the owner-coloured disc.
                this.bannerFrames[piece.spriteIndex].draw(graphics, x + GameScreen.CELL / 2, y + GameScreen.CELL / 2, 3);
            }
            else {
                this.pieceSprites[piece.kind].draw(graphics, x + GameScreen.CELL / 2, y + GameScreen.CELL / 2, 3);
            }
        }
        graphics.setColor(16777215);
        // The cursor outline is 23 pixels wide so that it stays inside its own 24-pixel cell.
        graphics.drawRect((this.cursorRow - left) * GameScreen.CELL, (this.cursorCol - top) * GameScreen.CELL, GameScreen.CELL - 1, GameScreen.CELL - 1);
    }

    // the map's keys while no dialog is open
    public void moveCursor() {
        // Only the first key found in the order up, down, left, right, select, back is handled
        // each tick. Up and down change cursorCol, the vertical index, and left and right change
        // cursorRow; each move is bounded by the map's edges.
        if (this.host.isKeyPressed(1) && this.cursorCol > 0) {
            --this.cursorCol;
        }
        else if (this.host.isKeyPressed(2) && this.cursorCol < this.grid[0].length - 1) {
            ++this.cursorCol;
        }
        else if (this.host.isKeyPressed(4) && this.cursorRow > 0) {
            --this.cursorRow;
        }
        else if (this.host.isKeyPressed(8) && this.cursorRow < this.grid.length - 1) {
            ++this.cursorRow;
        }
        else if (this.host.isKeyPressed(1024) || this.host.isKeyPressed(16)) {
            // Select opens the bar of the four actions; its result comes back to onDialogResult as
            // panel type 11 and is passed to runAction.
            final Panel bar = new Panel((byte)11, false);
            bar.setIconItems(GameScreen.labelRange(GameScreen.ACTIONS, 4), this.actionIcons, 0);
            bar.setEnabled((byte)0, true);
            bar.activate();
            this.open(bar);
            return;
        }
        else if (this.host.isKeyPressed(2048)) {
            this.open(this.menuDialog);
            return;
        }
        else {
            return;
        }
        // Reached only after the cursor moved; opening a dialog and pressing nothing both return
        // earlier without asking for a redraw.
        this.dirty = true;
    }

    /**
     * An owner below 0 matches a piece of any owner; null means the cell has no matching piece.
     */
    public Piece findPieceAt(final int col, final int row, final int owner) {
        for (int i = 0; i < this.pieces.size(); ++i) {
            final Piece piece = (Piece)this.pieces.elementAt(i);
            if (piece.col == col && piece.row == row && (owner < 0 || piece.owner == owner)) {
                return piece;
            }
        }
        return null;
    }

    /**
     * The colour number of the owner of a building (cell values from 44 up, three for each owner:
     * neutral, then players 1 to 4); 0 for neutral buildings and for terrain.
     */
    public byte getCellValueFrom(final int row, final int col, final byte[][] grid) {
        // Example: value 50 gives (50 - 44) / 3 = 2, the second player, so the result is
        // playerColors[1]; values 44 to 46 give owner 0 and return neutral.
        final int owner = (grid[row][col] - 44) / 3;
        if (grid[row][col] < 44 || owner == 0) {
            return 0;
        }
        return (byte)this.playerColors[owner - 1];
    }

    public void onDialogResult(final Panel panel, final int index, final String text, final byte action) throws Exception {
        // 1 is back, which the panel has handled itself
        if (action == 1) {
            return;
        }
        // 2 and 3 are steps up and down
        if (action != 0) {
            // The step on the map list of team setup reopens the whole dialog for the newly picked
            // map, since its player count and rows may differ.
            if (this.teamSetupDialog != null && panel == this.teamSetupDialog.subPanel) {
                this.close();
                this.openTeamSetup(index);
            }
            else if (panel.type == 4) {
                // Each player adds two children to team setup, a row and its colour choice, so
                // focus index 2i + 1 belongs to player i; for example 3 / 2 gives player 1. The
                // row takes the newly picked colour as its highlight.
                final int player = this.teamSetupDialog.focusIndex / 2;
                this.playerColors[player] = index + 1;
                this.setupRows[player].highlight = GameScreen.COLORS[index + 1];
            }
            else if (panel == this.slotPicker) {
                // Stepping between slots relabels the three rows with the newly picked slot's
                // contents.
                this.showSlot();
            }
            else if (panel.type == 5) {
                // Stepping through the kinds of the recruit list shows the newly picked entry in
                // kindPanel.
                this.kindPanel.entry = panel.entries[index];
            }
            return;
        }
        if (panel.type == 0) {
            this.mainMenu(index);
        }
        else if (panel == this.teamSetupDialog) {
            // the first select fixes the map and moves on to the players' colours
            if (panel.focusIndex < 0) {
                // A negative focus index means the map list still has the focus; the list is
                // frozen and the focus moves to the first player's colour choice at index 1.
                panel.subPanel.scrollable = false;
                panel.focusIndex = 1;
                panel.refresh();
            }
            else {
                // The map is loaded only here, after the colours are chosen, and player 0 moves
                // first.
                this.loadMap(this.mapIndex);
                this.currentPlayer = 0;
                this.closeAll();
                this.startTurn();
            }
        }
        else if (panel.type == 9 || (panel.type == 2 && panel.framed)) {
            // Turn messages and framed labels such as About and the notes close on select.
            this.close();
        }
        else if (panel.type == 11) {
            // The action bar is closed first so that the dialog the action opens is stacked over
            // the map rather than over the bar.
            this.close();
            this.runAction(index);
        }
        else if (panel.type == 3 && panel.checked != null) {
            // The settings dialog is the type-3 panel with checks; its single check turns the
            // soft-key hints on (mode 2) or off (mode 0), and the whole screen is redrawn.
            this.host.inputMode = panel.checked[0] ? 2 : 0;
            this.dirty = true;
        }
        else if (panel == this.menuDialog) {
            // In-game menu entries: 0 Save game, 1 Load game, 2 Main menu; leaving for the main
            // menu sets grid to null, so render draws black under the carousel.
            if (index == 2) {
                this.grid = null;
                this.closeAll();
                this.openMainMenu();
            }
            else {
                this.openSlots(index == 0);
            }
        }
        else if (panel == this.saveDialog) {
            // The rows are relabelled from the record just written, then a short note confirms the
            // save.
            this.saveGame();
            this.showSlot();
            this.showNote(Engine.labels[GameScreen.SAVED]);
        }
        else if (panel == this.loadDialog) {
            // readSlot gives null when the picked slot has no record, which is shown as a note
            // instead of loading.
            final DataInputStream in = GameScreen.readSlot(this.slotPicker.selected);
            if (in == null) {
                this.showNote(Engine.labels[GameScreen.EMPTY]);
            }
            else {
                this.loadGame(in);
            }
        }
        else if (this.kindPanel != null && panel == this.kindPanel.parent && this.findPieceAt(this.cursorCol, this.cursorRow, Piece.ANY_OWNER) == null) {
            this.pieces.addElement(new Piece(this.kindPanel.entry.kind, this.currentPlayer, this.cursorRow, this.cursorCol));
            this.close();
        }
    }

    private void openMainMenu() {
        final Panel wheel = new Panel((byte)0, false);
        wheel.setupCarousel();
        // The carousel panel is opened with bounce set to 256.
        wheel.bounce = 256;
        this.open(wheel);
    }

    // New game, Load game, Settings, Help, About, Exit
    private void mainMenu(final int entry) throws Exception {
        if (entry == 0) {
            this.openTeamSetup(0);
        }
        else if (entry == 1) {
            this.openSlots(false);
        }
        else if (entry == 2) {
            // The check starts from the current input mode, so it shows whether the hints are on.
            final Panel settings = new Panel((byte)3, false);
            settings.setOptions(new String[] { Engine.labels[GameScreen.KEY_HINTS] }, 120, 160, 180, 100, 3, 4);
            settings.setChecks(new boolean[] { this.host.inputMode == 2 });
            settings.activate();
            this.open(settings);
        }
        else if (entry == 3) {
            final Panel help = new Panel((byte)6, false);
            help.createLabel(Engine.labels[GameScreen.MENU_ENTRIES + 3]);
            help.setText(Engine.labels[GameScreen.HELP_TEXT], 244);
            help.setPosition(1, 22, 0);
            help.activate();
            this.open(help);
        }
        else if (entry == 4) {
            final Panel about = new Panel((byte)2, true);
            about.framed = true;
            // Width -1 is passed as the height argument of setLabel, whereas the rows elsewhere
            // pass Panel.ROW_HEIGHT.
            about.setLabel(Engine.labels[GameScreen.MENU_ENTRIES + 4], Engine.labels[GameScreen.ABOUT_TEXT], 180, -1);
            about.setPosition(120, 160, 3);
            about.setEnabled((byte)0, true);
            about.activate();
            this.open(about);
        }
        else {
            this.host.exit();
        }
    }

    /**
     * Left and right on the title pick the map; the first select moves on to the players, where
     * up and down pick a player and left and right its colour; the second select starts the game.
     */
    private void openTeamSetup(final int map) {
        this.mapIndex = map;
        // The map file is read here only for its third number, the player count; the grid itself
        // is loaded when the game starts.
        final int players = Engine.numbers(Engine.read("/map" + map + ".txt"))[2];
        this.teamSetupDialog = new Panel((byte)12, false);
        this.teamSetupDialog.createList(GameScreen.labelRange(GameScreen.MAP_NAMES, GameScreen.MAPS), map);
        this.setupRows = new Panel[players];
        for (int i = 0; i < players; ++i) {
            // Each player starts with colour i + 1 and its choice list selects entry i, the same
            // colour; entries beyond the map's player count keep their earlier values.
            this.playerColors[i] = i + 1;
            final Panel row = new Panel((byte)2, false);
            row.compact = true;
            row.setLabel(null, Engine.labels[GameScreen.PLAYER] + " " + (i + 1), 206, Panel.ROW_HEIGHT);
            row.highlight = GameScreen.COLORS[i + 1];
            // Each player takes 48 pixels: the row at 50 + 48i and its colour choice 4 pixels
            // below the row's height.
            this.teamSetupDialog.addChild(row, 120, 50 + i * 48, 1);
            final Panel choice = new Panel((byte)4, false);
            choice.setChoiceItems(GameScreen.labelRange(GameScreen.COLOUR_NAMES, 4), 206, -1);
            choice.selected = i;
            this.teamSetupDialog.addChild(choice, 120, 54 + i * 48 + Panel.ROW_HEIGHT, 1);
            this.setupRows[i] = row;
        }
        this.teamSetupDialog.setEnabled((byte)0, true);
        this.teamSetupDialog.activate();
        this.open(this.teamSetupDialog);
    }

    // the map's terrain and starting pieces: width, height, players, the cells a line of the
    // screen at a time from the top, then owner, kind, row (x) and col (y) of each piece
    private void loadMap(final int map) {
        final int[] data = Engine.numbers(Engine.read("/map" + map + ".txt"));
        this.mapIndex = map;
        this.players = data[2];
        // grid is indexed [x][y], so its length is the width; the cursor goes back to the top-left
        // corner.
        this.grid = new byte[data[0]][data[1]];
        this.cursorRow = 0;
        this.cursorCol = 0;
        int n = 3;
        // Cells are listed one screen line at a time, x varying fastest; for a 2 x 2 map,
        // data[3..6] fill (0,0), (1,0), (0,1) and (1,1), and the pieces start at data[7].
        for (int col = 0; col < data[1]; ++col) {
            for (int row = 0; row < data[0]; ++row) {
                this.grid[row][col] = (byte)data[n++];
            }
        }
        this.pieces.removeAllElements();
        // Pieces are read in groups of four while four numbers remain, so a partial group at the
        // end is ignored.
        for (; n + 3 < data.length; n += 4) {
            this.pieces.addElement(new Piece(data[n + 1], data[n], data[n + 2], data[n + 3]));
        }
    }

    private void startTurn() {
        final Panel message = new Panel((byte)9, false);
        // The message reads "Player N." followed by the turn text, where N counts from 1; select
        // closes it.
        message.setTurnMessage(Engine.labels[GameScreen.PLAYER] + " " + (this.currentPlayer + 1) + ". " + Engine.labels[GameScreen.TURN_TEXT], (byte)this.currentPlayer);
        message.activate();
        this.open(message);
    }

    // Info, Recruit, Map, End turn
    private void runAction(final int action) {
        final Panel panel;
        if (action == 0) {
            // Info opens nothing when no piece stands under the cursor.
            if (this.findPieceAt(this.cursorCol, this.cursorRow, Piece.ANY_OWNER) == null) {
                return;
            }
            panel = new Panel((byte)12, false);
            panel.createLabel(Engine.labels[GameScreen.ACTIONS]);
            panel.addChild(new Panel((byte)7, false), 0, 24, 0);
        }
        else if (action == 1) {
            panel = new Panel((byte)12, false);
            panel.createLabel(Engine.labels[GameScreen.ACTIONS + 1]);
            this.kindPanel = new Panel((byte)8, false);
            final Panel team = new Panel((byte)5, false);
            // kindPanel starts on the first entry of the kind list; focus index 1 puts the focus
            // on that list, the second child, so steps change the shown kind.
            this.kindPanel.entry = team.entries[0];
            panel.addChild(this.kindPanel, 0, 24, 0);
            panel.addChild(team, 0, 150, 0);
            panel.focusIndex = 1;
            panel.setEnabled((byte)0, true);
        }
        else if (action == 2) {
            panel = new Panel((byte)10, false);
            // The map view gets the live grid and piece list, not copies made here.
            panel.setGrid(240, 300, this.grid, this.pieces);
            panel.setPosition(120, 160, 3);
        }
        else {
            // The turn passes to the next player and wraps; with 3 players, player 2 is followed
            // by player 0.
            this.currentPlayer = (this.currentPlayer + 1) % this.players;
            this.startTurn();
            return;
        }
        panel.activate();
        this.open(panel);
    }

    // the save dialog or, with save false, the load dialog
    private void openSlots(final boolean save) throws Exception {
        final Panel dialog = new Panel((byte)12, true);
        if (save) {
            // Which field holds the dialog tells onDialogResult whether a select saves or loads.
            this.saveDialog = dialog;
        }
        else {
            this.loadDialog = dialog;
        }
        final String[] names = new String[GameScreen.SLOTS];
        for (int i = 0; i < names.length; ++i) {
            names[i] = Engine.labels[GameScreen.SLOT] + " " + (i + 1);
        }
        // The list's selected index is the slot number used by readSlot and saveGame.
        this.slotPicker = dialog.createList(names, 0);
        this.slotRows = new Panel[3];
        for (int i = 0; i < this.slotRows.length; ++i) {
            this.slotRows[i] = new Panel((byte)2, false);
            this.slotRows[i].compact = true;
        }
        // the rows are sized before they are placed
        this.showSlot();
        for (int i = 0; i < this.slotRows.length; ++i) {
            dialog.addChild(this.slotRows[i], 120, 60 + i * 30, 1);
        }
        dialog.setEnabled((byte)0, true);
        // In a running game the dialog is linked to the in-game menu; from the title it is
        // activated on its own.
        if (this.grid != null) {
            dialog.linkTo(this.menuDialog);
        }
        else {
            dialog.activate();
        }
        this.open(dialog);
    }

    // what the picked slot holds: its map, the player to move and the number of units
    private void showSlot() throws Exception {
        // An empty slot shows the EMPTY label in the first row and leaves the other two blank.
        String[] rows = { Engine.labels[GameScreen.EMPTY], "", "" };
        final DataInputStream in = GameScreen.readSlot(this.slotPicker.selected);
        if (in != null) {
            // Reads the first three numbers of the record in the order saveGame writes them: map
            // index, player to move, piece count.
            rows = new String[] { Engine.labels[GameScreen.MAP_NAMES + in.readInt()], Engine.labels[GameScreen.PLAYER] + " " + (in.readInt() + 1) + " " + Engine.labels[GameScreen.TO_MOVE], Engine.labels[GameScreen.UNITS] + ": " + in.readInt() };
        }
        for (int i = 0; i < rows.length; ++i) {
            this.slotRows[i].setLabel(null, rows[i], 206, Panel.ROW_HEIGHT);
        }
    }

    // null for an empty slot
    private static DataInputStream readSlot(final int slot) {
        try {
            // The store is opened without creating it, so a slot never saved throws and gives
            // null; the game is always record 1.
            final RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
            final byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (final Exception e) {
            return null;
        }
    }

    private void saveGame() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Layout: map, player to move, piece count and the four colours, then six ints per piece;
        // 5 pieces take 7 * 4 + 5 * 24 = 148 bytes.
        out.writeInt(this.mapIndex);
        out.writeInt(this.currentPlayer);
        out.writeInt(this.pieces.size());
        for (int i = 0; i < this.playerColors.length; ++i) {
            out.writeInt(this.playerColors[i]);
        }
        for (int i = 0; i < this.pieces.size(); ++i) {
            final Piece piece = (Piece)this.pieces.elementAt(i);
            out.writeInt(piece.kind);
            out.writeInt(piece.owner);
            out.writeInt(piece.row);
            out.writeInt(piece.col);
            out.writeInt(piece.hitPoints);
            out.writeInt(piece.experience);
        }
        final byte[] data = bytes.toByteArray();
        final RecordStore store = RecordStore.openRecordStore("slot" + this.slotPicker.selected, true);
        // The first save adds the record, which gets id 1 in a new store; later saves overwrite
        // record 1.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        }
        else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private void loadGame(final DataInputStream in) throws Exception {
        final int map = in.readInt();
        // Reads in the order saveGame writes; the colours are read before loadMap, which leaves
        // playerColors untouched.
        this.currentPlayer = in.readInt();
        final int count = in.readInt();
        for (int i = 0; i < this.playerColors.length; ++i) {
            this.playerColors[i] = in.readInt();
        }
        // loadMap rebuilds the grid, the player count and the cursor from the map file, then its
        // starting pieces are replaced by the saved ones.
        this.loadMap(map);
        this.pieces.removeAllElements();
        for (int i = 0; i < count; ++i) {
            // Java evaluates the arguments left to right, so they are read as kind, owner, row,
            // col, the order in which they were written.
            final Piece piece = new Piece(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            piece.hitPoints = in.readInt();
            piece.experience = in.readInt();
            this.pieces.addElement(piece);
        }
        // Every dialog is closed, so play resumes on the map with no turn message.
        this.closeAll();
    }

    // a framed label that closes itself after a second
    private void showNote(final String text) {
        final Panel note = new Panel((byte)2, true);
        note.framed = true;
        note.setLabel(null, text, 160, -1);
        note.setPosition(120, 160, 3);
        note.activationDelay = 1000;
        note.activate();
        this.open(note);
    }

    /**
     * Copies count consecutive labels starting at first; labelRange(ACTIONS, 4) gives labels 27 to
     * 30.
     */
    private static String[] labelRange(final int first, final int count) {
        final String[] labels = new String[count];
        for (int i = 0; i < count; ++i) {
            labels[i] = Engine.labels[first + i];
        }
        return labels;
    }

    // the bar at the bottom of the main menu (style 0) and of the titled screens (style 1)
    public void drawPanel(final Graphics graphics, final int x, final int y, final int style) {
        // The frame reaches from (x, y) to the bottom-right corner of the 240 x 320 screen.
        GameScreen.drawFrame(graphics, x, y, 240 - x, 320 - y, (style == 0) ? 2241331 : 1122850);
    }

    // the frames of the two soft-key buttons in the bottom corners
    public void drawButtons(final Graphics graphics) {
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the buttons to the lower
        // corners.
        this.buttonSprites[2].draw(graphics, 0, 320, 36);
        this.buttonSprites[3].draw(graphics, 240, 320, 40);
    }

    public void drawBorder(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(8947865);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    // the hint of a soft key (1024 select, 2048 back) in its corner, slot 0 left and 1 right
    public void drawOverlay(final Graphics graphics, final int key, final int slot, final boolean hasBorder) {
        // Slot 0 draws at x 0 with the left anchor and slot 1 at x 240 with the right anchor; the
        // border, when asked for, is drawn under the hint.
        final int x = slot * 240;
        final int anchor = (slot == 0) ? 36 : 40;
        if (hasBorder) {
            this.buttonSprites[4].draw(graphics, x, 320, anchor);
        }
        // Any key other than 1024 shows the back hint.
        this.buttonSprites[(key == 1024) ? 0 : 1].draw(graphics, x, 320, anchor);
    }

    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        Panel.fillRoundRect(graphics, x, y, width, height);
        graphics.setColor(8947865);
        // The grey outline sits one pixel inside the filled shape: x + 1 to x + width - 2.
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    // the colour step/steps of the way from c1 to c2
    public static int blendColor(final int c1, final int c2, final int step, final int steps) {
        int color = 0;
        // Each of the red, green and blue bytes is interpolated on its own with integer division,
        // so steps must be non-zero; 0x0000FF to 0xFF0000 at step 1 of 2 gives red 127 and blue
        // 255 - 127 = 128, or 0x7F0080.
        for (int shift = 16; shift >= 0; shift -= 8) {
            final int from = c1 >> shift & 0xFF;
            final int to = c2 >> shift & 0xFF;
            color |= from + (to - from) * step / steps << shift;
        }
        return color;
    }
}
