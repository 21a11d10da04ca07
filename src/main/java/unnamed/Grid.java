package unnamed;

import java.util.List;

/** The level's tile grid: which cells block, read from one text row a line ('#' blocks). */
public class Grid {
    public static final byte TILE_SIZE = 16;
    /** Map-to-screen offsets: the map is drawn inside a margin that leaves room for labels. */
    public static final int OFFSET_X = -TILE_SIZE, OFFSET_Y = -3 * TILE_SIZE;

    public final int columns, rows;
    private final boolean[] blocked;

    public Grid(List<String> lines) {
        rows = lines.size();
        columns = lines.stream().mapToInt(String::length).max().orElse(0);
        blocked = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) {
            String line = lines.get(row);
            for (int col = 0; col < line.length(); col++) {
                blocked[col + row * columns] = line.charAt(col) == '#';
            }
        }
    }

    /** The pixel at the centre of a tile. */
    public static short toPixels(short tile) {
        return (short) (tile * TILE_SIZE + TILE_SIZE / 2);
    }

    public boolean contains(int col, int row) {
        return col >= 0 && row >= 0 && col < columns && row < rows;
    }

    public boolean blocks(int col, int row) {
        return blocked[col + row * columns];
    }
}
