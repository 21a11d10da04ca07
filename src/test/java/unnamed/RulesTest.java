/*
 * Checks the unit rules against a fresh World that is built before each test from GameTest.LEVEL.
 * The rules covered are step parsing, the speed cap, flag bits, facing, stepping, path finding,
 * animation choice and which moves the player accepts. The tests write static fields such as
 * World.mapScale, World.frameCounter and World.level directly, so a value set in one test stays
 * visible to later tests unless it is reset elsewhere.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules that the game's jobs rest on. */
class RulesTest {
    World world;

    @BeforeEach
    void start() {
        world = new World(new Grid(List.of(GameTest.LEVEL)));
    }

    /**
     * Puts a unit into the player's world at x, y and returns it so that calls can be chained. It
     * needs a World built first, and coordinates are cast to short.
     */
    static Unit at(Unit unit, int x, int y) {
        unit.world = World.player.world;
        unit.setPosition((short) x, (short) y);
        return unit;
    }

    @Test
    void stepsAreParsedWithTheSidesOffset() {
        // An enemy of side 1 gets 5 added to each parsed step, so 1,3 becomes 6,8, while a hero
        // keeps 1,3. A trailing empty field is expected to throw.
        Unit enemy = new Enemy((byte) 1), hero = new Hero();
        enemy.parseSteps("1,3");
        hero.parseSteps("1,3");
        assertEquals(List.of(6, 8), enemy.pendingSteps);
        assertEquals(List.of(1, 3), hero.pendingSteps);
        assertThrows(NumberFormatException.class, () -> enemy.parseSteps("1,"));
    }

    @Test
    void speedIsCappedAndFlagsShareOneWord() {
        Unit unit = new Enemy((byte) 1);
        // At the default scale, 9 is cut to 7. After mapScale is set to 32, the cap becomes 14,
        // and that 32 carries into later tests.
        unit.moveSpeed = 9;
        assertEquals(7, unit.computeSpeed());
        World.mapScale = 32;
        assertEquals(14, unit.computeSpeed());
        unit.moveSpeed = -2;
        assertEquals(14, unit.computeSpeed(), "a negative speed is replaced by the cap");

        // Bits 63 and 23 are set together. The test expects hasFlag(63) to be false and
        // hasSpecial(2) to be true.
        unit.flags = 1L << 63 | 1L << 23;
        assertFalse(unit.hasFlag(63));
        assertTrue(unit.hasSpecial(2));
        unit.flags = 1;
        assertTrue(unit.isDead());
        unit.flags = 0;
        assertTrue(unit.isDead(), "flag 0 kills for good");
    }

    @Test
    void unitsFaceAlongTheLongerAxisAndHeroesOnlySideways() {
        Unit enemy = at(new Enemy((byte) 1), 50, 50), hero = at(new Hero(), 50, 50);
        // From 50,50, the point 60,50 is 10 across and 0 up, so the unit faces 1. The point 40,40
        // is 10 on each axis, and the tie goes to 0. A hero facing straight down still gets 1, and
        // to the left it gets 3.
        enemy.faceTowards(60, 50);
        assertEquals(1, enemy.direction);
        enemy.faceTowards(40, 40);
        assertEquals(0, enemy.direction, "on equal distances the vertical axis wins");
        hero.faceTowards(50, 90);
        assertEquals(1, hero.direction);
        hero.faceTowards(10, 90);
        assertEquals(3, hero.direction);
    }

    @Test
    void stepDirectionAlternatesAxesAndAvoidsWhatBlocks() {
        Unit unit = at(new Enemy((byte) 1), 88, 88);
        // The frame counter picks the axis order: 0 tries horizontal first, and 100 tries vertical
        // first.
        World.frameCounter = 0;
        assertTrue(unit.tryStep(120, 120, 5, false));
        assertEquals(1, unit.direction, "horizontal first");
        World.frameCounter = 100;
        assertTrue(unit.tryStep(120, 120, 5, false));
        assertEquals(2, unit.direction, "vertical first");
        // The target 91,84 is 3 and 4 away, both under the magnitude 5, so the unit takes no step.
        assertFalse(unit.tryStep(91, 84, 5, false), "nearer than the magnitude");

        at(unit, 66, 56);
        World.frameCounter = 0;
        assertTrue(unit.tryStep(24, 40, 5, false));
        assertEquals(0, unit.direction, "the wall on the left sends it up");
        assertTrue(unit.tryStep(24, 40, 5, true));
        assertEquals(3, unit.direction, "unless it may pass obstacles");
    }

    @Test
    void pathsGoAroundWallsOrAreMissing() {
        // The target is packed as col + row * 10, so 32 means cell 2,3. The path takes 6 cells,
        // and only 2 when obstacles may be passed.
        byte[][] path = world.findPath(4, 3, 2 + 3 * 10, false);
        assertEquals(6, path.length);
        for (byte[] cell : path) assertFalse(World.level.blocks(cell[0], cell[1]));
        assertArrayEquals(new byte[] {2, 3}, path[5]);
        assertEquals(2, world.findPath(4, 3, 2 + 3 * 10, true).length);
        // The two open cells are split by a wall, so no path exists.
        World.level = new Grid(List.of("#####", "#.#.#", "#####"));
        assertNull(world.findPath(1, 1, 3 + 10, false));
    }

    @Test
    void animationsAreChosenByTypeSideAndFacing() {
        Unit typed = new Enemy((byte) 1), plain = new Enemy((byte) 1);
        typed.typeId = 4010;
        typed.playAnimation(7);
        assertEquals(3, typed.animation[0]);
        typed.playAnimation(4);
        assertEquals(2, typed.animation[0]);
        typed.playAnimation(-1);
        assertEquals(-1, typed.animation[0]);

        // With info[0] = 2, codes map by facing: code 1 gives 3 when the unit faces 0 and 2 when
        // it faces 2.
        plain.info[0] = 2;
        plain.direction = 0;
        plain.playAnimation(18);
        assertEquals(35, plain.animation[0]);
        plain.playAnimation(1);
        assertEquals(3, plain.animation[0]);
        plain.direction = 2;
        plain.playAnimation(1);
        assertEquals(2, plain.animation[0]);

        // Passing the same code every tick keeps the animation running without restarting it. Over
        // one full run of FRAMES * TICKS ticks, exactly one tick is a hit frame.
        plain.playAnimation(6);
        int hits = 0;
        for (int tick = 0; tick < Sprite.FRAMES * Sprite.TICKS; tick++) {
            plain.playAnimation(6);
            if (plain.isHitFrame()) hits++;
            assertFalse(Renderer.isAnimationDone(plain.currentSprite(), plain.animation), "the same code plays on");
            Renderer.drawAnimation(plain.currentSprite(), 0, 0, plain.animation);
        }
        assertEquals(1, hits, "the hit lands once");
        assertTrue(Renderer.isAnimationDone(plain.currentSprite(), plain.animation));
    }

    @Test
    void thePlayerTakesOnlyItsOwnMoves() {
        Player player = World.player;
        at(player, 88, 88).id = 1;
        // Neither snapTo call moves targetX away from 88. Only the moveTo below sets it, to 104.
        player.snapTo((byte) 1, (byte) 5, (short) 200, (short) 40);
        player.snapTo((byte) 0, (byte) 2, (short) 200, (short) 40);
        assertEquals(88, player.targetX);
        player.moveTo((short) 6, (short) 5, (byte) 1);
        assertEquals(104, player.targetX);
    }
}
