/*
 * Replays encoded server messages through a fresh World and checks unit state and the rendered
 * image. send writes each message in the layout World.play reads (frame count, type, side, id,
 * then the body) into one shared buffer, and run hands the whole buffer to play and then empties
 * it, so messages queued between runs are applied in order at the next run. Every placeholder
 * sprite is outlined in a colour derived from its id, so a pixel of exactly that colour is taken
 * as proof that the sprite was drawn. World keeps its state in statics, so each test starts from a
 * new World.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the game, driven through the World by the server's messages. */
class GameTest {
    /**
     * Ten columns by seven rows: a wall border, plus a wall in column 3 on rows 2 to 4, so a walk
     * along row 3 from column 6 to column 1 must go around it.
     */
    static final String[] LEVEL = {
            "##########",
            "#........#",
            "#..#.....#",
            "#..#.....#",
            "#..#.....#",
            "#........#",
            "##########"};

    World world;
    /**
     * DataOutputStream writes big-endian, the order DataInputStream reads back in World.apply.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Also called directly inside a test, to get a fresh World for each case.
     */
    @BeforeEach
    void start() {
        world = new World(new Grid(List.of(LEVEL)));
    }

    /**
     * Each body field is written at the width of its boxed type: Byte 1 byte, Short 2, Integer 4,
     * Long 8, and anything else must be a String, written as UTF. Callers therefore cast every
     * literal to the width apply reads; an uncast int goes out as four bytes.
     */
    void send(int frames, int type, int side, int id, Object... body) throws IOException {
        out.writeShort(frames);
        out.writeByte(type);
        out.writeByte(side);
        out.writeByte(id);
        for (Object field : body) {
            if (field instanceof Byte b) out.writeByte(b);
            else if (field instanceof Short s) out.writeShort(s);
            else if (field instanceof Integer i) out.writeInt(i);
            else if (field instanceof Long l) out.writeLong(l);
            else out.writeUTF((String) field);
        }
    }

    void appear(int side, int id, int col, int row, long flags, String label, int spell, int shield)
            throws IOException {
        // Fields in the order apply reads them: type id (one value for heroes, another for
        // everything else), tile, width 12, height 20, health 100 as an int, flags, label, spell,
        // shield, and rank and half-life both 0.
        send(0, World.APPEAR, side, id, (short) (side == 2 ? 4010 : 5001), (short) col, (short) row,
                (short) 12, (short) 20, 100, flags, label, (byte) spell, (byte) shield, (byte) 0, (byte) 0);
    }

    void appear(int side, int id, int col, int row) throws IOException {
        // No flags, label "u" plus the id, and -1 for spell and shield.
        appear(side, id, col, row, 0, "u" + id, -1, -1);
    }

    void command(int frames, int side, int id, int mode, int kind, int target, int self, int other,
            String steps) throws IOException {
        // Fields in the order of Command's constructor: mode, kind, target, range 16, self damage,
        // self radius 8, other damage, other radius 9, face point (0, 0), then the steps.
        send(frames, World.COMMAND, side, id, (byte) mode, (byte) kind, (byte) target, (short) 16,
                (short) self, (short) 8, (short) other, (short) 9, (short) 0, (short) 0, steps);
    }

