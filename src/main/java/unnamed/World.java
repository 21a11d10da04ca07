package unnamed;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * The game's state and its loop: a level, the units on it, and the screen they are drawn on,
 * driven by the server's messages.
 */
public class World {
    /* –– Server messages: frames to run (short), type, side, id, then the body –– */
    static final byte APPEAR = 1, COMMAND = 2, MOVE = 3, EFFECT = 4, HAZARD = 5, FLAGS = 6, HERO = 7;

    public static final int SNAP_X = 3 * Grid.TILE_SIZE, SNAP_Y = 3 * Grid.TILE_SIZE;
    public static final int CHAR_WIDTH = 6;
    public static final byte LABEL_COLOR = 1;
    static final int HUD_HEIGHT = 2 * Hud.ICON_SIZE + 8;

    public static Player player;
    public static Hashtable<String, Enemy> units;
    public static Grid level;
    public static int frameCounter, mapScale, screenFlags;
    public static byte heroKind;
    private static final Hashtable<Integer, Sprite> sprites = new Hashtable<>();

    public final Hud screen;

    public World(Grid level) {
        World.level = level;
        units = new Hashtable<>();
        Hero.heroes = null;
        frameCounter = 0;
        mapScale = Grid.TILE_SIZE;
        player = new Player();
        player.world = this;
        screen = new Hud(level.columns * Grid.TILE_SIZE - 2 * Grid.OFFSET_X,
                level.rows * Grid.TILE_SIZE - 2 * Grid.OFFSET_Y + HUD_HEIGHT);
        Renderer.graphics = screen.image.createGraphics();
    }

    /** java -jar unnamed.jar LEVEL OUT.png [MAP_SCALE], with the server's stream on stdin. */
    public static void main(String[] args) throws IOException {
        World world = new World(new Grid(Files.readAllLines(Path.of(args[0]))));
        if (args.length > 2) mapScale = Integer.parseInt(args[2]);
        world.play(new DataInputStream(new BufferedInputStream(System.in)));
        ImageIO.write(world.screen.image, "png", new File(args[1]));
    }

    /** Applies the messages until the stream ends, running the frames each asks first. */
    public void play(DataInputStream in) throws IOException {
        while (true) {
            int frames;
            try {
                frames = in.readShort();
            } catch (EOFException end) {
                break;
            }
            for (int i = 0; i < frames; i++) runFrame();
            apply(in);
        }
        runFrame();
    }

    void apply(DataInputStream in) throws IOException {
        byte type = in.readByte(), side = in.readByte(), id = in.readByte();
        Unit unit = find(side, id);
        if (type == APPEAR) {
            boolean arrives = unit == null;
            if (arrives) unit = bringIn(side, id);
            else unit.reset();
            unit.typeId = in.readShort();
            short col = in.readShort(), row = in.readShort();
            unit.width = in.readShort();
            unit.height = in.readShort();
            unit.health = in.readInt();
            unit.flags = in.readLong();
            unit.label = in.readUTF();
            unit.spellId = in.readByte();
            unit.shieldLevel = in.readByte();
            unit.setRank(in.readByte());
            unit.setHalfLife(in.readByte());
            // A unit that arrives stands on its tile at once; one that was there moves to it.
            if (arrives) unit.setPosition(Grid.toPixels(col), Grid.toPixels(row));
            unit.moveTo(col, row, id);
            return;
        }
        if (unit == null) throw new IOException("no unit " + id + " of side " + side);
        switch (type) {
            case COMMAND -> unit.readCommand(in);
            case MOVE -> unit.moveTo(in.readShort(), in.readShort(), id);
            case EFFECT -> unit.addEffect(in.readByte(), in.readShort());
            case HAZARD -> unit.addHazard(in.readInt(), in.readInt(), in.readInt());
            case FLAGS -> unit.flags = in.readLong();
            case HERO -> {
                ((Hero) unit).kind = in.readByte();
                ((Hero) unit).stance = in.readByte();
            }
            default -> throw new IOException("unknown message " + type);
        }
    }

    Unit find(byte side, byte id) {
        if (side == 0) return player.id == id ? player : null;
        if (side == 2) return Hero.heroes != null && id >= 0 && id < Hero.heroes.length ? Hero.heroes[id] : null;
        return units.get("" + id);
    }

    private Unit bringIn(byte side, byte id) {
        Unit unit;
        if (side == 0) {
            unit = player;
            Player.selectedId = id;
        } else if (side == 2) {
            Hero[] heroes = Hero.heroes == null ? new Hero[0] : Hero.heroes;
            Hero.heroes = Arrays.copyOf(heroes, Math.max(id + 1, heroes.length));
            unit = Hero.heroes[id] = new Hero();
        } else {
            unit = new Enemy(side);
            units.put("" + id, (Enemy) unit);
        }
        unit.id = id;
        unit.world = this;
        return unit;
    }

