/**
 * A unit on the map. Kinds 0 to 8 can be recruited; kind 9 is a player's commander. The numbers of
 * each kind come from Engine.stats and Engine.stringIds.
 */
public class Piece
{
    // the filter of findPieceAt that takes a piece of any owner
    public static final int ANY_OWNER = -1;
    public static final int COMMANDER = 9;
    public int kind;
    // the player colour, for the commander's banner
    public int spriteIndex;
    // the player index, 0 to 3
    public int owner;
    // horizontal cell index
    public int row;
    // vertical cell index
    public int col;
    public int hitPoints;
    public int attack;
    public int defense;
    public int moves;
    public int cost;
    public int experience;

    public Piece(final int kind, final int owner, final int row, final int col) {
        this.kind = kind;
        this.owner = owner;
        this.row = row;
        this.col = col;
        // playerColors counts colours from 1 and sprite frames from 0. A player with colour 2 gets
        // sprite index 1, as the team setup test expects.
        this.spriteIndex = Panel.app.playerColors[owner] - 1;
        this.hitPoints = this.maxHealth();
        // Each stat is a block of ten entries in Engine.stats, one per kind 0 to 9: health from
        // 88, attack from 108, defense from 118 and moves from 128.
        this.attack = Engine.stats[108 + kind];
        this.defense = Engine.stats[118 + kind];
        this.moves = Engine.stats[128 + kind];
        // The cost comes from stringIds, not stats. A new kind needs an entry in both tables.
        this.cost = Engine.stringIds[15 + kind];
    }

    public String name() {
        return Engine.labels[Engine.stringIds[this.kind]];
    }

    public int maxHealth() {
        return Engine.stats[88 + this.kind];
    }

    // the attack bonus of the terrain under this piece; no target changes it
    public int attackBonus(final Piece target) {
        return Engine.stats[62 + this.terrain()];
    }

    // the moves bonus of the terrain under this piece
    public int movesBonus() {
        return Engine.stats[71 + this.terrain()];
    }

    private int terrain() {
        // The grid cell maps to a terrain value that indexes the bonus blocks at 62 and 71. These
        // blocks are nine entries apart, so a terrain value above 8 would read the moves block as
        // an attack bonus.
        return Engine.stats[3 + Panel.app.grid[this.row][this.col]];
    }

    // one new piece of each kind that a player can recruit
    public static Piece[] createTeam(final int player) {
        // The array has COMMANDER entries, so it covers kinds 0 to 8 and leaves the commander out.
        // Every piece starts at 0,0. The constructor reads Panel.app, so the app must exist first.
        final Piece[] team = new Piece[Piece.COMMANDER];
        for (int kind = 0; kind < team.length; ++kind) {
            team[kind] = new Piece(kind, player, 0, 0);
        }
        return team;
    }
}