    /** Applies what was sent, then runs the frames. */
    void run(int frames) throws IOException {
        // play applies every queued message and then runs one closing frame, so run(1) is one
        // frame in all and run(n) is n.
        world.play(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Without this reset, the next run would replay the same messages.
        bytes.reset();
        for (int i = 1; i < frames; i++) world.runFrame();
    }

    static long bits(int... bits) {
        long flags = 0;
        // bits(0, 23) gives 1 | 8388608 = 8388609.
        for (int bit : bits) flags |= 1L << bit;
        return flags;
    }

    int pixel(int x, int y) {
        return world.screen.image.getRGB(x, y);
    }

    /**
     * Scans every pixel of the image for an exact match with the placeholder colour of that id.
     */
    boolean shows(int spriteId) {
        int rgb = Renderer.colorOf(spriteId).getRGB();
        for (int x = 0; x < world.screen.image.getWidth(); x++) {
            for (int y = 0; y < world.screen.image.getHeight(); y++) {
                if (pixel(x, y) == rgb) return true;
            }
        }
        return false;
    }

    /** Runs the frames; lists which of the sprites each one shows. */
    List<Integer> shown(int frames, int... spriteIds) {
        List<Integer> shown = new ArrayList<>();
        for (int frame = 0; frame < frames; frame++) {
            world.runFrame();
            // A sprite is listed once for each frame it is visible in, so [3038, 3038] means two
            // frames.
            for (int id : spriteIds) if (shows(id)) shown.add(id);
        }
        return shown;
    }

    /** The top-left corner of a placeholder drawn at the unit's place. */
    int corner(Unit unit) {
        // drawSprite's box starts at WIDTH / 2 left of the feet and HEIGHT above them, in screen
        // space, where a map point moves by -OFFSET_X, -OFFSET_Y (that is, +16, +48). Feet at (56,
        // 56) give (64, 88).
        return pixel(unit.posX - Grid.OFFSET_X - Sprite.WIDTH / 2, unit.posY - Grid.OFFSET_Y - Sprite.HEIGHT);
    }

    /** A pixel inside the box of the unit's label. */
    int labelBox(Unit unit) {
        // White is 0xFFFFFFFF, which getRGB returns as -1. With height 20, this point lies 37
        // pixels above the feet and 6 to their left.
        return pixel(unit.posX - Grid.OFFSET_X - 6, unit.posY - Grid.OFFSET_Y - World.CHAR_WIDTH * 3 - unit.height + 1);
    }

    @Test
    void sessionRunsFromLevelAndStreamToPng(@TempDir Path dir) throws IOException {
        Path level = Files.write(dir.resolve("level.txt"), List.of(LEVEL));
        File png = dir.resolve("out.png").toFile();
        appear(0, 1, 5, 3);
        InputStream stdin = System.in;
        // main reads the server stream from System.in, so the queued APPEAR is fed through it and
        // the real stdin is restored afterwards.
        System.setIn(new ByteArrayInputStream(bytes.toByteArray()));
        try {
            World.main(new String[] {level.toString(), png.toString()});
        } finally {
            System.setIn(stdin);
        }
        BufferedImage image = ImageIO.read(png);
        assertEquals(world.screen.image.getWidth(), image.getWidth());
        // Tile (5, 3) puts the feet at (88, 56); the placeholder's corner then lies at 88 + 16 - 8
        // = 96 and 56 + 48 - 16 = 88.
        assertEquals(Renderer.colorOf(0).getRGB(), image.getRGB(88 - Grid.OFFSET_X - 8, 56 - Grid.OFFSET_Y - 16),
                "the player's body on its tile");
    }

    @Test
    void unitsArePlacedAndMoved() throws IOException {
        appear(0, 1, 5, 3);
        run(1);
        // Column 5 gives 5 * 16 + 8 = 88.
        assertEquals(88, World.player.posX, "a unit appears on its tile");
        send(0, World.MOVE, 0, 1, (short) 6, (short) 3);
        run(1);
        // The neighbouring tile's centre is 104, and one frame covers 5 of the 16 pixels.
        assertEquals(93, World.player.posX, "a near move walks there");
        send(0, World.MOVE, 0, 1, (short) 1, (short) 1);
        run(1);
        assertEquals(24, World.player.posX, "a far one puts the unit on its tile at once");
        send(0, World.MOVE, 0, 1, (short) -1, (short) 1);
        // From 24, the 5-pixel steps reach 19, 14, 9 and 4; the next, -1, lies left of column 0.
        run(10);
        assertEquals(4, World.player.posX, "walking stops where the level ends");

        appear(1, 5, 8, 3);
        // The enemy is aimed at the player, so the MOVE that follows is expected to leave it off
        // row 5's pixel, 88.
        command(0, 1, 5, 0, 0, 1, 0, 0, "1");
        send(0, World.MOVE, 1, 5, (short) 8, (short) 5);
        run(1);
        assertNotEquals(Grid.toPixels((short) 5), World.units.get("5").posY, "a busy unit keeps its command");
    }

    @Test
    void enemyWalksAroundWallsAndHitsThePlayerOncePerStep() throws IOException {
        appear(0, 1, 1, 3);
        appear(1, 5, 6, 3);
        // Kind 0 points at the player, whose id is 1, not 7.
        command(0, 1, 5, 0, 0, 7, 0, 0, "1");
        run(1);
        Unit enemy = World.units.get("5");
        assertFalse(enemy.busy, "a command at another player's id is dropped");

        // Kind 1 with target 9 points at an enemy that does not exist; the two commands after it
        // are aimed at the player.
        command(0, 1, 5, 0, 1, 9, 0, 0, "1");
        command(0, 1, 5, 0, 0, 1, 0, 0, "1,2");
        command(0, 1, 5, 0, 0, 1, 0, 0, "3");
        run(1);
        List<Short> played = new ArrayList<>();
        int hits = 0;
        for (int frame = 0; frame < 120; frame++) {
            world.runFrame();
            // The feet are always at non-negative pixels here, so integer division gives the tile.
            assertFalse(World.level.blocks(enemy.posX / Grid.TILE_SIZE, enemy.posY / Grid.TILE_SIZE), "the path goes around walls");
            if (shows(3038)) hits++;
            // A code is recorded only when it differs from the last one recorded, so each step's
            // animation is counted once.
            if (enemy.animation[0] >= 6 && (played.isEmpty() || played.get(played.size() - 1) != enemy.animation[0])) {
                played.add(enemy.animation[0]);
            }
        }
        assertEquals(List.of((short) 6, (short) 7, (short) 8), played, "the absent target's command ended at once");
        // Sprite 3038 is expected in exactly three frames, one for each step of "1,2" and "3".
        assertEquals(3, hits);
        assertEquals(2, enemy.direction, "it faces the player below it");
        assertFalse(enemy.busy);
    }

    @Test
    void heroesRunThroughWallsAndAreHeldWhenHit() throws IOException {
        appear(0, 1, 1, 3);
        appear(2, 3, 6, 3);
        command(0, 2, 3, 0, 0, 1, 0, 0, "0");
        run(1);
        Hero hero = Hero.heroes[3];
        // Tile 6 is 104; one frame moves the hero 10 pixels, where the player moved 5.
        assertEquals(104 - 10, hero.posX, "twice the speed");
        boolean crossed = false;
        for (int frame = 0; frame < 10; frame++) {
            world.runFrame();
            // The walk from column 6 to column 1 along row 3 runs into the wall in column 3.
            crossed |= World.level.blocks(hero.posX / Grid.TILE_SIZE, hero.posY / Grid.TILE_SIZE);
        }
        assertTrue(crossed, "a hero passes what blocks the others");

        // Appearing again puts the hero back on tile 6.
        appear(2, 3, 6, 3);
        appear(1, 5, 6, 4);
        // Kind 2 with target 3 aims the enemy one row below at this hero.
        command(0, 1, 5, 0, 2, 3, 0, 0, "1");
        run(1);
        // Waits at most 60 frames for the hero to reach state 4.
        for (int frame = 0; frame < 60 && hero.state != 4; frame++) world.runFrame();
        send(0, World.MOVE, 2, 3, (short) 7, (short) 3);
        run(5);
        // The MOVE to column 7, whose centre is 120, has not started after five frames; the sixth
        // frame moves the hero to 109.
        assertEquals(104, hero.posX, "held for five frames");
        run(1);
        assertEquals(109, hero.posX);

        // A HERO body is kind then stance; stance 1 keeps the hero from taking the MOVE back to
        // column 6.
        send(0, World.HERO, 2, 3, (byte) 0, (byte) 1);
        send(0, World.MOVE, 2, 3, (short) 6, (short) 3);
        run(5);
        assertEquals(109, hero.posX, "stance 1 stands still");
    }

    @Test
    void otherModesApplyTheirHazardsOnceBeforeTheFirstStep() throws IOException {
        appear(0, 1, 5, 3);
        appear(1, 5, 6, 3);
        // Mode 1 with self damage 30 and other damage 40, whose sprites are checked at once.
        command(0, 1, 5, 1, 0, 1, 30, 40, "1,1");
        run(1);
        assertTrue(shows(30) && shows(40));
        // Sprites 30 and 40 show in none of the next 40 frames, and 3038 shows in two, one for
        // each step of "1,1".
        assertEquals(List.of(3038, 3038), shown(40, 30, 40, 3038), "the hazards came once, before the steps");

        // Mode 3 aimed at the absent enemy 9: only the unit's own hazard (30) is shown, and the
        // step's animation still starts.
        command(0, 1, 5, 3, 1, 9, 30, 40, "1,2");
        run(1);
        assertEquals(6, World.units.get("5").animation[0], "it goes on without a target");
        assertTrue(shows(30) && !shows(40));
        assertEquals(List.of(), shown(3, 30, 40));
        assertFalse(World.units.get("5").busy);
    }

    @Test
    void effectsDriftAgainstTheFacingForNineDraws() throws IOException {
        appear(0, 1, 3, 3);
        send(0, World.MOVE, 0, 1, (short) 4, (short) 3);
        // After four frames, the walk east has left the player facing direction 1.
        run(4);
        Unit player = World.player;
        assertEquals(1, player.direction);
        send(0, World.EFFECT, 0, 1, (byte) 0, (short) 8003);
        run(1);
        // The placeholder's left edge at the feet, and a row 8 pixels above them, half its height.
        int x = player.posX - Grid.OFFSET_X - Sprite.WIDTH / 2, y = player.posY - Grid.OFFSET_Y - 8;
        // Draws at frames 3, 6, ..., 24 put the left edge 3 pixels further left each time; with
        // the draw in run(1), that makes nine draws.
        for (int frame = 3; frame < 27; frame += 3) {
            world.runFrame();
            assertEquals(Renderer.colorOf(8003).getRGB(), pixel(x - frame, y));
        }
        world.runFrame();
        assertEquals(0, player.effects.size());

        send(0, World.EFFECT, 0, 1, (byte) 0, (short) 8003);
        // Setting flag bit 0 is expected to drop the effect that was just added.
        send(0, World.FLAGS, 0, 1, bits(0));
        run(1);
        assertEquals(0, player.effects.size(), "a dead unit drops its effects");
    }

    @Test
    void hazardsShowUntilTheyHit() throws IOException {
        appear(0, 1, 3, 3);
        // HAZARD bodies are three ints (damage, radius, ttl), so these literals stay uncast.
        send(0, World.HAZARD, 0, 1, 0, 5, 10);
        send(0, World.HAZARD, 0, 1, 30, 5, 3);
        run(3);
        assertEquals(1, World.player.hazards.size(), "one of no damage is never added");
        assertEquals(Renderer.colorOf(30).getRGB(), corner(World.player));
        // With ttl 3, Hazard.hits returns false at 3, 2 and 1 and true at 0 on its fourth call,
        // which the fourth frame reaches.
        run(1);
        assertEquals(0, World.player.hazards.size());
    }

    @Test
    void unitsShowBodyWeaponGlowSpellShieldLabelAndStatus() throws IOException {
        // The player gets many flags, spell 2 and shield 1; enemy 5 has spell 2, and enemy 6 has
        // flags 13 and 14.
        appear(0, 1, 5, 3, bits(5, 12, 22, 23, 24, 25, 26, 27, 28), "Ann", 2, 1);
        appear(1, 5, 2, 5, 0, "u5", 2, -1);
        appear(1, 6, 8, 5, bits(13, 14), "u6", -1, -1);
        run(1);
        for (int id : new int[] {0, 3043, 8031, 9009, 9011, 3506}) assertTrue(shows(id), "sprite " + id);
        assertFalse(shows(3505), "flag 14 glows over flag 13");
        assertEquals(-1, labelBox(World.player), "the label's box");

        // The status origin that runFrame passes to drawStatus.
        int panel = world.screen.image.getHeight() - World.HUD_HEIGHT + 4;
        for (int slot = 0; slot < 6; slot++) {
            // Each icon's outline starts at its top-left corner in the colour of its code; slot 4
            // wraps to (4, panel + 16).
            assertEquals(Renderer.colorOf(slot).getRGB(), pixel(4 + Hud.ICON_SIZE * (slot % 4),
                    panel + Hud.ICON_SIZE * (slot / 4)), "the aura, then icon codes 1 to 5, four a row");
        }
        // The third slot of the second row is not drawn with code 6.
        assertNotEquals(Renderer.colorOf(6).getRGB(), pixel(4 + 2 * Hud.ICON_SIZE, panel + Hud.ICON_SIZE));
    }

    @Test
    void deadUnitsStayPutAndHeldOrSlowedOnesWalkLess() throws IOException {
        // Flag bit 0 makes the player dead; its own command and the MOVE are then expected to have
        // no effect.
        appear(0, 1, 3, 3, bits(0, 23), "Ann", -1, -1);
        command(0, 0, 1, 0, 1, 5, 0, 0, "1");
        send(0, World.MOVE, 0, 1, (short) 4, (short) 3);
        run(3);
        assertEquals(56, World.player.posX, "a dead unit stays put");
        assertFalse(World.player.busy);
        assertFalse(shows(2), "nor shows its status");
        assertNotEquals(-1, labelBox(World.player), "nor its label");

        // Each case is {flag bit or -1 for none, mapScale, pixels moved in one frame}; for
        // example, with no flag, scale 32 moves 10 pixels where scale 16 moved 5.
        int[][] cases = {{22, 16, 0}, {23, 16, 2}, {12, 16, 2}, {-1, 32, 10}, {12, 32, 5}};
        for (int[] c : cases) {
            // The new World resets mapScale to TILE_SIZE, and the scale is set only after the unit
            // has been placed.
            start();
            appear(0, 1, 3, 3, c[0] < 0 ? 0 : bits(c[0]), "Ann", -1, -1);
            run(1);
            World.mapScale = c[1];
            send(0, World.MOVE, 0, 1, (short) 4, (short) 3);
            run(1);
            assertEquals(56 + c[2], World.player.posX, "flag " + c[0] + ", scale " + c[1]);
        }
    }

    @Test
    void rankHalfLifeAndResetComeFromTheServer() throws IOException {
        // Rank -3 and half-life 0 test how the server's out-of-range values are taken.
        send(0, World.APPEAR, 1, 5, (short) 5001, (short) 3, (short) 3, (short) 12, (short) 20, 100, 0L, "u5",
                (byte) -1, (byte) -1, (byte) -3, (byte) 0);
        run(1);
        Unit enemy = World.units.get("5");
        assertEquals(0, enemy.info[2], "a negative rank is 0");
        assertEquals(1, enemy.info[3], "no half-life is info[0] + 1");
        enemy.addHazard(30, 0, 100);
        command(0, 1, 5, 0, 0, 1, 0, 0, "1");
        // The command queued above is applied before this APPEAR, so the reset that follows must
        // clear it along with the hazard.
        send(0, World.APPEAR, 1, 5, (short) 5001, (short) 4, (short) 3, (short) 12, (short) 20, 100, 0L, "again",
                (byte) -1, (byte) -1, (byte) 4, (byte) 7);
        run(1);
        assertSame(enemy, World.units.get("5"));
        assertEquals(4, enemy.info[2]);
        assertEquals(7, enemy.info[3]);
        assertEquals("again", enemy.label);
        assertFalse(enemy.busy);
        assertEquals(0, enemy.hazards.size());
    }
}