    /** The player, the heroes and the enemies. */
    Vector<Unit> allUnits() {
        Vector<Unit> all = new Vector<>();
        all.add(player);
        if (Hero.heroes != null) {
            for (Hero hero : Hero.heroes) if (hero != null) all.add(hero);
        }
        all.addAll(units.values());
        return all;
    }

    /** One turn of the game loop: every unit is updated, then drawn. */
    public void runFrame() {
        frameCounter++;
        drawLevel();
        Vector<Unit> all = allUnits();
        for (Unit unit : all) {
            unit.update();
            unit.updateEffects(true);
        }
        for (Unit unit : all) {
            int x = unit.posX - Grid.OFFSET_X, y = unit.posY - Grid.OFFSET_Y;
            Renderer.drawAnimation(unit.currentSprite(), x, y, unit.animation);
            unit.drawWeapon(x, y, false);
            unit.drawSpell(x, y);
            unit.drawEffect(x, y);
            unit.drawLabel();
            unit.tick();
            if (unit.isActive()) unit.drawStatus(4, screen.image.getHeight() - HUD_HEIGHT + 4);
        }
    }

    private void drawLevel() {
        screen.graphics.setColor(Color.DARK_GRAY);
        screen.graphics.fillRect(0, 0, screen.image.getWidth(), screen.image.getHeight());
        for (int row = 0; row < level.rows; row++) {
            for (int col = 0; col < level.columns; col++) {
                screen.graphics.setColor(level.blocks(col, row) ? Color.GRAY : Color.LIGHT_GRAY);
                screen.graphics.fillRect(col * Grid.TILE_SIZE - Grid.OFFSET_X,
                        row * Grid.TILE_SIZE - Grid.OFFSET_Y, Grid.TILE_SIZE, Grid.TILE_SIZE);
            }
        }
    }

    /** True while a unit of that size with its feet at (x, y) stands on the level. */
    public static boolean isOnLevel(int x, int y, int width, int height) {
        return x + width / 2 >= 0 && x - width / 2 < level.columns * Grid.TILE_SIZE
                && y >= 0 && y - height < level.rows * Grid.TILE_SIZE;
    }

    /** True while the box at screen position (x, y) overlaps the map's part of the screen. */
    public static boolean isOnScreen(int x, int y, int width, int height) {
        return x + width >= 0 && x < level.columns * Grid.TILE_SIZE - 2 * Grid.OFFSET_X
                && y + height >= 0 && y < level.rows * Grid.TILE_SIZE - 2 * Grid.OFFSET_Y;
    }

    /** True if the pixel lies on a cell of the level that lets the unit through. */
    public static boolean isWalkable(int x, int y, boolean allowObstacle) {
        return passable(Math.floorDiv(x, Grid.TILE_SIZE), Math.floorDiv(y, Grid.TILE_SIZE), allowObstacle);
    }

    private static boolean passable(int col, int row, boolean allowObstacle) {
        return level.contains(col, row) && (allowObstacle || !level.blocks(col, row));
    }

    public static Sprite getSprite(int id) {
        return sprites.computeIfAbsent(id, Sprite::new);
    }

    /** Draws frame (0, 3, ..., 24) of an effect as its sprite's frame / 3. */
    public void playEffect(int x, int y, int id, int frame, int kind, boolean own) {
        Renderer.drawSprite(getSprite(id), x, y, frame / 3, 0);
    }

    /**
     * Searches the level breadth-first from (col, row) to the cell goal (col + row * columns).
     * Returns the cells after the start as {col, row} pairs, or null when there is no way.
     */
    public byte[][] findPath(int col, int row, int goal, boolean allowObstacle) {
        int start = col + row * level.columns;
        int[] from = new int[level.columns * level.rows];
        Arrays.fill(from, -1);
        from[start] = start;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty() && from[goal] < 0) {
            int cell = queue.poll();
            for (int dir = 0; dir < 4; dir++) {
                int nextCol = cell % level.columns + Unit.dirX[dir];
                int nextRow = cell / level.columns + Unit.dirY[dir];
                int next = nextCol + nextRow * level.columns;
                if (passable(nextCol, nextRow, allowObstacle) && from[next] < 0) {
                    from[next] = cell;
                    queue.add(next);
                }
            }
        }
        if (from[goal] < 0) return null;
        Vector<byte[]> path = new Vector<>();
        for (int cell = goal; cell != start; cell = from[cell]) {
            path.add(0, new byte[] {(byte) (cell % level.columns), (byte) (cell / level.columns)});
        }
        return path.toArray(new byte[0][]);
    }
}
