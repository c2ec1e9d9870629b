/*
 * Draws and drives the game's dialog widgets through a single class whose type byte picks the
 * layout: option menus, wrapped text, a rotating icon carousel, a scrolling team strip, piece
 * details, a mini map and a paged container of child panels. Setup methods such as setOptions,
 * setText, setGrid or setupCarousel fill size, items and type, and setPosition turns an anchor
 * into the drawn position. Each frame tick reads keys through the shared GameScreen in the static
 * app field, moves selection, scroll and animation values, and reports choices through
 * app.onDialogResult. paintPanel draws only while the dirty flag is set and clears it, so anything
 * that changes what is shown must set dirty again. Type 12 containers forward tick and paint to
 * their children and split them into pages by pageHeights. A subPanel is painted before its owner
 * and, when scrollable, ticked before it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Panel
{
    /**
     * Pixel pitch of one text row: the engine line height plus five pixels. Lists use it as
     * rowSpacing, and the marquees use it as their clip height.
     */
    public static final int ROW_HEIGHT = Engine.lineHeight + 3 + 2;
    private static final int FONT_HEIGHT = Engine.FONT_HEIGHT;
    /**
     * Chooses both the key handling in tick and the drawing branch in paintPanel. The setup
     * methods overwrite the kind given to the constructor, so the last setup call decides it.
     */
    public byte type;
    /**
     * x and y are the anchored layout position; screenX and screenY receive the same values and
     * are used for drawing, while containers read y to work out which page a child is on.
     */
    public int x;
    public int screenX;
    private int y;
    public int screenY;
    public int width;
    public int height;
    /**
     * Flips between 0 and 2 every blinkDelay ticks while animating is on; the map panel hides its
     * piece marks and edge arrows while it is non-zero, which makes them blink.
     */
    public int pulse;
    public int pulseTimer;
    /**
     * Number of ticks between two pulse flips; kind 10 panels and setGrid raise it to 8 for a
     * slower blink.
     */
    public short blinkDelay = 3;
    // [0] = select key active, [1] = back key active
    private boolean[] enabled = { false, false };
    public String[] items;
    /**
     * Text shown for each option row that is not selected; setOptions fills it with the item
     * itself or a shortened copy when the row is too narrow.
     */
    public String[] displayItems;
    /**
     * 1 accepts input, 2 skips both tick and paint, 3 runs the bounce and then moves to 0, and 0
     * runs the carousel opening until it sets 1 again.
     */
    private byte state;
    // left inset of option texts; -1 centers them
    private int textInset;
    public int selected;
    public int currentPage;
    /**
     * Left edge of scrolling text: each paint moves it one pixel left while the text is wider than
     * its slot, and it is reset when the trailing copy reaches the start.
     */
    private int marqueeX;
    // width taken by the icon row of the turn bar
    private int iconsWidth;
    /**
     * Vertical shift used while state is 3; tick halves it each frame and switches to state 0 once
     * it reaches 0.
     */
    public int bounce;
    public boolean scrollable;
    /**
     * Index of the first visible row or slot in lists and the team strip.
     */
    private int scrollTop;
    private int visibleCount;
    /**
     * Pixel shift of the rows during a one-step scroll; positive after moving forward, negative
     * after moving back, and tick shrinks it toward 0 to animate the move.
     */
    public int slideOffset;
    private String[] titleLines;
    /**
     * Centring inset: horizontal in the team strip, vertical (half the unused height) in text and
     * option lists.
     */
    public int padding;
    private int[] itemWidths;
    /**
     * Distance in pixels between two rows or, in the team strip, between two slot centres.
     */
    private int rowSpacing;
    /**
     * Carousel geometry: centerX is the ring centre within the panel, radius grows to maxRadius
     * during the opening, stepAngle is the gap in degrees between icons, and halfStep caps
     * spinStep.
     */
    public int centerX;
    public int radius;
    public int maxRadius;
    public int stepAngle;
    public int halfStep;
    public int spinStep;
    private int count;
    /**
     * Base angle of each carousel icon in degrees; tick keeps the values within 0 to 359.
     */
    public short[] angles;
    /**
     * angleOffset holds the settled rotation from key presses, while spinOffset holds the part
     * still to be animated; paint draws at their sum.
     */
    public int angleOffset;
    public int spinOffset;
    /**
     * blinkCount advances on every second tick while no spin is running; paintCursor uses its low
     * two bits for colour and pulsing size.
     */
    private int idleCount;
    private int blinkCount;
    private boolean checkable;
    public boolean[] checked;
    public boolean animating;
    /**
     * -1 turns it off; otherwise tick subtracts 50 per tick and, once the value is 0 or less,
     * calls dispatchAction on each following tick.
     */
    public int activationDelay;
    /**
     * Owner whose flag is drawn with a turn message; -1 draws no flag.
     */
    private byte player;
    /**
     * Reserves three pixels at the bottom in setText and draws the gem sprite on type 6 and type
     * 11 panels.
     */
    public boolean hasSoftKeys;
    /**
     * 0 posts nothing, 1 posts action 1, and 2 posts the parent panel when dispatchAction runs.
     */
    public int focusMode;
    public Panel parent;
    public Piece entry;
    private Sprite[] icons;
    /**
     * Map viewport: rowOffset and colOffset are the first shown grid indices, viewRows and
     * viewCols the shown counts, and mapRows and mapCols the full size of the grid.
     */
    private int rowOffset;
    private int colOffset;
    private int viewRows;
    private int viewCols;
    private byte[][] grid;
    /**
     * When non-null, the map panel draws a mark for each piece inside the viewport.
     */
    public Vector gridMarks;
    private int mapRows;
    private int mapCols;
    private Vector children;
    /**
     * Index of the focused child in a container; -1 means nothing is focused.
     */
    public int focusIndex;
    /**
     * Only children with this set can receive focus through findNextFocus.
     */
    public boolean selectable;
    /**
     * paintPanel returns at once unless this is set, and clears it before drawing.
     */
    private boolean dirty;
    /**
     * Set by refresh for panels that own focus or sit in the menu dialog; the next paint then
     * redraws the whole game screen first when input mode is 2 and this panel is the focused one.
     */
    private boolean pending;
    /**
     * A locked container ignores the focus keys and ticks every child as if it had focus.
     */
    public boolean locked;
    public boolean framed;
    /**
     * A compact panel shows one row centred vertically, and inside a container it is always ticked
     * as focused.
     */
    public boolean compact;
    public boolean hasBorder;
    // heights of the pages the children are laid out on
    public int[] pageHeights;
    public int pageCount;
    public int slotHeight;
    /**
     * -1 means no stripes; otherwise this colour is blended into six vertical stripes behind a
     * compact text row.
     */
    public int highlight = -1;
    public Panel subPanel;
    /**
     * Shared game screen that supplies input, sprites and the result callback; it must be set
     * before constructing kind 5 or kind 7 panels and before most setup methods run.
     */
    public static GameScreen app;
    /**
     * Panel whose soft-key overlays are drawn and whose pending flag triggers a full redraw.
     */
    public static Panel focused;
    /**
     * Team pieces shown as slots by kind 5 panels, built from the current player.
     */
    public Piece[] entries;
    public int bounceUnused;
    /**
     * Sets the shared defaults first (input state, animation on, no focus, centred text, no
     * activation countdown), then applies the extra setup for the kind. Kinds not matched here
     * keep both keys disabled.
     */
    public Panel(final byte kind, final boolean hasBorder) {
        this.state = 1;
        this.dirty = false;
        this.pending = false;
        this.player = -1;
        this.activationDelay = -1;
        this.animating = true;
        this.scrollable = false;
        this.focusIndex = -1;
        this.textInset = -1;
        this.type = kind;
        this.hasBorder = hasBorder;
        if (kind == 12) {
            this.slotHeight = 281;
            this.animating = true;
        }
        else if (kind == 0 || kind == 3) {
            this.enabled[0] = true;
            this.enabled[1] = true;
        }
        else if (kind == 5) {
            this.animating = false;
            this.selectable = true;
            this.width = 240;
            this.height = 44;
            this.state = 1;
            this.entries = Piece.createTeam(Panel.app.currentPlayer);
            this.count = this.entries.length;
            final int slotsWidth = this.width - 14;
            this.visibleCount = slotsWidth / 37;
            if (this.visibleCount > this.count) {
                this.visibleCount = this.count;
            }
            // Spreads the free width evenly over the visible slots. Example: width 240 gives
            // slotsWidth = 226 and 226 / 37 = 6 slots, so rowSpacing = 226 / 6 = 37 and padding =
            // (226 - 222) / 2 = 2.
            this.rowSpacing = slotsWidth / this.visibleCount;
            this.padding = (slotsWidth - this.rowSpacing * this.visibleCount) / 2;
            this.hasSoftKeys = true;
        }
        else if (kind == 8 || kind == 7) {
            this.animating = false;
            if (kind == 7) {
                // Kind 7 starts with height 0, so this reserves one line plus five pixels; paint
                // then reads the piece found under the game cursor.
                this.height += 5 + Engine.FONT_HEIGHT;
                this.entry = Panel.app.findPieceAt(Panel.app.cursorCol, Panel.app.cursorRow, Piece.ANY_OWNER);
                this.selected = this.entry.kind;
            }
            this.width = 240;
        }
        else if (kind == 10) {
            this.blinkDelay = 8;
            this.enabled[0] = true;
        }
        // A new panel must be drawn on the first paint.
        this.dirty = true;
    }
    
    /**
     * Forces a redraw and stops any carousel spin. Panels with focusMode 1, or whose parent is the
     * menu dialog, also set pending and reset the app flags. A container refreshes its children
     * but clears their pending flags again, so only the container itself triggers the full-screen
     * redraw.
     */
    public void refresh() {
        this.spinOffset = 0;
        this.dirty = true;
        if (this.focusMode == 1 || this.parent == Panel.app.menuDialog) {
            this.pending = true;
            Panel.app.resetFlags();
        }
        if (this.subPanel != null) {
            this.subPanel.dirty = true;
        }
        if (this.type == 12) {
            for (int i = 0; i < this.children.size(); ++i) {
                final Panel child = (Panel)this.children.elementAt(i);
                child.refresh();
                child.pending = false;
            }
        }
    }
    
    /**
     * Index 0 is the select key and index 1 the back key; any other index throws.
     */
    public void setEnabled(final byte key, final boolean enabled) {
        this.enabled[key] = enabled;
    }
    
    /**
     * deactivate, linkTo and activate set focusMode and the back key together: deactivate turns
     * back off, while linkTo and activate turn it on, so pressing back runs dispatchAction for the
     * new mode.
     */
    public void deactivate() {
        this.focusMode = 0;
        this.enabled[1] = false;
    }
    
    public void linkTo(final Panel parent) {
        this.focusMode = 2;
        this.parent = parent;
        this.enabled[1] = true;
    }
    
    public void activate() {
        this.focusMode = 1;
        this.enabled[1] = true;
    }
    
    /**
     * Only focus modes 1 and 2 post anything; mode 0 does nothing.
     */
    private void dispatchAction() {
        if (this.focusMode == 1) {
            Panel.app.host.postAction(1);
        }
        else if (this.focusMode == 2) {
            Panel.app.host.postAction(this.parent);
        }
    }
    
    /**
     * Copies the flags one by one, so later changes to the caller's array do not reach this panel.
     * The copy needs an entry for every option row, because paint and tick index checked by row.
     */
    public void setChecks(final boolean[] array) {
        this.checkable = true;
        this.checked = new boolean[array.length];
        for (int i = 0; i < array.length; ++i) {
            this.checked[i] = array[i];
        }
    }
    
    /**
     * Replaces any existing subPanel with a one-line type 1 title. The width is 210 minus half the
     * health bar and the menu frame width. When the text is wider than that, the marquee starts at
     * the clip origin used by paintTitle so the title scrolls.
     */
    public Panel createLabel(final String s) {
        (this.subPanel = new Panel((byte)1, false)).type = 1;
        this.subPanel.scrollable = false;
        this.subPanel.items = new String[1];
        this.subPanel.items[0] = s;
        this.subPanel.selected = 0;
        this.subPanel.width = 210 - Panel.app.healthBar.width / 2 - Panel.app.menuFrame.frameWidth;
        this.subPanel.itemWidths = new int[this.subPanel.items.length];
        this.subPanel.itemWidths[0] = Engine.textWidth(s);
        if (this.subPanel.itemWidths[0] > this.subPanel.width) {
            this.subPanel.marqueeX = 28 + Panel.app.menuFrame.frameWidth;
        }
        return this.subPanel;
    }
    
    /**
     * Builds a scrollable type 1 title over the given items. Because it is scrollable, the owner's
     * tick forwards input to it and keys 4 and 8 cycle through the items. The items array is kept,
     * not copied, and selected must be a valid index because its width is looked up here.
     */
    public Panel createList(final String[] items, final int selected) {
        (this.subPanel = new Panel((byte)1, false)).type = 1;
        this.subPanel.scrollable = true;
        this.subPanel.items = items;
        this.subPanel.count = items.length;
        this.subPanel.selected = selected;
        this.subPanel.width = 210 - Panel.app.healthBar.width / 2 - Panel.app.menuFrame.frameWidth;
        this.subPanel.itemWidths = new int[this.subPanel.items.length];
        for (int i = 0; i < this.subPanel.items.length; ++i) {
            this.subPanel.itemWidths[i] = Engine.textWidth(this.subPanel.items[i]);
        }
        if (this.subPanel.itemWidths[selected] > this.subPanel.width) {
            this.subPanel.marqueeX = 28 + Panel.app.menuFrame.frameWidth;
        }
        return this.subPanel;
    }
    
    /**
     * Adds a child at an anchored position and records which of five pages it lands on. On first
     * use the page heights are 281 then 231 for the team setup dialog, and 288 for every other
     * container.
     */
    public void addChild(final Panel child, final int x, final int y, final int anchor) {
        if (this.children == null) {
            this.children = new Vector();
        }
        if (this.pageHeights == null) {
            this.pageHeights = new int[5];
            for (int i = 0; i < 5; ++i) {
                if (this == Panel.app.teamSetupDialog) {
                    this.pageHeights[i] = 281;
                    if (i > 0) {
                        this.pageHeights[i] -= 50;
                    }
                }
                else {
                    this.pageHeights[i] = 288;
                }
            }
        }
        // The child is anchored before paging because paging uses its final y and height.
        child.setPosition(x, y, anchor);
        // Walks down the pages subtracting each height until the child's top lies inside one.
        // Example with heights of 288: a child at y 300 lands on page 1 at offset 12. A child at y
        // 280 and 20 high crosses 288, so page 0 is cut to 280 and pageCount becomes 1; later
        // children are then measured against the shorter page. A child below all five pages gets
        // no page.
        int top = child.y;
        int page = 0;
        while (page < 5) {
            if (top >= this.pageHeights[page]) {
                top -= this.pageHeights[page];
                ++page;
                continue;
            }
            // a child crossing the page end cuts the page there
            if (top + child.height > this.pageHeights[page]) {
                this.pageHeights[page] = top;
                // pageCount only grows, and counts the pages that have been cut.
                if (page + 1 > this.pageCount) {
                    this.pageCount = page + 1;
                }
            }
            break;
        }
        // Children never handle select or back themselves; the container reads those keys.
        child.setEnabled((byte)0, false);
        child.setEnabled((byte)1, false);
        this.children.addElement(child);
        child.parent = this;
    }
    
    /**
     * Shows a byte grid as a map of 10 pixel cells with 16 pixels of frame. The first grid index
     * runs across the panel and the second runs down. The grid and marks are kept as given, not
     * copied. setGrid also turns select off and starts the blink.
     */
    public void setGrid(final int maxWidth, final int maxHeight, final byte[][] grid, final Vector gridMarks) {
        this.grid = grid;
        this.gridMarks = gridMarks;
        this.blinkDelay = 8;
        this.enabled[0] = false;
        this.animating = true;
        this.mapRows = grid.length;
        // The grid needs at least one inner array, and the length of the first one is used as the
        // column count for all rows.
        this.mapCols = grid[0].length;
        this.width = this.mapRows * 10 + 14 + 2;
        this.height = this.mapCols * 10 + 14 + 2;
        // When the map is too wide for maxWidth, only whole cells that fit are shown, and the
        // width shrinks to match. Example: maxWidth = 200 gives (200 - 16) / 10 = 18 rows and a
        // width of 196.
        if (this.width > maxWidth) {
            this.viewRows = (maxWidth - 14 - 2) / 10;
            this.width = 10 * this.viewRows + 14 + 2;
        }
        else {
            this.viewRows = this.mapRows;
        }
        // Same fit for height: maxHeight 150 gives (150 - 16) / 10 = 13 cells and a height of 146.
        if (this.height > maxHeight) {
            this.viewCols = (maxHeight - 14 - 2) / 10;
            this.height = 10 * this.viewCols + 14 + 2;
        }
        else {
            this.viewCols = this.mapCols;
        }
        this.type = 10;
    }
    
    /**
     * The anchor bits follow the MIDP Graphics constants: 1 centres horizontally and 8
     * right-aligns (centring wins if both are set), 2 centres vertically and 32 bottom-aligns.
     * Example: width 100 at x 120 with anchor 1 gives x 70. The drawn position is copied from the
     * result.
     */
    public void setPosition(final int x, final int y, final int anchor) {
        this.x = x;
        this.y = y;
        if ((anchor & 0x1) != 0x0) {
            this.x -= this.width >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            this.x -= this.width;
        }
        if ((anchor & 0x2) != 0x0) {
            this.y -= this.height >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            this.y -= this.height;
        }
        this.screenX = this.x;
        this.screenY = this.y;
    }
    
    /**
     * Wraps the message at 223 pixels into a panel four lines tall plus six pixels, pinned to the
     * bottom of the 320 pixel screen as type 9. Scrolling is forced off after layout; tick still
     * scrolls its rows with key 2, and a press with nothing left to show reports result 0.
     */
    public void setTurnMessage(final String text, final byte player) {
        this.player = player;
        this.items = Panel.app.host.wrapText(text, 223);
        final int panelHeight = Engine.lineHeight * 4 + 6;
        this.layoutItems(null, this.items, 240, panelHeight);
        this.scrollable = false;
        this.type = 9;
        this.setPosition(0, 320 - panelHeight, 0);
    }
    
    /**
     * Shared layout for wrapped text lists of type 2. A height of 0 or less lays the rows out
     * against 320 pixels. Only a negative height shrinks the panel to fit the title and the
     * visible rows; a height of 0 keeps height 0 and takes its padding from the 320 pixel space.
     */
    private void layoutItems(final String title, final String[] items, final int width, final int height) {
        this.width = width;
        this.height = height;
        this.count = items.length;
        // resetState runs first because it clears scrollable, which computeVisible may then set
        // again.
        this.resetState();
        if (title != null) {
            this.titleLines = Panel.app.host.wrapText(title, width);
        }
        this.items = items;
        this.rowSpacing = Panel.ROW_HEIGHT;
        int space;
        if (height <= 0) {
            space = 320;
        }
        else {
            space = height;
        }
        if (title != null) {
            // Title lines take a full row each, reducing the space left for item rows.
            space -= this.titleLines.length * this.rowSpacing;
        }
        this.computeVisible(space, this.items.length, this.rowSpacing);
        if (height < 0) {
            this.height = 0;
            if (this.titleLines != null) {
                this.height = this.titleLines.length * this.rowSpacing;
            }
            this.height += this.visibleCount * this.rowSpacing;
        }
        else {
            // Centres the visible rows vertically in the space below the title.
            this.padding = (space - this.visibleCount * this.rowSpacing) / 2;
        }
        this.type = 2;
        this.state = 1;
    }
    
    /**
     * Clears selection, scroll position and slide, and stops the pulse. visibleCount stays 0 until
     * computeVisible runs.
     */
    private void resetState() {
        this.animating = false;
        this.selected = 0;
        this.scrollTop = 0;
        this.slideOffset = 0;
        this.scrollable = false;
        this.visibleCount = 0;
    }
    
    /**
     * One row of rowHeight pixels fits per slot after a 2 pixel margin. Compact panels always show
     * a single row. Scrolling is turned on only when rows are left out.
     */
    private void computeVisible(final int space, final int rows, final int rowHeight) {
        // Example: space 100 and rowHeight 17 give 98 / 17 = 5 rows; with 8 items scrolling turns
        // on, with 3 items the count drops to 3. Scrolling is never turned off here, so callers
        // clear it first.
        this.visibleCount = (space - 2) / rowHeight;
        if (this.compact) {
            this.visibleCount = 1;
        }
        if (this.visibleCount > rows) {
            this.visibleCount = rows;
        }
        else if (this.visibleCount < rows) {
            this.scrollable = true;
        }
    }
    
    /**
     * Wraps the text at the given width and lays it out under an optional title as a type 2 list.
     */
    public void setLabel(final String title, final String text, final int width, final int height) {
        this.items = Panel.app.host.wrapText(text, width);
        this.layoutItems(title, this.items, width, height);
    }
    
    /**
     * Lays the text out in a 238 pixel column first. If that needs scrolling, it wraps again at
     * 227 pixels to leave room for the vertical scrollbar that paintScrollbar draws at x 231.
     * Layout uses the height minus four border pixels, and minus three more with soft keys, but
     * the panel keeps the outer height.
     */
    public void setText(final String text, final int height) {
        this.items = Panel.app.host.wrapText(text, 236);
        int outerHeight = height;
        if (this.hasSoftKeys) {
            outerHeight -= 3;
        }
        final int innerHeight = outerHeight - 4;
        this.layoutItems(null, this.items, 238, innerHeight);
        if (this.scrollable) {
            this.items = Panel.app.host.wrapText(text, 227);
            this.layoutItems(null, this.items, 227, innerHeight);
        }
        this.height = outerHeight;
        this.type = 6;
    }
    
    /**
     * Sets up a type 11 bar: a text line on the left and one 23 pixel icon per item on the right,
     * plus 12 pixels and the cursor sprite. Example: 3 items and a 20 pixel cursor give 12 + 69 +
     * 20 = 101; with a 150 pixel text the width would be 251, so it is capped at 240. The bar sits
     * at the left edge at the given y.
     */
    public void setIconItems(final String[] items, final Sprite[] icons, final int y) {
        this.type = 11;
        this.state = 1;
        this.items = items;
        this.icons = icons;
        this.count = this.items.length;
        this.iconsWidth = 12 + this.count * 23;
        this.iconsWidth += Panel.app.cursorSprite.width;
        this.width = 0;
        this.itemWidths = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.itemWidths[i] = Engine.textWidth(this.items[i]);
            final int itemWidth = this.itemWidths[i] + this.iconsWidth;
            if (itemWidth > this.width) {
                this.width = itemWidth;
                if (this.width > 240) {
                    this.width = 240;
                }
            }
        }
        // The marquee starts at x 11, the text origin of the bar.
        this.marqueeX = 11;
        this.setPosition(0, y, 20);
        Panel.app.dirty = true;
    }
    
    /**
     * Sets up a type 4 one-line chooser whose selected text sits between two arrows. A negative
     * height means one text line.
     */
    public void setChoiceItems(final String[] items, final int minWidth, final int height) {
        this.items = items;
        this.count = this.items.length;
        this.selectable = true;
        this.animating = false;
        this.height = height;
        int max = 0;
        for (int i = 0; i < this.items.length; ++i) {
            max = Math.max(max, Engine.textWidth(this.items[i]));
        }
        // Room for the widest choice, 8 pixels and an arrow frame on each side, but never narrower
        // than minWidth.
        this.width = max + 8 + Panel.app.arrowFrames.frameWidth * 2;
        this.width = Math.max(this.width, minWidth);
        if (this.height < 0) {
            this.height = Engine.lineHeight;
        }
        this.type = 4;
        this.state = 1;
    }
    
    /**
     * Builds a type 3 option menu. With textAnchor 4 (LEFT in MIDP) the texts are left-aligned at
     * inset 8, rows wider than width - 16 show a shortened copy while not selected, and the panel
     * is no wider than width. Otherwise the panel grows to the widest text plus 8, and the texts
     * stay centred.
     */
    public void setOptions(final String[] items, final int x, final int y, final int width, final int height, final int anchor, final int textAnchor) {
        int widest = 0;
        this.items = items;
        this.count = this.items.length;
        this.height = height;
        // resetState sets selected to 0 and clears scrolling before the rows are measured.
        this.resetState();
        this.itemWidths = new int[this.items.length];
        this.displayItems = new String[this.items.length];
        for (int i = 0; i < this.items.length; ++i) {
            this.itemWidths[i] = Engine.textWidth(this.items[i]);
            if (this.itemWidths[i] > widest) {
                widest = this.itemWidths[i];
            }
            if (textAnchor == 4 && this.itemWidths[i] > width - 16) {
                this.displayItems[i] = Panel.app.host.truncate(this.items[i], width - 16);
            }
            else {
                this.displayItems[i] = this.items[i];
            }
        }
        this.width = widest + 8;
        if (this.width < width) {
            this.width = width;
        }
        if (textAnchor == 4) {
            this.marqueeX = (this.textInset = 8);
            if (this.width > width) {
                this.width = width;
            }
        }
        this.rowSpacing = Panel.ROW_HEIGHT;
        // The given height is only an upper bound. Example: rowSpacing 20 and 4 items need 22 * 4
        // + 8 = 96; with a limit of 80, computeVisible fits 78 / 22 = 3 rows, turns on scrolling,
        // and padding becomes (80 - 66) / 2 = 7.
        this.height = (this.rowSpacing + 2) * this.items.length + 8;
        if (this.height > height) {
            this.height = height;
        }
        final int rowHeight = this.rowSpacing + 2;
        this.computeVisible(this.height, this.items.length, rowHeight);
        // The padding is vertical here: half the space left below the visible rows.
        this.padding = (this.height - this.visibleCount * rowHeight) / 2;
        this.type = 3;
        this.state = 1;
        // Positioning comes last because the anchor is applied to the final width and height.
        this.setPosition(x, y, anchor);
    }
    
    /**
     * An index outside 0 to count - 1 falls back to 0. scrollTop moves only when the index lies
     * past the first visibleCount rows, making that row the last visible one. Example: 3 visible
     * rows and index 5 give scrollTop 3.
     */
    public void selectIndex(final int index) {
        if (index >= 0 && index < this.count) {
            this.selected = index;
        }
        else {
            this.selected = 0;
        }
        if (this.selected > this.visibleCount - 1) {
            this.scrollTop = this.selected - this.visibleCount + 1;
        }
    }
    
    /**
     * Builds the six-icon carousel from consecutive label ids starting at 72 and the app's icon
     * sprites. With six items, stepAngle is 60 and halfStep is 30, and the icons start at 0, 60,
     * up to 300 degrees.
     */
    public void setupCarousel() {
        int id = 72;
        this.items = new String[6];
        this.itemWidths = new int[this.items.length];
        for (int i = 0; i < 6; ++i, ++id) {
            this.items[i] = Engine.labels[Engine.stringIds[id]];
            this.itemWidths[i] = Engine.textWidth(this.items[i]);
        }
        this.count = this.items.length;
        this.icons = Panel.app.iconSprites;
        this.angles = new short[this.count];
        this.stepAngle = 360 / this.count;
        this.halfStep = this.stepAngle / 2;
        this.spinStep = this.halfStep;
        for (int j = 0; j < this.count; ++j) {
            this.angles[j] = (short)(this.stepAngle * j);
        }
        // centerX is 121 or this sine-based value, whichever is smaller, and maxRadius leaves 13
        // pixels for the icon. Engine.sin must not return 0 for half the step.
        final int spacedCenterX = 26624 / Engine.sin(this.stepAngle / 2) + 13;
        this.centerX = 121;
        if (this.centerX > spacedCenterX) {
            this.centerX = spacedCenterX;
        }
        this.maxRadius = this.centerX - 13;
        // The ring starts collapsed. State 3 runs the bounce, and then state 0 grows the radius
        // and spins the icons into place.
        this.radius = 0;
        this.width = this.centerX * 2;
        this.height = 247;
        this.state = 3;
        this.setPosition(120, 162, 3);
    }
    
    /**
     * Steps by step (-1 or 1), wrapping at both ends, until it reaches a selectable child. When
     * nothing was focused and the search runs past the end, it returns -1 instead of wrapping.
     */
    private int findNextFocus(final int step) {
        int i = this.focusIndex;
        final int focusIndex = this.focusIndex;
        final int size = this.children.size();
        // The loop ends only on a selectable child, so at least one child must be selectable when
        // a focus already exists.
        do {
            i += step;
            if (i < 0) {
                i = size - 1;
            }
            else if (i >= this.children.size()) {
                if (focusIndex < 0) {
                    return -1;
                }
                i = 0;
            }
        } while (!((Panel)this.children.elementAt(i)).selectable);
        return i;
    }
    
    /**
     * Per-frame entry point; a top-level panel always treats itself as focused.
     */
    public void update() throws Exception {
        this.tick(true);
    }
    
    /**
     * Runs one frame. A hidden panel (state 2) does nothing. A scrollable subPanel is ticked
     * first. State 3 only runs the bounce. In state 1 with focus, the keys for the panel's type
     * are handled. After that, the pulse timer and the carousel opening run. A branch that reports
     * a result returns at once, skipping the animation part for that frame.
     */
    private void tick(final boolean hasFocus) throws Exception {
        if (this.state == 2) {
            return;
        }
        if (this.subPanel != null && this.subPanel.scrollable) {
            this.subPanel.tick(true);
        }
        if (this.state == 3) {
            if (this.bounce != 0) {
                this.bounce >>= 1;
            }
            else {
                this.state = 0;
            }
            this.dirty = true;
            return;
        }
        // Input is handled only when this panel has focus and is in its input state.
        if (hasFocus && this.state == 1) {
            boolean select = false;
            // The first select key code is read before it is consumed, so checkable option lists
            // can still see it even when select is disabled.
            final boolean firePressed = Panel.app.host.isKeyPressed(16);
            // Both select key codes are consumed so that later readers in the same frame do not
            // react to them again.
            if (this.enabled[0] && (Panel.app.host.isKeyPressed(1024) || firePressed)) {
                select = true;
                Panel.app.host.consumeKey(1024);
                Panel.app.host.consumeKey(16);
            }
            // Advances the cursor blink for panels that draw a cursor, but not while the carousel
            // is still spinning.
            if (this.type == 0 || this.type == 5 || this.type == 3 || this.type == 2 || this.type == 6) {
                if (this.spinOffset == 0) {
                    if ((this.idleCount++ & 0x1) == 0x0) {
                        ++this.blinkCount;
                    }
                }
                this.dirty = true;
            }
            if (this.type == 12) {
                // Focus moves only on a held key 1 or 2. Key 1 steps back and key 2 steps forward
                // through selectable children, and the old and new focused children are marked for
                // redraw.
                if (!this.locked && this.focusIndex >= 0 && (Panel.app.host.keyHeld(1) || Panel.app.host.keyHeld(2))) {
                    ((Panel)this.children.elementAt(this.focusIndex)).dirty = true;
                    if (Panel.app.host.isKeyPressed(1)) {
                        this.focusIndex = this.findNextFocus(-1);
                    }
                    if (Panel.app.host.isKeyPressed(2)) {
                        this.focusIndex = this.findNextFocus(1);
                    }
                    final Panel panel = (Panel)this.children.elementAt(this.focusIndex);
                    panel.dirty = true;
                    // Uses the same page walk as addChild, against the possibly cut page heights.
                    // refresh runs before the page changes, so every child is redrawn on the new
                    // page.
                    int top = panel.y;
                    int page = 0;
                    while (page < 5) {
                        if (top >= this.pageHeights[page]) {
                            top -= this.pageHeights[page];
                            ++page;
                            continue;
                        }
                        // switch to the page holding the focused child
                        if (this.currentPage != page) {
                            this.refresh();
                            this.currentPage = page;
                        }
                        break;
                    }
                    this.dirty = true;
                    if (this.subPanel != null) {
                        this.subPanel.dirty = true;
                    }
                }
                // The container reports the focused child's index with empty text.
                if (select) {
                    Panel.app.onDialogResult(this, this.focusIndex, "", (byte)0);
                    return;
                }
                // Every child is ticked so its animations keep running, but only the focused one
                // handles keys, unless the container is locked or the child is compact.
                for (int i = 0; i < this.children.size(); ++i) {
                    final Panel child = (Panel)this.children.elementAt(i);
                    if (this.locked || child.compact) {
                        child.tick(true);
                    }
                    else {
                        child.tick(i == this.focusIndex);
                    }
                }
                this.dirty = true;
            }
            else if (this.type == 0) {
                if (this.state == 1) {
                    this.dirty = true;
                    if (Panel.app.host.isKeyPressed(4)) {
                        this.spinOffset -= this.stepAngle;
                        this.angleOffset += this.stepAngle;
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = this.count - 1;
                        }
                    }
                    else if (Panel.app.host.isKeyPressed(8)) {
                        this.spinOffset += this.stepAngle;
                        this.angleOffset -= this.stepAngle;
                        if (this.angleOffset < 0) {
                            this.angleOffset += 360;
                        }
                        ++this.selected;
                        if (this.selected >= this.count) {
                            this.selected = 0;
                        }
                    }
                    if (this.spinOffset != 0) {
                        final int step = -this.spinOffset / 2;
                        if (step == 0) {
                            this.spinOffset = 0;
                        }
                        else {
                            this.spinOffset += step;
                        }
                    }
                    else if (Panel.app.host.keyRepeated(4)) {
                        this.spinOffset -= this.stepAngle;
                        this.angleOffset += this.stepAngle;
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = this.count - 1;
                        }
                    }
                    else if (Panel.app.host.keyRepeated(8)) {
                        this.spinOffset += this.stepAngle;
                        this.angleOffset -= this.stepAngle;
                        if (this.angleOffset < 0) {
                            this.angleOffset += 360;
                        }
                        ++this.selected;
                        if (this.selected >= this.count) {
                            this.selected = 0;
                        }
                    }
                    if (select) {
                        Panel.app.onDialogResult(this, this.selected, this.items[this.selected], (byte)0);
                        return;
                    }
                }
            }
            else if (this.type == 11 || this.type == 4 || this.type == 1 && this.scrollable) {
                if (Panel.app.host.isKeyPressed(4)) {
                    if (this.type == 1) {
                        this.marqueeX = 28 + Panel.app.menuFrame.frameWidth;
                    }
                    else {
                        this.marqueeX = 11;
                    }
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = this.count - 1;
                    }
                    if (this.type != 11) {
                        Panel.app.onDialogResult(this, this.selected, null, (byte)2);
                    }
                    this.dirty = true;
                }
                else if (Panel.app.host.isKeyPressed(8)) {
                    if (this.type == 1) {
                        this.marqueeX = 28 + Panel.app.menuFrame.frameWidth;
                    }
                    else {
                        this.marqueeX = 11;
                    }
                    ++this.selected;
                    if (this.selected >= this.count) {
                        this.selected = 0;
                    }
                    if (this.type != 11) {
                        Panel.app.onDialogResult(this, this.selected, null, (byte)3);
                    }
                    this.dirty = true;
                }
                else if (select) {
                    Panel.app.onDialogResult(this, this.selected, this.items[this.selected], (byte)0);
                    return;
                }
            }
            else if (this.type == 5) {
                if (this.slideOffset != 0) {
                    if (Math.abs(this.slideOffset) < 2) {
                        this.slideOffset = 0;
                    }
                    else {
                        this.slideOffset -= this.slideOffset / 2;
                    }
                    this.dirty = true;
                }
                if (select) {
                    Panel.app.onDialogResult(this, this.selected, this.items[this.selected], (byte)0);
                    return;
                }
                // While the view wraps past the end, selected is briefly raised by count so it
                // compares correctly against scrollTop, and it is reduced modulo count afterwards.
                // Example: 8 pieces and 6 slots with scrollTop 5 show slots 5, 6, 7, 0, 1, 2. Key
                // 4 on selected 1 gives 9, then 8, stored as 0. Key 4 on slot 5 gives 4, below
                // scrollTop, so the view slides back to start at 4.
                if (Panel.app.host.isKeyPressed(4)) {
                    if (this.selected < this.scrollTop) {
                        this.selected += this.count;
                    }
                    --this.selected;
                    if (this.selected < this.scrollTop) {
                        if (this.selected < 0) {
                            this.selected += this.count;
                        }
                        this.scrollTop = this.selected;
                        this.slideOffset = -this.rowSpacing;
                    }
                    this.selected %= this.count;
                    Panel.app.onDialogResult(this, this.selected, null, (byte)2);
                    this.dirty = true;
                }
                else if (Panel.app.host.isKeyPressed(8)) {
                    // Example: 8 pieces, 6 slots, scrollTop 5 and selected 2 gives 10, then 11,
                    // which reaches 5 + 6, so the view slides and scrollTop becomes 6; selected is
                    // stored as 3.
                    if (this.selected < this.scrollTop) {
                        this.selected += this.count;
                    }
                    ++this.selected;
                    if (this.selected >= this.scrollTop + this.visibleCount) {
                        this.slideOffset = this.rowSpacing;
                        this.scrollTop = (this.scrollTop + 1) % this.count;
                    }
                    this.selected %= this.count;
                    Panel.app.onDialogResult(this, this.selected, null, (byte)3);
                    this.dirty = true;
                }
            }
            else if (this.type == 2 || this.type == 9 || this.type == 3 || this.type == 6) {
                if (this.activationDelay != -1) {
                    if (this.activationDelay > 0) {
                        this.activationDelay -= 50;
                    }
                    else {
                        this.dispatchAction();
                    }
                }
                if (this.slideOffset > 0) {
                    this.slideOffset -= this.rowSpacing / 3 + 1;
                    if (this.slideOffset < 0) {
                        this.slideOffset = 0;
                    }
                    this.dirty = true;
                }
                else if (this.slideOffset < 0) {
                    this.slideOffset += this.rowSpacing / 3 + 1;
                    if (this.slideOffset > 0) {
                        this.slideOffset = 0;
                    }
                    this.dirty = true;
                }
                if (this.slideOffset == 0) {
                    // Checkable option lists toggle the selected row on the fire key or select and
                    // report code 0.
                    if (this.type == 3 && this.checkable && (firePressed || select)) {
                        this.checked[this.selected] = !this.checked[this.selected];
                        Panel.app.onDialogResult(this, this.selected, this.items[this.selected], (byte)0);
                        return;
                    }
                    if ((this.type == 3 || this.type == 2) && select) {
                        Panel.app.onDialogResult(this, this.selected, this.items[this.selected], (byte)0);
                        return;
                    }
                    // Key 1 moves the option selection up, wrapping from the first row to the last
                    // and showing the final rows. In plain text it scrolls up one row. Turn
                    // messages ignore key 1.
                    if (this.type != 9 && Panel.app.host.isKeyPressed(1)) {
                        if (this.type == 3) {
                            this.marqueeX = this.textInset;
                            --this.selected;
                            if (this.selected < 0) {
                                this.selected = this.count - 1;
                                // Example: 10 rows and 4 visible give scrollTop 6, so the last
                                // four rows show.
                                this.scrollTop = this.count - this.visibleCount;
                                if (this.type == 5) {
                                    this.scrollTop = this.selected;
                                }
                            }
                            else if (this.selected < this.scrollTop) {
                                this.slideOffset = -this.rowSpacing;
                                --this.scrollTop;
                            }
                            Panel.app.onDialogResult(this, this.selected, null, (byte)2);
                            this.dirty = true;
                            if (this.subPanel != null) {
                                this.subPanel.dirty = true;
                            }
                        }
                        else if (this.scrollTop > 0) {
                            this.slideOffset = -this.rowSpacing;
                            --this.scrollTop;
                            this.dirty = true;
                        }
                        Panel.app.host.clearKeys();
                    }
                    // Key 2, and for turn messages also key 2048, moves the selection down or
                    // scrolls the text. When a turn message has nothing left to scroll, it reports
                    // code 0 and returns.
                    if (Panel.app.host.isKeyPressed(2) || (this.type == 9 && Panel.app.host.isKeyPressed(2048))) {
                        if (this.type == 3) {
                            this.marqueeX = this.textInset;
                            ++this.selected;
                            if (this.selected >= this.count) {
                                this.selected = 0;
                                this.scrollTop = 0;
                            }
                            else if (this.selected - this.scrollTop >= this.visibleCount) {
                                this.slideOffset = this.rowSpacing;
                                ++this.scrollTop;
                            }
                            Panel.app.onDialogResult(this, this.selected, null, (byte)3);
                            this.dirty = true;
                            if (this.subPanel != null) {
                                this.subPanel.dirty = true;
                            }
                        }
                        else if (this.scrollTop + this.visibleCount < this.items.length) {
                            this.slideOffset = this.rowSpacing;
                            ++this.scrollTop;
                            this.dirty = true;
                        }
                        else if (this.type == 9) {
                            Panel.app.onDialogResult(this, 0, null, (byte)0);
                            return;
                        }
                        Panel.app.host.clearKeys();
                    }
                }
            }
            else if (this.type == 10) {
                if (Panel.app.host.isKeyPressed(1)) {
                    if (this.colOffset > 0) {
                        --this.colOffset;
                        this.dirty = true;
                    }
                }
                else if (Panel.app.host.isKeyPressed(2) && this.colOffset + this.viewCols < this.mapCols) {
                    ++this.colOffset;
                    this.dirty = true;
                }
                if (Panel.app.host.isKeyPressed(4)) {
                    if (this.rowOffset > 0) {
                        --this.rowOffset;
                        this.dirty = true;
                    }
                }
                else if (Panel.app.host.isKeyPressed(8) && this.rowOffset + this.viewRows < this.mapRows) {
                    ++this.rowOffset;
                    this.dirty = true;
                }
                if (select) {
                    Panel.app.onDialogResult(this, -1, null, (byte)0);
                }
            }
            // The back key consumes itself, clears the keys, runs dispatchAction for the focus
            // mode, and reports code 1 with the selected item, or -1 when the panel has no items.
            // selected must then be a valid index.
            if (this.state == 1 && this.enabled[1] && Panel.app.host.isKeyPressed(2048)) {
                Panel.app.host.consumeKey(2048);
                Panel.app.host.clearKeys();
                this.dispatchAction();
                if (this.items != null) {
                    Panel.app.onDialogResult(this, this.selected, this.items[this.selected], (byte)1);
                }
                else {
                    Panel.app.onDialogResult(this, -1, null, (byte)1);
                }
                Panel.app.dirty = true;
                return;
            }
        }
        // Example: with blinkDelay 3, pulse flips between 0 and 2 on every third tick.
        if (this.animating && ++this.pulseTimer >= this.blinkDelay) {
            if (this.pulse == 0) {
                this.pulse = 2;
            }
            else {
                this.pulse = 0;
            }
            this.pulseTimer = 0;
            this.dirty = true;
        }
        // Carousel opening. The radius grows by a fifth of maxRadius per tick, at least 1
        // (maxRadius 100 takes five ticks). At full size, the spin step is half the distance of
        // the first icon from 360 degrees, kept between 1 and halfStep, so the ring slows as it
        // nears its start. Example: angles[0] at 300 gives 30 and at 350 gives 5.
        if (this.state == 0) {
            if (this.radius < this.maxRadius) {
                int growth = this.maxRadius / 5;
                if (growth < 1) {
                    growth = 1;
                }
                this.radius += growth;
                if (this.radius > this.maxRadius) {
                    this.radius = this.maxRadius;
                }
            }
            else {
                this.spinStep = Math.abs(360 - this.angles[0]) / 2;
                if (this.spinStep < 1) {
                    this.spinStep = 1;
                }
                else if (this.spinStep > this.halfStep) {
                    this.spinStep = this.halfStep;
                }
            }
            for (int j = 0; j < this.angles.length; ++j) {
                this.angles[j] += this.spinStep;
                this.angles[j] %= 360;
            }
            // The opening ends early when the host reports idle, or once the ring is full and back
            // at angle 0. The angles are snapped to exact multiples of the step, and the panel
            // enters the input state with the keys cleared.
            if (Panel.app.host.isIdle() || (this.radius >= this.maxRadius && this.angles[0] == 0)) {
                this.radius = this.maxRadius;
                for (int k = 0; k < this.angles.length; ++k) {
                    this.angles[k] = (short)(this.stepAngle * k);
                }
                this.state = 1;
                Panel.app.host.clearKeys();
            }
            this.dirty = true;
        }
    }
    
    // fills a rectangle with its corner pixels left out
    public static void fillRoundRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Rectangles two pixels high or less are filled plainly; taller ones use two overlapping
        // fills, one a row shorter at each end and one a column narrower at each side.
        if (height <= 2) {
            graphics.fillRect(x, y, width, height);
            return;
        }
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
    }
    
    /**
     * Draws at the panel's own position without the focus highlight.
     */
    public void paint(final Graphics graphics) {
        this.paintPanel(graphics, 0, 0, false);
    }
    
    /**
     * shiftX and shiftY carry a container's page offset, and highlighted marks the container's
     * focused child. Clearing dirty before drawing lets branches that must keep animating, such as
     * marquees and the type 11 bar, set it again for the next frame.
     */
    private void paintPanel(final Graphics graphics, final int shiftX, final int shiftY, final boolean highlighted) {
        if (this.state == 2) {
            return;
        }
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        if (Panel.app.host.inputMode == 2 && Panel.focused == this && this.pending) {
            Panel.app.render(graphics);
        }
        this.pending = false;
        // Resets the clip to the full 240 by 320 screen, since earlier drawing may have left a
        // smaller clip.
        graphics.setClip(0, 0, 240, 320);
        if (this.subPanel != null) {
            this.subPanel.paint(graphics);
        }
        // The carousel screen clears to black, shifts its background art by the bounce during
        // state 3, and shows the selected label centred, or right-aligned at x 214 once it is 188
        // pixels or wider.
        if (this.type == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (this.state == 3) {
                graphics.translate(0, -this.bounce);
            }
            Panel.app.drawPanel(graphics, 0, 294, 0);
            Panel.app.labelSprite.draw(graphics, 120, 160, 3);
            if (this.state == 3) {
                graphics.translate(0, this.bounce);
            }
            Panel.app.hintSprite.draw(graphics, 0, 0);
            if (this.items[this.selected] != null && this.state != 3) {
                graphics.setColor(16763904);
                if (this.itemWidths[this.selected] < 188) {
                    Engine.drawText(graphics, this.items[this.selected], 120, 11, 17);
                }
                else {
                    Engine.drawText(graphics, this.items[this.selected], 214, 11, 24);
                }
            }
            Panel.app.drawButtons(graphics);
        }
        final int width = this.width;
        final int height = this.height;
        // The menu dialog draws its frame in screen coordinates, right-aligned against x 208 and
        // sized to its rows.
        if (this.type == 3 && this == Panel.app.menuDialog) {
            this.paintFrame(graphics, 208 - width, 6, width + 26, height + 3 + 1 + 1 + 1 + (Panel.app.cornerSprite.height + 2), 0);
        }
        // Every branch after the translate draws in panel-local coordinates until the matching
        // translate back near the end.
        final int panelX = this.screenX + shiftX;
        final int panelY = this.screenY + shiftY;
        // Turn messages draw their frames, button, arrows and icon in screen coordinates before
        // the translate. The icon is clipped and centred when it is taller than the message area.
        if (this.type == 9) {
            final int messageTop = 320 - height;
            graphics.setClip(0, messageTop, 230, height);
            GameScreen.drawFrame(graphics, 0, messageTop, 240, height + 2, 6697762);
            graphics.setClip(0, messageTop + 10, 240, height - 10);
            GameScreen.drawFrame(graphics, 0, messageTop + 10 - 2, 240, height - 10 + 2, 6697762);
            graphics.setClip(0, 0, 240, 320);
            Panel.app.buttonSprite.draw(graphics, 240 - Panel.app.buttonSprite.width, messageTop, 20);
            if (Panel.app.iconSprite.height > height - 6) {
                graphics.setClip(0, messageTop + 3, 240, height - 6);
                Panel.app.iconSprite.draw(graphics, 3, 320 - (height >> 1), 6);
                graphics.setClip(0, 0, 240, 320);
            }
            else {
                Panel.app.iconSprite.draw(graphics, 3, messageTop + 3);
            }
            Panel.app.arrowFrames.draw(graphics, 0, 231, 304, 20);
            Panel.app.arrowFrames.draw(graphics, 0, 231, 311, 20);
            // Players 1 and 3 get the flag mirrored through the Nokia DirectGraphics extension;
            // the push frame picks its frame by player index.
            if (this.player != -1) {
                if (this.player == 1 || this.player == 3) {
                    DirectUtils.getDirectGraphics(graphics).drawImage(Panel.app.flagSprite.image, 0, messageTop - 2, 36, DirectGraphics.FLIP_HORIZONTAL);
                }
                else {
                    Panel.app.flagSprite.draw(graphics, 0, messageTop - 2, 36);
                }
                Panel.app.pushFrame.draw(graphics, this.player, 3, messageTop - 2 - 3, 36);
                Panel.app.gemSprite.draw(graphics, Panel.app.flagSprite.width / 2, messageTop - 1, 3);
            }
        }
        graphics.translate(panelX, panelY);
        // Only the focused child of a container is highlighted: it gets a lighter
        // background.
        if (highlighted) {
            graphics.setColor(3355460);
            if (this.type == 4) {
                final int inset = Panel.app.arrowFrames.frameWidth + 1;
                Panel.fillRoundRect(graphics, inset, 1, width - (inset << 1), height - 2);
            }
            else {
                Panel.fillRoundRect(graphics, 0, 0, width, height);
            }
        }
        // Each icon's angle is its base angle plus the rotation, normalised to 0 to 359. Its
        // offset from the centre is the engine sine or cosine times the radius, shifted right by
        // 10 bits, with 123 as the vertical centre. The cursor is drawn only on the selected icon
        // once the spin has settled.
        if (this.type == 0 && this.state != 3) {
            final int rotation = this.angleOffset + this.spinOffset;
            for (int i = this.angles.length - 1; i >= 0; --i) {
                int angle = (this.angles[i] + rotation) % 360;
                if (angle < 0) {
                    angle += 360;
                }
                final int iconX = this.centerX + (Engine.sin(angle) * this.radius >> 10);
                final int iconY = 123 - (Engine.cos(angle) * this.radius >> 10);
                if (this.state == 1 && i == this.selected && this.spinOffset == 0) {
                    this.paintCursor(graphics, iconX, iconY, 32, 32, true);
                }
                if (this.items[i] != null && this.icons != null && this.icons[i] != null) {
                    this.icons[i].draw(graphics, iconX, iconY, 3);
                }
            }
        }
        switch (this.type) {
            case 5: {
                this.paintHeader(graphics, 1, height - 1 - 3);
                Panel.app.gemSprite.draw(graphics, 203 - Panel.app.gemSprite.width, height - 1 - 3 - 1, 20);
                // Slots are drawn left to right from scrollTop. During a slide, one extra slot is
                // drawn on the side coming into view, and a forward slide also starts one slot
                // further left. Slot indices wrap modulo count, with negative values corrected.
                int slotY = 18;
                int slotX = 7 + this.slideOffset + 2;
                int first = this.scrollTop;
                int last = this.scrollTop + this.visibleCount;
                if (this.slideOffset > 0) {
                    --first;
                    slotX -= this.rowSpacing;
                }
                else if (this.slideOffset < 0) {
                    ++last;
                }
                for (int j = first; j < last; ++j) {
                    int slot = j % this.count;
                    if (slot < 0) {
                        slot += this.count;
                    }
                    final int slotCenterX = slotX + this.rowSpacing / 2;
                    Panel.app.marker.draw(graphics, slotCenterX, slotY, 3);
                    final Piece piece = this.entries[slot];
                    Panel.app.pieceSprites[piece.kind].draw(graphics, slotCenterX, slotY, 3);
                    if (slot == this.selected) {
                        this.paintCursor(graphics, slotCenterX, slotY, 34, 33, false);
                    }
                    slotX += this.rowSpacing;
                }
                Panel.app.arrowFrames.draw(graphics, 3, 0, slotY, 6);
                Panel.app.arrowFrames.draw(graphics, 2, width - 7, slotY, 6);
                break;
            }
            case 11: {
                // The bar height is made odd: line height 14 gives 20, which becomes 19, and the
                // bar ends at y 26.
                final int paddedHeight = 3 + Engine.lineHeight + 3;
                int barHeight;
                if (paddedHeight % 2 == 0) {
                    barHeight = paddedHeight - 1;
                }
                else {
                    barHeight = paddedHeight;
                }
                final int barTop = 26 - barHeight;
                GameScreen.drawFrame(graphics, 0, barTop, width - (Panel.app.cursorSprite.width - 3), barHeight, 2241331);
                Panel.app.cursorSprite.draw(graphics, width - Panel.app.cursorSprite.width, barTop + barHeight - Panel.app.cursorSprite.height, 20);
                if (this.hasSoftKeys) {
                    Panel.app.gemSprite.draw(graphics, width - Panel.app.cursorSprite.width / 2, barTop + barHeight - 3, 24);
                }
                final int textTop = barTop + 1 + 2;
                graphics.setColor(16763904);
                // When the text does not fit beside the icons, it is clipped to the text area and
                // drawn twice, 10 pixels apart, so it loops; the marquee restarts once the second
                // copy reaches x 11.
                if (this.itemWidths[this.selected] + this.iconsWidth > width) {
                    graphics.setClip(11, textTop, width - this.iconsWidth, Panel.ROW_HEIGHT);
                    --this.marqueeX;
                    Engine.drawText(graphics, this.items[this.selected], this.marqueeX, textTop, 20);
                    Engine.drawText(graphics, this.items[this.selected], this.marqueeX + this.itemWidths[this.selected] + 10, textTop, 20);
                    if (this.marqueeX + this.itemWidths[this.selected] + 10 <= 11) {
                        this.marqueeX = 11;
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                else {
                    Engine.drawText(graphics, this.items[this.selected], 11, textTop, 20);
                }
                // Icons are laid out from the right in 23 pixel steps, and the selected one gets
                // the second banner frame.
                int iconX = width - 23 - Panel.app.cursorSprite.width / 2;
                for (int icon = this.count - 1; icon >= 0; --icon) {
                    Panel.app.turnBanner.draw(graphics, (icon == this.selected) ? 1 : 0, iconX, 0, 20);
                    this.icons[icon].draw(graphics, iconX + 11, 11, 3);
                    iconX -= 23;
                }
                // The bar stays dirty so the marquee keeps moving every frame.
                this.dirty = true;
                break;
            }
            // Type 1 titles clear the whole screen before drawing the panel art, the title box and
            // the buttons.
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Panel.app.drawPanel(graphics, 25, 269, 1);
                this.paintTitle(graphics);
                Panel.app.drawButtons(graphics);
                break;
            }
            // Piece details: a 30 pixel header row with the sprite and the name shortened to 210
            // pixels. Type 7 then adds a 22 pixel health and experience row. Both types end with a
            // 56 pixel block of stat cells and a price.
            case 7:
            case 8: {
                graphics.setColor(1122850);
                graphics.fillRect(0, 0, 240, 288);
                this.paintHeader(graphics, 0, 30);
                final int digitWidth = Engine.digits.frameWidth;
                int top = 0;
                if (this.entry.kind == Piece.COMMANDER) {
                    Panel.app.bannerFrames[this.entry.spriteIndex].draw(graphics, 14, 14, 3);
                }
                else {
                    Panel.app.pieceSprites[this.entry.kind].draw(graphics, 14, 14, 3);
                }
                graphics.setColor(16763904);
                String text = Panel.app.host.truncate(this.entry.name(), 210);
                Engine.drawText(graphics, text, 28, 14 - Engine.FONT_HEIGHT / 2, 20);
                top += 30;
                if (this.type == 7) {
                    this.paintHeader(graphics, top, 22);
                    final int rowCenter = top - 2 + 12;
                    final int barY = top + (20 - Panel.FONT_HEIGHT) / 2;
                    graphics.setColor(16763904);
                    Engine.drawText(graphics, Engine.labels[79], 2, barY, 20);
                    final int textWidth = Engine.textWidth(Engine.labels[79]);
                    final int barX = 2 + (textWidth + 2);
                    // The bar fills what is left of 238 pixels after the label, the digit frame
                    // and the gaps. The filled width scales with hit points and is at least 1
                    // pixel. Example: bar 100 and 30 of 60 hit points gives 50.
                    final int barWidth = 238 - textWidth - 2 - 13 - 2 - digitWidth - 2;
                    Panel.app.drawBorder(graphics, barX, barY, barWidth, Panel.FONT_HEIGHT);
                    graphics.setColor(5476102);
                    int healthWidth = barWidth * this.entry.hitPoints / this.entry.maxHealth();
                    if (healthWidth <= 0) {
                        healthWidth = 1;
                    }
                    graphics.fillRect(barX + 1, barY + 1, healthWidth, Panel.FONT_HEIGHT - 2);
                    Panel.app.numberFrame.draw(graphics, 2, 238 - digitWidth, rowCenter, 10);
                    Engine.drawValue(graphics, String.valueOf(this.entry.experience), 238, rowCenter, 10);
                    top += 22;
                }
                this.paintHeader(graphics, top, 56);
                int rowTop = top + 1;
                for (int statRow = 0; statRow < 2; ++statRow) {
                    final int boxY = rowTop + 1 + 12 - 8;
                    int columnX = 3;
                    for (int statColumn = 0; statColumn < 2; ++statColumn) {
                        // the second row has only one stat cell
                        if (statRow == 0 || statColumn == 0) {
                            final int boxX = columnX + 13 + 2;
                            Panel.app.drawBorder(graphics, boxX, boxY, 101, 16);
                            final int stat = statRow * 2 + statColumn;
                            if (stat == 0 || stat == 1) {
                                Panel.app.numberFrame.draw(graphics, stat, boxX - 2, rowTop + 1, 24);
                            }
                            // Type 8 shows base values. Type 7 adds the piece's attack and move
                            // bonuses, and an up or down arrow marks a positive or negative bonus.
                            // Stat 2 has no bonus.
                            int bonus = 0;
                            if (stat == 0) {
                                if (this.type == 7) {
                                    bonus = this.entry.attackBonus(null);
                                }
                                text = (this.entry.attack + bonus) + "-" + (this.entry.defense + bonus);
                            }
                            else if (stat == 1) {
                                if (this.type == 7) {
                                    bonus = this.entry.movesBonus();
                                }
                                text = String.valueOf(this.entry.moves + bonus);
                            }
                            else if (stat == 2) {
                                Panel.app.buttonSprites[5].draw(graphics, boxX - 2, boxY + 8, 10);
                                text = String.valueOf(Engine.stats[98 + this.entry.kind]);
                            }
                            Engine.drawValue(graphics, text, columnX + 24 + 1, rowTop + 12, 6);
                            if (bonus > 0) {
                                Panel.app.arrowFrames.draw(graphics, 1, boxX + 101 - 12 - 1, rowTop + 12, 10);
                            }
                            else if (bonus < 0) {
                                Panel.app.arrowFrames.draw(graphics, 0, boxX + 101 - 12 - 1, rowTop + 12, 10);
                            }
                            columnX += 118;
                        }
                    }
                    rowTop += 24;
                }
                String price;
                // After two 24 pixel rows, stepping back 12 puts the price at the vertical middle
                // of the second row, to the right of its single cell.
                rowTop -= 12;
                // Type 8 prices come from the engine's id table by kind; type 7 shows the piece's
                // own cost.
                if (this.type == 8) {
                    price = String.valueOf(Engine.stringIds[15 + this.entry.kind]);
                    Panel.app.counterFrame.draw(graphics, 1, 238 - Engine.textWidth(price) - 2, rowTop, 10);
                }
                else {
                    price = String.valueOf(this.entry.cost);
                }
                Engine.drawText(graphics, price, 238, rowTop, 10);
                break;
            }
            // Map cells are drawn 10 pixels apart from an 8 pixel margin. The outer loop goes down
            // by column index and the inner loop across by row index. The terrain frame comes from
            // the engine stats table, with frame 9 drawn as 8. Cell values of 44 and up choose
            // between two variants offset by the cell's colour value, and negative cells use frame
            // 8.
            case 10: {
                graphics.setColor(1645603);
                graphics.fillRect(0, 0, width, height);
                final int endCol = this.viewCols + this.colOffset;
                final int endRow = this.viewRows + this.rowOffset;
                int cellY = 8;
                for (int col = this.colOffset; col < endCol; ++col) {
                    int cellX = 8;
                    for (int row = this.rowOffset; row < endRow; ++row) {
                        final byte color = Panel.app.getCellValueFrom(row, col, this.grid);
                        int frame = Engine.stats[3 + this.grid[row][col]];
                        if (frame == 9) {
                            frame = 8;
                        }
                        if (this.grid[row][col] >= 44) {
                            int variant = (this.grid[row][col] - 44) % 3;
                            if (variant == 2) {
                                variant = 1;
                            }
                            frame = 8 + variant + color * 2;
                        }
                        if (this.grid[row][col] < 0) {
                            frame = 8;
                        }
                        Panel.app.terrainSprites[frame].draw(graphics, cellX, cellY);
                        cellX += 10;
                    }
                    cellY += 10;
                }
                // Piece marks are drawn only while pulse is 0 and only for pieces inside the
                // viewport, shifted by the scrolled cells.
                if (this.gridMarks != null && this.pulse == 0) {
                    final int originX = -this.rowOffset * 10 + 7 + 1;
                    final int originY = -this.colOffset * 10 + 7 + 1;
                    for (int size = Panel.app.pieces.size(), i = 0; i < size; ++i) {
                        final Piece piece = (Piece)Panel.app.pieces.elementAt(i);
                        if (piece.row >= this.rowOffset && piece.row < endRow && piece.col >= this.colOffset && piece.col < endCol) {
                            Panel.app.markFrames.draw(graphics, Panel.app.playerColors[piece.owner] - 1, piece.row * 10 + originX, piece.col * 10 + originY, 0);
                        }
                    }
                }
                // The edge arrows blink with the marks, and each appears only on a side where more
                // map lies.
                if (this.pulse != 0) {
                    break;
                }
                if (this.colOffset > 0) {
                    Panel.app.arrowFrames.draw(graphics, 1, width / 2, 0, 17);
                }
                if (this.colOffset + this.viewCols < this.mapCols) {
                    Panel.app.arrowFrames.draw(graphics, 0, width / 2, height, 33);
                }
                if (this.rowOffset > 0) {
                    Panel.app.arrowFrames.draw(graphics, 3, 0, height / 2, 6);
                }
                if (this.rowOffset + this.viewRows < this.mapRows) {
                    Panel.app.arrowFrames.draw(graphics, 2, width, height / 2, 10);
                }
                break;
            }
            // Text lists, option menus, turn messages and text boxes. A framed panel draws an
            // outer frame six pixels beyond its edges. Otherwise option menus and non-compact
            // lists, except the menu dialog, fill their own background.
            case 3:
            case 2:
            case 9:
            case 6: {
                if (this.framed) {
                    final int frameX = -6;
                    final int frameY = -6;
                    final int frameWidth = width + 12;
                    int frameHeight = height + 12;
                    if (this.titleLines != null) {
                        frameHeight += 3;
                    }
                    this.paintFrame(graphics, frameX, frameY, frameWidth, frameHeight, 6);
                }
                else if ((this.type == 3 || (this.type == 2 && !this.compact)) && this != Panel.app.menuDialog) {
                    graphics.setColor(1645603);
                    graphics.fillRect(0, 0, width, height);
                }
                if (this.type == 6) {
                    this.paintHeader(graphics, 0, height);
                    if (Panel.app.labelSprite.height < height) {
                        Panel.app.labelSprite.draw(graphics, 4, height / 2 - 2, 6);
                    }
                    if (this.hasSoftKeys) {
                        Panel.app.gemSprite.draw(graphics, 192, height - 2, 24);
                    }
                }
                // Compact rows draw their highlight stripes, and they get a grey band and cursor
                // when the container focus sits just below them.
                if (this.type == 2 && this.compact) {
                    if (this.highlight != -1) {
                        final int stripeWidth = width / 6;
                        int stripeX = 0;
                        for (int stripe = 0; stripe < 6; ++stripe, stripeX += stripeWidth) {
                            graphics.setColor(GameScreen.blendColor(this.highlight, 1645603, stripe, 6));
                            graphics.fillRect(stripeX, -4, stripeWidth, height + 8);
                        }
                    }
                    if (this.isFocusNear()) {
                        graphics.setColor(3355443);
                        graphics.fillRect(1, 0, 204, height);
                        this.paintCursor(graphics, 103, height >> 1, 206, height + 2, false);
                    }
                }
                // Title lines are centred with a rule beneath them, and clipTop keeps the
                // scrolling rows from drawing over the title.
                graphics.setClip(0, 0, width, height);
                int clipTop = 0;
                int rowY = 0;
                if (this.titleLines != null) {
                    graphics.setColor(16763904);
                    for (int line = 0; line < this.titleLines.length; ++line) {
                        Engine.drawText(graphics, this.titleLines[line], width / 2, rowY + 2, 17);
                        rowY += this.rowSpacing;
                    }
                    Panel.app.host.drawRule(graphics, 0, rowY - 2, width - 1, 5476102);
                    clipTop = rowY;
                }
                final int listTop = rowY;
                // As in the team strip, a slide draws one extra row on the side coming into view.
                int first = this.scrollTop;
                int last = this.scrollTop + this.visibleCount;
                if (this.slideOffset > 0) {
                    --first;
                    rowY -= this.rowSpacing;
                }
                else if (this.slideOffset < 0) {
                    ++last;
                }
                // padding is the vertical inset here; the slide offset moves every row.
                int itemY = rowY + (this.slideOffset + this.padding);
                if (this.type == 6) {
                    clipTop += 2;
                }
                graphics.setClip(0, clipTop, width, height - clipTop);
                final int rowWidth = width;
                for (int row = first; row < last; ++row) {
                    int overflow = 0;
                    if (itemY < listTop) {
                        overflow = listTop - itemY;
                    }
                    else if (itemY + this.rowSpacing > height - this.padding) {
                        overflow = itemY + this.rowSpacing - height + this.padding;
                    }
                    int textX;
                    int anchor;
                    int ruleX;
                    int ruleWidth;
                    // A textInset of 0 or more left-aligns the text at that inset and narrows
                    // the rule on both sides; -1 centres the text.
                    if (this.textInset >= 0) {
                        textX = this.textInset;
                        anchor = 20;
                        ruleX = textX;
                        ruleWidth = rowWidth - textX * 2;
                    }
                    else {
                        textX = rowWidth / 2;
                        anchor = 17;
                        ruleX = 2;
                        ruleWidth = rowWidth - ruleX * 2;
                    }
                    int textTop;
                    // A compact row centres its text vertically in the panel instead of following
                    // the row position.
                    if (this.type == 2 && this.compact) {
                        textTop = (height - Engine.FONT_HEIGHT) >> 1;
                    }
                    else {
                        textTop = itemY + 2;
                    }
                    if (this.type == 6) {
                        textX += 2;
                    }
                    // Option rows step by rowSpacing + 2, matching the row height used in
                    // setOptions. The selected row gets a background; a check box narrows the rule
                    // by 9 pixels; and only a settled selected row shows its full text, with a
                    // marquee when left-aligned text is wider than the rule, and the cursor around
                    // the row.
                    if (this.type == 3) {
                        if (row == this.selected) {
                            graphics.setColor(3355460);
                            graphics.fillRect(0, itemY, rowWidth, this.rowSpacing);
                        }
                        if (this.checkable) {
                            ruleWidth -= 9;
                            Panel.app.checkFrames.draw(graphics, this.checked[row] ? 0 : 1, rowWidth - textX, itemY + (this.rowSpacing >> 1), 10);
                        }
                        Panel.app.host.drawRule(graphics, ruleX, itemY + this.rowSpacing - 2, ruleWidth, 5476102);
                        if (row == this.selected && this.slideOffset == 0) {
                            graphics.setColor(16763904);
                            if (this.textInset >= 0 && this.itemWidths[row] > ruleWidth) {
                                --this.marqueeX;
                                Engine.drawText(graphics, this.items[row], this.marqueeX, textTop, anchor);
                                Engine.drawText(graphics, this.items[row], this.marqueeX + this.itemWidths[row] + 10, textTop, anchor);
                                if (this.marqueeX + this.itemWidths[row] + 10 <= textX) {
                                    this.marqueeX = textX;
                                }
                            }
                            else {
                                Engine.drawText(graphics, this.items[row], textX, textTop, anchor);
                            }
                            this.paintCursor(graphics, rowWidth / 2, itemY + this.rowSpacing / 2, rowWidth + 2, this.rowSpacing + 2, false);
                        }
                        else {
                            graphics.setColor(16763904);
                            Engine.drawText(graphics, this.displayItems[row], textX, textTop, anchor);
                        }
                        itemY += this.rowSpacing + 2;
                    }
                    else {
                        graphics.setColor(16763904);
                        Engine.drawText(graphics, this.items[row], textX, textTop, anchor);
                        itemY += this.rowSpacing;
                    }
                }
                // A plain, non-compact text list gets a cursor around the whole panel.
                if (this.type == 2 && !this.framed && !this.compact) {
                    this.paintCursor(graphics, width >> 1, height >> 1, width + 16, height + 16, false);
                }
                if (this.scrollable) {
                    this.paintScrollbar(graphics);
                }
                break;
            }
            case 4: {
                final int arrowY = (height - 7) / 2;
                graphics.setColor(16763904);
                Engine.drawText(graphics, this.items[this.selected], width / 2, (height - Engine.FONT_HEIGHT) / 2, 17);
                Panel.app.arrowFrames.draw(graphics, 3, 0, arrowY, 20);
                Panel.app.arrowFrames.draw(graphics, 2, width - 7, arrowY, 20);
                break;
            }
            // A container draws only the children whose y lies on the current page. Pages after
            // the first are shifted up so they start at y 50. Each drawn child is forced dirty,
            // and the focused one is highlighted. The scrollbar is left out when any child is a
            // piece details panel.
            case 12: {
                int pageTop = 0;
                int offsetY = 0;
                int pageBottom = this.pageHeights[0];
                // Sums the page heights to find the vertical span of the current page. Example:
                // heights 281 and 231 with currentPage 1 give pageTop 281 and pageBottom 512.
                for (int page = 1; page <= this.currentPage; ++page) {
                    pageTop = pageBottom;
                    pageBottom += this.pageHeights[page];
                }
                if (this.currentPage > 0) {
                    offsetY = -pageTop + 50;
                }
                boolean drawScrollbar = true;
                for (int i = 0; i < this.children.size(); ++i) {
                    final Panel child = (Panel)this.children.elementAt(i);
                    if (child.type == 7 || child.type == 8) {
                        drawScrollbar = false;
                    }
                    if (child.y >= pageTop && child.y < pageBottom) {
                        child.dirty = true;
                        child.paintPanel(graphics, 0, offsetY, i == this.focusIndex);
                    }
                }
                if (drawScrollbar) {
                    this.paintScrollbar(graphics);
                }
                break;
            }
            default:
                break;
        }
        // Undoes the panel translation and resets the clip so the overlays below use screen
        // coordinates.
        graphics.translate(-panelX, -panelY);
        graphics.setClip(0, 0, 240, 320);
        if (this.type == 3 && this == Panel.app.menuDialog) {
            Panel.app.creditsSprite.draw(graphics, 240, 0, 24);
        }
        // Soft-key overlays appear only in input mode 2, only for the focused panel in its input
        // state, and only for the keys that are enabled.
        if (Panel.app.host.inputMode == 2 && Panel.focused == this && this.state == 1) {
            if (this.enabled[0]) {
                Panel.app.drawOverlay(graphics, 1024, 0, this.hasBorder);
            }
            if (this.enabled[1]) {
                Panel.app.drawOverlay(graphics, 2048, 1, this.hasBorder);
            }
        }
    }
    
    private void paintFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int overhang) {
        final int cornerSize = Panel.app.cornerSprite.width;
        // The overhang widens the clips so the corner sprite can reach that many pixels past the
        // frame. The first pass stops short of the bottom-left corner, and the second fills the
        // bottom strip to its right.
        final int clipGrowth = overhang * 2;
        for (int i = 0; i < 2; ++i) {
            if (i == 0) {
                graphics.setClip(x, y, width, height - cornerSize + clipGrowth);
            }
            else {
                graphics.setClip(x + cornerSize - clipGrowth, y + height - cornerSize, width - cornerSize + clipGrowth, cornerSize);
            }
            graphics.setColor(1122850);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(8947865);
            graphics.drawRect(x + 3, y + 3, width - 6 - 1, height - 6 - 1);
        }
        graphics.setClip(x, y + height - cornerSize + clipGrowth, cornerSize - clipGrowth, cornerSize - clipGrowth);
        Panel.app.cornerSprite.draw(graphics, x - overhang, y + height + overhang - Panel.app.cornerSprite.height, 20);
        // The credits sprite is drawn under bordered frames, other than the menu dialog, only when
        // it fits in half the space left below 288 pixels.
        if (this.hasBorder && this != Panel.app.menuDialog && Panel.app.creditsSprite.height < (288 - height) / 2) {
            graphics.setClip(x, y, width, height + Panel.app.creditsSprite.height);
            Panel.app.creditsSprite.draw(graphics, x + width, y + height, 24);
        }
    }
    
    /**
     * A compact row counts as near when the container focus is one or two rows below it. Within
     * the last four children, only the row directly above the focus counts. Example with 10
     * children: focus 3 lights rows 1 and 2, while focus 7 lights only row 6. The panel needs a
     * parent with children.
     */
    private boolean isFocusNear() {
        final int index = this.parent.children.indexOf(this);
        final int focusIndex = this.parent.focusIndex;
        if (focusIndex >= this.parent.children.size() - 4) {
            return index == focusIndex - 1;
        }
        return index < focusIndex && focusIndex <= index + 2;
    }
    
    /**
     * Drawn in screen coordinates by removing the current translation and restoring it afterwards.
     * The thumb position comes from the save slot picker for the load and save dialogs, from the
     * selection in option menus, from scrollTop in text lists and text boxes, and from the focus
     * index in containers. Example: option 2 of 5 gives 97 * 2 / 4 = 48.
     */
    private void paintScrollbar(final Graphics graphics) {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, 240, 320);
        int trackLength = 1;
        int thumbOffset;
        if (this == Panel.app.loadDialog || this == Panel.app.saveDialog) {
            thumbOffset = 97 * Panel.app.slotPicker.selected / (Panel.app.slotPicker.count - 1);
        }
        else if (this.type == 3) {
            thumbOffset = 97 * this.selected / (this.count - 1);
        }
        else if (this.type == 2) {
            thumbOffset = 97 * this.scrollTop / (this.count - this.visibleCount);
        }
        else if (this.type == 6) {
            trackLength = this.height - 24;
            thumbOffset = (trackLength - 7) * this.scrollTop / (this.count - this.visibleCount);
        }
        else {
            thumbOffset = 97 * this.focusIndex / this.children.size();
        }
        // Text boxes get a vertical bar at x 231 with a track 24 pixels shorter than the panel.
        // Other panels use a fixed horizontal bar near the top of the screen, whose track stays
        // one pixel thick.
        if (this.type == 6) {
            final int barX = 231;
            Panel.app.arrowFrames.draw(graphics, 1, barX, this.y + 2 + 2, 20);
            Panel.app.arrowFrames.draw(graphics, 0, barX, this.y + this.height - 2 - 2 - 7, 20);
            final int trackTop = this.y + 2 + 2 + 7 + 1;
            graphics.setColor(8620702);
            graphics.fillRect(barX + 3, trackTop, 1, trackLength);
            Panel.app.arrowFrames.draw(graphics, 5, barX, trackTop + thumbOffset, 20);
        }
        else {
            graphics.setColor(1645603);
            graphics.fillRect(60, 35, 120, 7);
            Panel.app.arrowFrames.draw(graphics, 1, 60, 35, 20);
            Panel.app.arrowFrames.draw(graphics, 0, 173, 35, 20);
            graphics.setColor(8620702);
            graphics.fillRect(68, 38, 104, trackLength);
            Panel.app.arrowFrames.draw(graphics, 4, 68 + thumbOffset, 35, 20);
        }
        graphics.translate(translateX, translateY);
    }
    
    /**
     * Only the four corners of the rectangle appear: the outline is drawn four times, each time
     * clipped to a 14 pixel square around one corner. The colour follows the low bits of
     * blinkCount, and a pulsing cursor also grows by 0 to 6 pixels; example: width 32 with
     * blinkCount 3 becomes 38. The caller's clip is restored afterwards.
     */
    private void paintCursor(final Graphics graphics, final int centerX, final int centerY, final int width, final int height, final boolean pulsing) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(GameScreen.blendColor(8620702, 1645603, this.blinkCount & 0x3, 3));
        for (int i = 0; i < 4; ++i) {
            int cursorWidth = width;
            int cursorHeight = height;
            if (pulsing) {
                cursorWidth += (this.blinkCount & 0x3) << 1;
                cursorHeight += (this.blinkCount & 0x3) << 1;
            }
            int cornerX = centerX - (cursorWidth >> 1);
            int cornerY = centerY - (cursorHeight >> 1);
            if (i == 1 || i == 2) {
                cornerX += cursorWidth;
            }
            if (i == 2 || i == 3) {
                cornerY += cursorHeight;
            }
            graphics.setClip(cornerX - 7, cornerY - 7, 14, 14);
            graphics.drawRect(centerX - (cursorWidth >> 1), centerY - (cursorHeight >> 1), cursorWidth - 1, cursorHeight - 1);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Fills a band the full 240 pixel width and draws two rules along its bottom edge.
     */
    private void paintHeader(final Graphics graphics, final int y, final int height) {
        graphics.setColor(1122850);
        graphics.fillRect(0, y, 240, height);
        Panel.app.host.drawRule(graphics, 0, y + height - 2, 240, 8947865);
        Panel.app.host.drawRule(graphics, 0, y + height - 1, 240, 4473941);
    }
    
    /**
     * Draws the title box with the selected text, plus a marquee when the text is wider than the
     * panel. While the marquee runs the panel stays dirty and keeps animating. Scrollable lists
     * also show two arrows at the right end of the box.
     */
    private void paintTitle(final Graphics graphics) {
        graphics.setColor(1645603);
        graphics.fillRect(28, 1, 210, 18);
        graphics.setColor(8620702);
        graphics.drawRect(28, 1, 209, 17);
        Panel.app.menuFrame.draw(graphics, 1, 28, 19, 36);
        Panel.app.menuFrame.draw(graphics, 0, 238, 1, 24);
        graphics.setColor(5397351);
        graphics.fillRect(80, 19, 120, 1);
        graphics.setColor(16763904);
        if (this.itemWidths[this.selected] > this.width) {
            final int marqueeStart = 28 + Panel.app.menuFrame.frameWidth;
            graphics.setClip(marqueeStart, 5, this.width, Panel.ROW_HEIGHT);
            --this.marqueeX;
            Engine.drawText(graphics, this.items[this.selected], this.marqueeX, 5, 20);
            Engine.drawText(graphics, this.items[this.selected], this.marqueeX + this.itemWidths[this.selected] + 10, 5, 20);
            if (this.marqueeX + this.itemWidths[this.selected] + 10 <= marqueeStart) {
                this.marqueeX = marqueeStart;
            }
            this.dirty = true;
            graphics.setClip(0, 0, 240, 320);
        }
        else {
            Engine.drawText(graphics, this.items[this.selected], 133, 5, 17);
        }
        Panel.app.healthBar.draw(graphics, 240, 20, 40);
        Panel.app.creditsSprite.draw(graphics, 240, 20, 24);
        if (this.scrollable) {
            int arrowX = 234;
            Panel.app.arrowFrames.draw(graphics, 2, arrowX, 3, 24);
            arrowX -= Panel.app.arrowFrames.frameWidth;
            Panel.app.arrowFrames.draw(graphics, 3, arrowX, 3, 24);
        }
    }
}
