/*
 * Drives one unit on the map. Each update it either works through a queue of commands or walks
 * freely toward `targetX`/`targetY`, and then reports its position to `World.player`.
 * `readCommand` enqueues a command, and `startNextCommand` turns the head command into
 * `pendingSteps` and sets `busy`. `runCommand` then resolves the target, approaches it and plays
 * one step at a time through `advanceCommand`, until `finishCommand` pops the head. For sides
 * other than 0, `resetAction` then starts the next command. Movement uses `tryStep` to choose a
 * direction, `isFree` to check it, and `pathTo`/`stepPath` to feed waypoints from a cached path
 * into the target fields. The `flags` bit field drives death, speed halving and the status icons
 * that the draw helpers render.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Units of side 2 are cast to `Hero` in `update`, so every side-2 instance must be a `Hero`.
 */
public class Unit extends Actor implements Updatable {
    /* –– Tunables ––––––––––––––––––––––––––––––––––––––––––––––––––––––––– */

    public static final byte tileSize = Grid.TILE_SIZE;
    public static final byte[] frameSpeeds = {40, 40, 40};
    public static final byte[] frameCounts = {1, 1, 1};

    /** Pairs of {bit-index, sprite-id} for HUD status icons. */
    public static final int[][] iconCodes = {
            {1, 8031},
            {2, 8030},
            {6, 8020},
            {7, 8029},
            {8, 8024},
            {4, 8032},
            {5, 8033},
            {3, 8034},
    };

    public static final int[] effectIds = {8003, 8006, 8009, 8012};

    public static final short[][] animationCodes = {
            {4021, 4015},
            {4022, 4003},
            {4023, 4006},
            {4024, 4013},
            {4025, 4016},
            {4026, 4020},
    };

    /** Compass deltas: 0=up, 1=right, 2=down, 3=left. */
    public static final byte[] dirX = {0, 1, 0, -1};
    /**
     * Indexed by `direction`. Y grows downward, so up is -1 and down is +1.
     */
    public static final byte[] dirY = {-1, 0, 1, 0};

    /* –– State flags ––––––––––––––––––––––––––––––––––––––––––––––––––––– */
    boolean hidden;
    /**
     * `busy` is set by `startNextCommand` and cleared by `clearQueues` or by `resetAction` for
     * sides other than 0. While it is set, `update` runs the head command instead of free
     * movement. `pendingHold` marks a command whose self and other damage is still to be applied,
     * once, by `advanceCommand`.
     */
    public boolean moving, busy, pendingHold;
    /**
     * True while `path` holds a route to the current destination. `pathTo` clears it once the
     * destination is more than two tiles from the path's last node.
     */
    protected boolean cached;

    /* –– Counters –––––––––––––––––––––––––––––––––––––––––––––––––––––––– */
    byte waitTicks, idleTicks, idleFrame, offsetState = 0;
    /**
     * `update` counts this down and calls `resetAction` when it reaches zero. `setState(4)` sets
     * it to 5, so an engaged hero holds for five updates.
     */
    public byte pauseTicks;

    /* –– Pending command ––––––––––––––––––––––––––––––––––––––––––––––––– */
    public short targetX, targetY;
    /**
     * Set to 2 for mode-0 commands and 3 for other commands, 0 when idle, 1 while walking, 4 when
     * engaged and 5 when dead.
     */
    public int state;

    /* –– Identity / stats —————————————————————————————————————————————————— */
    public int health = 1;
    /**
     * Index into `dirX`/`dirY`; see that comment for the meaning of each value.
     */
    public byte direction;
    /**
     * Selects behaviour throughout: side 2 reads its entry in `Hero.heroes`, and moves by side 0
     * mark `World.player.moved`.
     */
    public byte side;
    public byte mode;
    public byte facing;
    public String label;
    public short extraX;
    public short width, height;
    /**
     * Bit field read by `hasFlag` (bit n) and `hasSpecial` (bit n+21). Bit 0 forces death in
     * `isDead`.
     */
    public long flags;
    public int idleLimit = 100;
    /**
     * Base value for `computeSpeed`, which may double, halve or cap it.
     */
    public byte moveSpeed = 5;
    public byte spellId = -1;      // <= 0 means no spell sprite
    protected byte mapLayer = 0;
    /**
     * Values above zero add an extra sprite in `drawSpell`.
     */
    public byte shieldLevel = -1;

    /* –– Path-finding –––––––––––––––––––––––––––––––––––––––––––––––––––– */
    protected byte[][] path = null;  // [i][0]=tileX, [i][1]=tileY

    /* –– Queues ––––––––––––––––––––––––––––––––––––––––––––––––––––––––– */
    public Vector effects = new Vector();
    /**
     * First-in-first-out queue; index 0 is the command being run. Entries leave only through
     * `finishCommand`, the death branch of `startNextCommand`, or `clearQueues`.
     */
    private Vector commands = new Vector();
    /**
     * `checkHazards` removes at most one entry per call.
     */
    public Vector hazards = new Vector();
    /**
     * Boxed `Integer` animation codes, already offset by `parseSteps`, played head first.
     */
    Vector pendingSteps = new Vector();
    /**
     * Filled by `Renderer.setAnimation`. Element 0 is the action code tested by `isHitFrame`,
     * `drawWeapon`, `drawSpell` and `runCommand`.
     */
    public short[] animation = new short[3];
    /**
     * Element 0 is passed to `Command` and used by `playAnimation` and `setHalfLife`. Element 1
     * indexes `Renderer.bodySprites`, element 2 holds the rank and element 3 is set by
     * `setHalfLife`.
     */
    public byte[] info = new byte[5];
    public byte frame = 0;

    /**
     * `health` starts at 1, so a new unit counts as alive until it is damaged or flag bit 0 is
     * set.
     */
    public Unit(byte side) {
        this.side = side;
    }

    /**
     * Works on the head command: resolves its target, moves toward it and,
     * once the animation allows, plays the next queued step.
     */
    private void runCommand(Command cmd) {
        // A null command leaves `state` untouched.
        if (cmd == null) return;
        // `state` is set before any early return, so it reflects the command mode even when the
        // command is dropped below.
        state = (cmd.mode == 0) ? 2 : 3;

        // This advances without a target, so the target's hazard is never applied on this path.
        if (cmd.mode == 3 && cmd.selfDamage > 0) {
            // This branch skips target lookup and range checks, so such commands play one step per
            // update in place.
            advanceCommand(cmd, null);
            return;
        }

        if (side == 1 || cmd.kind == 1) facing = 0;

        // ── Resolve target ────────────────────────────────────────────────
        Unit target = null;
        // Kind 0 targets the player. Kind 1 looks up `World.units` by the decimal string of
        // `targetId`. Kind 2 indexes `Hero.heroes` after a bounds check. Any other kind leaves
        // `target` null.
        switch (cmd.kind) {
            case 0:
                target = World.player;
                break;
            case 1:
                target = World.units.get("" + cmd.targetId);
                break;
            case 2:
                if (Hero.heroes != null && cmd.targetId < Hero.heroes.length) {
                    target = Hero.heroes[cmd.targetId];
                }
                break;
        }
        // Dropping the command pops the head. For sides other than 0, `resetAction` then starts
        // the next command at once.
        if (target == null) {
            finishCommand();
            return;
        }

        // ── Position check ────────────────────────────────────────────────
        boolean reachable = World.isOnLevel(posX, posY, width, height);
        // Off-level units keep only commands that target the player; these are teleported to it
        // below.
        if (!reachable && cmd.kind != 0) {
            finishCommand();
            return;
        }

        // ── In-range branch ────────────────────────────────────────────────
        boolean inRange = isWithin(target.posX, target.posY, cmd.range)
                || (cmd.kind == 2 && target.isDead() && Hero.heroes[cmd.targetId].moved);

        // Manhattan distance is used here: range 40 covers a target 25 across and 15 down. For
        // hero targets this is also true once the hero is dead and has moved.
        if (inRange) {
            // Hazards are added only on the hit frame, so each swing lands once rather than on
            // every update spent in range.
            if (isHitFrame()) {
                if (target.side == 2) target.addHazard(3030);
                target.addHazard(3038);
                target.engage(this);
                if (pendingSteps.size() == 0) {
                    target.faceTowards(cmd.faceX, cmd.faceY);
                }
            }
            faceTowards(target.posX, target.posY);
            // Pinning the target to the current spot means that free movement finds no step after
            // the command ends, so the unit stays put.
            targetX = posX;
            targetY = posY;
        } else if ((side == 1 && animation[0] < 6) || (side == 2 && animation[0] != 3)
                || Renderer.isAnimationDone(currentSprite(), animation) || !reachable) {
            // Only kind-0 commands reach this branch while off the level.
            if (!reachable) {
                setPosition(target.posX, target.posY);
                return;
            }
            // Heroes move at twice the computed speed. The return means a unit never moves and
            // plays a step in the same update.
            int speed = (side == 2) ? 2 : 1;
            pathTo(target.posX, target.posY, speed * computeSpeed());
            return;
        }

        // ── Take the action ───────────────────────────────────────────────
        if ((side == 1 && animation[0] < 6) || (side == 2 && animation[0] != 3)
                || Renderer.isAnimationDone(currentSprite(), animation)) {
            // The next step starts only after the current animation is finished or has one of the
            // listed codes, so queued steps do not cut each other off.
            advanceCommand(cmd, target);
        }
    }

    /**
     * Plays one queued step per call. On the first call after `startNextCommand` set
     * `pendingHold`, it also applies the command's self and other damage. When no steps remain,
     * the command is finished. A null target skips the other damage.
     */
    private void advanceCommand(Command cmd, Unit target) {
        if (pendingSteps.size() > 0) {
            if (pendingHold) {
                pendingHold = false;
                if (cmd.selfDamage > 0) addHazard(cmd.selfDamage, cmd.selfRadius);
                if (cmd.otherDamage > 0 && target != null)
                    target.addHazard(cmd.otherDamage, cmd.otherRadius);
            }
            // The codes were boxed when queued and are unboxed here; removing the head keeps them
            // in listed order.
            int step = (Integer) pendingSteps.elementAt(0);
            pendingSteps.removeElementAt(0);
            playAnimation(step);
        } else {
            finishCommand();
        }
    }

    /**
     * Only prepares the head command and never runs it. It does nothing when the queue is empty or
     * the unit is already busy, and a dead unit loses all queued commands. For mode 0, heroes
     * queue the single step 3 and ignore the step text. Setting `busy` hands control to
     * `runCommand` through `update`.
     */
    private void startNextCommand() {
        if (commands.size() <= 0) return;
        Command cmd = (Command) commands.elementAt(0);
        if (busy) return;
        if (isDead()) {
            commands.removeAllElements();
            return;
        }
        if (cmd.mode == 0) {
            if (side == 2) pendingSteps.addElement(3);
            else parseSteps(cmd.steps);
        } else {
            pendingHold = true;
            parseSteps(cmd.steps);
        }
        busy = true;
    }

    /**
     * The queue must be non-empty, or `removeElementAt(0)` throws
     * `ArrayIndexOutOfBoundsException`. Both callers reach this only while a head command exists.
     */
    private void finishCommand() {
        commands.removeElementAt(0);
        pendingSteps.removeAllElements();
        resetAction();
    }

    /**
     * Runs once per game tick. The order matters: skip checks, wait counter, death, then pause,
     * command or free movement, then position report and on-screen flag.
     */
    public void update() {
        byte speed = computeSpeed();

        // Heroes without a valid entry and the unit with id 0 are not updated
        if (side == 2 ? (Hero.heroes == null || id >= Hero.heroes.length
                || Hero.heroes[id].stance == 1) : id == 0) {
            return;
        }

        // `waitTicks` is decremented before the death check, so it still drains on dead units.
        if (waitTicks > 0) {
            waitTicks--;
        }
        // Dead units skip movement and the position report.
        if (isDead()) {
            setState(5);
            return;
        }

        // ── Pause state ────────────────────────────────────────────────────
        if (pauseTicks > 0) {
            // While paused, no command or movement runs. The final tick calls `resetAction`, which
            // for sides other than 0 starts the next queued command.
            pauseTicks--;
            if (pauseTicks == 0) resetAction();
        } else {
            // ── Command or free movement ──────────────────────────────────
            if (busy && commands != null && commands.size() > 0) {
                // `busy` alone is not enough; the queue must also hold a command.
                runCommand((Command) commands.elementAt(0));
            } else if (tryStep(targetX, targetY, speed, true)) {
                if (hasSpecial(1)) setState(0);
                else {
                    // `tryStep` returns true only after `isFree` accepted the chosen direction, so
                    // no further check is needed here.
                    posX += dirX[direction] * speed;
                    posY += dirY[direction] * speed;
                    if (side == 0) World.player.moved = true;
                    setState(1);
                }
            } else {
                // With no step possible, the unit returns to idle.
                resetAction();
            }
        }

        // ── Report position to the player ────────────────────────────────
        if (!World.player.hasFlag(11)) {
            // Without player flag 11, a unit reports unless `Player.currentSide` is 4 and the unit
            // is not a hero. With flag 11, only heroes whose kind equals `World.heroKind` report.
            if (Player.currentSide != 4 || side == 2) {
                World.player.snapTo(side, id, posX, posY);
            }
        } else if (side == 2 && ((Hero) this).kind == World.heroKind) {
            World.player.snapTo(side, id, posX, posY);
        }

        // ── On-screen check ───────────────────────────────────────────────
        if (World.isOnScreen(posX - width / 2 - Grid.OFFSET_X,
                posY - Grid.OFFSET_Y - height, width, height)) {
            if (isActive()) World.screenFlags = 0x20000;
        }
    }

    /**
     * Negative ranks clamp to zero: -3 stores 0.
     */
    public void setRank(byte rank) {
        info[2] = rank < 0 ? 0 : rank;
    }

    /**
     * Stores the destination but teleports only when it is farther than `SNAP_X` or `SNAP_Y` on an
     * axis. Closer destinations are walked to by `update`.
     */
    public void snapTo(byte sideCode, byte unitIndex, short x, short y) {
        targetX = x;
        targetY = y;
        if (Math.abs(targetX - posX) > World.SNAP_X
                || Math.abs(targetY - posY) > World.SNAP_Y) {
            posX = targetX;
            posY = targetY;
        }
    }

    /**
     * Dead units and effects of kind 6 are ignored.
     */
    public void addEffect(byte kind, short id) {
        if (isDead()) return;
        if (kind == 6) return;
        effects.addElement(new Effect(id, kind, (byte) 0));
    }

    /**
     * On a tie between the axes, the vertical axis wins. From (0,0) toward (10,10), the test 10 >
     * 10 fails and `posY > y` is false, so `direction` becomes 2 (down).
     */
    public void faceTowards(int x, int y) {
        // Sides 2 and 3 only face left or right; the others turn along the
        // axis with the larger distance.
        if (side == 2 || side == 3) {
            direction = (posX > x) ? (byte) 3 : (byte) 1;
        } else if (Math.abs(posX - x) > Math.abs(posY - y)) {
            direction = (posX > x) ? (byte) 3 : (byte) 1;
        } else {
            direction = (posY > y) ? (byte) 0 : (byte) 2;
        }
    }

    /**
     * Non-positive damage is ignored. `radius` and `ttl` are narrowed to `byte`, so values above
     * 127 wrap.
     */
    public void addHazard(int damage, int radius, int ttl) {
        if (damage > 0) {
            hazards.addElement(new Hazard(damage, (byte) radius, (byte) ttl));
        }
    }

    /**
     * The command is read from the stream in full before a kind-0 command aimed at another player
     * is discarded. If the unit is busy, the new command waits in the queue.
     */
    public void readCommand(DataInputStream stream) throws IOException {
        Command cmd = new Command(stream, this.side, this.id, info[0]);
        if (cmd.kind == 0 && cmd.targetId != World.player.id) return;
        commands.addElement(cmd);
        startNextCommand();
    }

    /** Parses a comma-separated list of steps and queues them. */
    public void parseSteps(String s) {
        // Heroes use raw codes; other sides add 5. On side 1, "1,3" queues 6 then 8.
        int offset = (side == 2) ? 0 : 5;
        // The piece after the last comma is parsed after the loop. An empty or non-numeric piece,
        // including one left by a trailing comma, throws `NumberFormatException`.
        int comma = s.indexOf(',');
        int start = 0;
        while (comma != -1) {
            int step = offset + Integer.parseInt(s.substring(start, comma));
            pendingSteps.addElement(step);
            start = comma + 1;
            comma = s.indexOf(',', start);
        }
        int step = offset + Integer.parseInt(s.substring(start));
        pendingSteps.addElement(step);
    }

    /**
     * Moving the target along with the position keeps free movement from walking back.
     */
    public void setPosition(short x, short y) {
        posX = x;
        posY = y;
        targetX = posX;
        targetY = posY;
    }

    /**
     * Converts (x,y) with {@link Grid#toPixels} and snaps there, unless the
     * unit is busy while {@link World#isOnLevel} holds for it.
     */
    public void moveTo(short x, short y, byte index) {
        short pixelX = Grid.toPixels(x);
        short pixelY = Grid.toPixels(y);
        if (!World.isOnLevel(posX, posY, width, height)) {
            snapTo((byte) 0, index, pixelX, pixelY);
        } else if (!busy) {
            snapTo((byte) 0, index, pixelX, pixelY);
        }
    }

    /**
     * Each effect first waits out its delay. It is then shown at frames 0, 3, …, 24 (nine updates)
     * and removed at frame 27. Its x drifts opposite to the facing by `frame` pixels. Dead units
     * drop all effects.
     */
    public void updateEffects(boolean showEffects) {
        if (effects.size() <= 0) return;
        if (isDead()) {
            effects.removeAllElements();
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = (Effect) effects.elementAt(i);
            if (effect.delay > 0) {
                effect.delay--;
            } else if (effect.frame < 27) {
                if (showEffects) {
                    world.playEffect(
                            posX - Grid.OFFSET_X - dirX[direction] * effect.frame,
                            posY - Grid.OFFSET_Y,
                            effect.id, effect.frame, effect.kind,
                            side == 0);
                }
                effect.frame += 3;
            } else {
                // Decrementing `i` keeps the element that slides into this slot from being
                // skipped.
                effects.removeElementAt(i--);
            }
        }
    }

    /** True if the given bit of {@code flags} is set. */
    public boolean hasFlag(int bit) {
        return (flags & (1L << bit)) > 0;
    }

    /**
     * Picks a direction for one step toward (x,y). Which axis is tried first
     * alternates with the frame counter. Does not actually change
     * {@code posX}; that is done by the caller.
     *
     * @return {@code true} if a direction was selected
     */
    public boolean tryStep(int x, int y, int magnitude, boolean allowObstacle) {
        if (hasSpecial(1)) return false;
        int parity = (World.frameCounter / 100) % 2;
        // Vertical-first order. The unit moves up only when it is at least `magnitude` below the
        // target and up is free; otherwise it tries down, then left, then right. With `magnitude`
        // 5, `posY` 100 and `y` 90: 100 < 95 fails, so it moves up. With `posY` 93 it is within
        // range vertically and falls through to the horizontal tests.
        if (parity != 0) {
            if (posY < y + magnitude || !isFree(0, magnitude, allowObstacle)) {
                if (posY <= y - magnitude && isFree(2, magnitude, allowObstacle)) {
                    direction = 2;
                    return true;
                }
                if (posX < x + magnitude || !isFree(3, magnitude, allowObstacle)) {
                    if (posX <= x - magnitude && isFree(1, magnitude, allowObstacle)) {
                        direction = 1;
                        return true;
                    }
                    return false;
                }
                direction = 3;
                return true;
            }
            direction = 0;
            return true;
        }
        // parity == 0
        if (posX < x + magnitude || !isFree(3, magnitude, allowObstacle)) {
            if (posX <= x - magnitude && isFree(1, magnitude, allowObstacle)) {
                direction = 1;
                return true;
            }
            if (posY < y + magnitude || !isFree(0, magnitude, allowObstacle)) {
                if (posY <= y - magnitude && isFree(2, magnitude, allowObstacle)) {
                    direction = 2;
                    return true;
                }
                return false;
            }
            direction = 0;
            return true;
        }
        direction = 3;
        return true;
    }

    /** True if the step in the given direction leads to a walkable cell. */
    public boolean isFree(int dir, int magnitude, boolean allowObstacle) {
        // Only the cell one step away is tested, not any cells passed over.
        return World.isWalkable(posX + dirX[dir] * magnitude,
                posY + dirY[dir] * magnitude, allowObstacle);
    }

    /** Turns an idle living hero toward the other unit and enters state 4. */
    public boolean engage(Unit other) {
        // Applies only to living heroes that are not busy. `setState(4)` adds the five-tick pause.
        if (busy || health <= 0 || side != 2) return false;
        faceTowards(other.posX, other.posY);
        setState(4);
        return true;
    }

    public void setHalfLife(byte value) {
        // Non-positive values fall back to `info[0] + 1`: with `info[0]` 4, this stores 5.
        info[3] = (value <= 0) ? (byte) (info[0] + 1) : value;
    }

    /**
     * Leaves `path`, `cached` and `pendingHold` as they are.
     */
    public void clearQueues() {
        effects.removeAllElements();
        commands.removeAllElements();
        hazards.removeAllElements();
        pendingSteps.removeAllElements();
        busy = false;
    }

    /**
     * The aura icon takes slot 0. Each set bit from 21 to 54 then draws icon code `bit - 21`, four
     * per row, with at most six icons in total. With the aura and bits 22 and 25 set, codes 1 and
     * 4 fill slots 1 and 2.
     */
    public void drawStatus(int x, int y) {
        if (isDead()) return;
        int index = 0;
        if (hasAura()) {
            world.screen.drawIcon(x, y, 5, 0, 20);
            index = 1;
        }
        // Code `i - 21` matches the numbering used by `hasSpecial`.
        for (int i = 21; i < 55; i++) {
            if (hasFlag(i)) {
                int code = i - 21;
                if (index > 5) break;
                world.screen.drawIcon(
                        x + Hud.ICON_SIZE * (index % 4),
                        y + Hud.ICON_SIZE * (index / 4),
                        5, code, 20);
                index++;
            }
        }
    }

    /**
     * Drawn only while flag 12 is set. With `onlyFront`, it is drawn only when the unit faces up.
     */
    public void drawWeapon(int x, int y, boolean onlyFront) {
        if (!hasFlag(12)) return;
        if (onlyFront && direction != 0) return;
        Sprite sprite = World.getSprite(3043);
        int index = 0, anchorY = y;
        // Action codes 1 and 4 anchor above the body and 2 and 5 below it. Other codes place the
        // sprite beside the body on the side away from the facing.
        if (animation[0] == 1 || animation[0] == 4) {
            anchorY = y - height;
            index = 1;
        } else if (animation[0] == 2 || animation[0] == 5) {
            anchorY = y + 30;
            index = 2;
        } else if (direction == 1) {
            x -= width;
            anchorY = y - 20;
        } else {
            x += width;
            anchorY = y - 20;
        }
        Renderer.drawSprite(sprite, x, anchorY, index, offsetState);
    }

    /** True if the "has-special" bit is set for the given special id. */
    public boolean hasSpecial(int id) {
        // Special id n tests bit n+21, the same bits `drawStatus` draws as icon code n.
        return (flags & (1L << (id + 21))) > 0;
    }

    /**
     * Uses Manhattan distance, unlike the Chebyshev checks in `pathTo` and `stepPath`.
     */
    public boolean isWithin(int x, int y, int range) {
        return Util.manhattan(posX, posY, x, y) <= range;
    }

    /**
     * Zero is ignored here, and negative damage is then dropped by the three-argument version, so
     * only positive damage is stored.
     */
    public void addHazard(int damage) {
        if (damage != 0) addHazard(damage, 0, 0);
    }

    /** Moves one step toward (x,y), following a found path when the target is far. */
    public void pathTo(int x, int y, int magnitude) {
        int index = 0;
        if (hasSpecial(1)) return;
        // A path is searched only when the destination is more than two tiles away by Chebyshev
        // distance and walkable. Closer or unwalkable destinations are approached in a straight
        // line.
        if (Util.chebyshev(posX, posY, x, y) > Grid.TILE_SIZE * 2
                && World.isWalkable(x, y, side == 2 || hasFlag(10))) {
            // The cached route is reused while its last node, taken at the tile's corner, stays
            // within two tiles of the destination.
            if (cached) {
                if (path == null
                        || Util.chebyshev(path[path.length - 1][0] * Grid.TILE_SIZE,
                        path[path.length - 1][1] * Grid.TILE_SIZE,
                        x, y) > Grid.TILE_SIZE * 2) {
                    cached = false;
                } else {
                    stepPath(magnitude);
                }
            }
            if (!cached) {
                // The goal is passed as a linear tile index: with 20 columns, tile (3,2) becomes 3
                // + 2·20 = 43.
                path = world.findPath(posX / Grid.TILE_SIZE, posY / Grid.TILE_SIZE,
                        x / Grid.TILE_SIZE + (y / Grid.TILE_SIZE) * World.level.columns,
                        side == 2 || hasFlag(10));
                if (path == null || path.length < 1) {
                    // With no route, the unit teleports to the destination.
                    setPosition((short) x, (short) y);
                } else {
                    cached = true;
                    // Resetting the target to the current position makes `stepPath`'s distance
                    // check pass, so it adopts the first waypoint.
                    targetX = posX;
                    targetY = posY;
                    stepPath(magnitude);
                }
            }
        } else {
            // Dropping the path forces a fresh search if the destination later moves far away.
            targetX = (short) x;
            targetY = (short) y;
            cached = false;
            path = null;
        }
        // This walk check allows obstacles for every side but 0, while the path search allows them
        // only for side 2 or flag 10.
        if (tryStep(targetX, targetY, magnitude,
                side != 0 || hasFlag(10))
                && isFree(direction, magnitude, side != 0 || hasFlag(10))) {
            posX += dirX[direction] * magnitude;
            posY += dirY[direction] * magnitude;
            if (side == 0) World.player.moved = true;
            // Animation index 2 is used for sides 2 and 3, 3 for units without a spell sprite, and
            // otherwise the initial 0.
            if (side == 2 || side == 3) index = 2;
            else if (spellId <= 0) index = 3;
            playAnimation(index);
        }
    }

    public boolean isHitFrame() {
        // Sides other than 2 with typeId outside 4001 to 4039 need animation {>=6,1,0}. All others
        // need {3,3,0}.
        if (side != 2 && (typeId <= 4000 || typeId >= 4040)) {
            return animation[0] >= 6 && animation[1] == 1 && animation[2] == 0;
        }
        return animation[0] == 3 && animation[1] == 3 && animation[2] == 0;
    }

    /**
     * Returns true only when a spell sprite was drawn, with sprite id `spellId + 9009`. For
     * typeIds 4001–4029, the action follows the facing; otherwise it follows `animation[0]`.
     */
    public boolean drawSpell(int x, int y) {
        byte action = 2;
        boolean cast = false;
        if (spellId > 0) {
            Sprite sprite = World.getSprite(spellId + 9009);
            if (typeId > 4000 && typeId < 4030) {
                if (direction == 0) action = 2;
                else if (direction == 2) action = 1;
                else action = 0;
            } else if (animation[0] == 2 || animation[0] == 5 || animation[0] > 20) {
                action = 2;
            } else if (animation[0] == 1 || animation[0] == 4) {
                action = 1;
            } else {
                action = 0;
            }
            byte attr = 0;
            // `offsetState` is applied as a draw attribute only to action 0.
            if (action == 0) attr = offsetState;
            Renderer.drawSprite(sprite, x, y, action, attr);
            if (shieldLevel > 0) {
                Renderer.drawSprite(World.getSprite(9009), x, y);
            }
            cast = true;
        }
        return cast;
    }

    /**
     * Only state 4 has a side effect, the five-tick pause.
     */
    public void setState(int newState) {
        state = newState;
        switch (state) {
            case 4:
                pauseTicks = 5;
                break;
        }
    }

    /**
     * Flag 14 takes precedence over flag 13.
     */
    public void drawEffect(int x, int y) {
        if (hasFlag(14))
            Renderer.drawSprite(World.getSprite(3506), x, y);
        else if (hasFlag(13))
            Renderer.drawSprite(World.getSprite(3505), x, y);
    }

    /** True if this unit is the one selected in {@link Player}. */
    public boolean isActive() {
        return Player.currentSide == side && Player.selectedId == id;
    }

    /**
     * The first null or hitting hazard is removed and the scan stops, so at most one is consumed
     * per call. Coordinates are made screen-relative first.
     */
    public void checkHazards() {
        int x = posX - Grid.OFFSET_X;
        int y = posY - Grid.OFFSET_Y;
        if (hazards.size() <= 0) return;
        for (int i = 0; i < hazards.size(); i++) {
            Hazard hazard = (Hazard) hazards.elementAt(i);
            // This relies on `||` short-circuiting: a null entry is removed without calling
            // `hits`.
            if (hazard == null || hazard.hits(x, y, this.spellId)) {
                hazards.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Time-to-live defaults to zero.
     */
    public void addHazard(int damage, int radius) {
        addHazard(damage, radius, 0);
    }

    /**
     * Advances only once the unit is within `magnitude` of its current waypoint. Consumed nodes
     * are zeroed to (0,0) and skipped later. Nodes whose centre lies within `magnitude` of the
     * current target are consumed without being adopted. Returns true when the path is null or its
     * last node is used up.
     */
    public boolean stepPath(int magnitude) {
        boolean finished = false;
        if (path == null) {
            finished = true;
        } else if (Util.chebyshev(posX, posY, targetX, targetY) < magnitude) {
            // Waypoints are tile centres: with a tile size of 16, node (3,2) becomes (56,40).
            for (int i = 0; i < path.length; i++) {
                if (path[i][0] == 0 && path[i][1] == 0) {
                    if (i == path.length - 1) return true;
                    continue;
                }
                int px = path[i][0] * Grid.TILE_SIZE + Grid.TILE_SIZE / 2;
                int py = path[i][1] * Grid.TILE_SIZE + Grid.TILE_SIZE / 2;
                if (Util.chebyshev(targetX, targetY, px, py) >= magnitude) {
                    targetX = (short) px;
                    targetY = (short) py;
                    path[i][0] = 0;
                    path[i][1] = 0;
                    // `Player.autoMove` ends up true only when the next node differs from the
                    // unit's tile in both x and y while the unit faces up or down.
                    if (side == 0) {
                        Player.autoMove = false;
                        if (i + 1 < path.length &&
                                posX / Grid.TILE_SIZE != path[i + 1][0]) {
                            if (posY / Grid.TILE_SIZE != path[i + 1][1]
                                    && direction % 2 == 0) {
                                Player.autoMove = true;
                            }
                        }
                    }
                    return finished;
                }
                if (i == path.length - 1) {
                    path[i][0] = 0;
                    path[i][1] = 0;
                    return true;
                }
                path[i][0] = 0;
                path[i][1] = 0;
            }
        }
        return finished;
    }

    /**
     * Dead units skip hazards and icons.
     */
    public void tick() {
        if (isDead()) return;
        checkHazards();
        drawStatusIcon();
    }

    /** Picks the animation frame set for the given action code and applies it. */
    public void playAnimation(int code) {
        // Sides 2 and 3 pass the code through unchanged.
        if (side == 2 || side == 3) {
            Renderer.setAnimation(currentSprite(), animation, (short) code);
            return;
        }
        int index = 0;
        // For typeIds 4001–4039, codes 6 and up map to 3 and codes 3–5 map to 2. Codes 0–2 keep a
        // still-running animation 0 or 1, and otherwise pick 1 only when `Util.random(0, 4)`
        // returns 4, else 0. Negative codes pass through.
        if (typeId > 4000 && typeId < 4040) {
            if (code >= 6) {
                index = 3;
            } else if (code >= 3) {
                index = 2;
            } else if (code >= 0) {
                if ((animation[0] == 1 || animation[0] == 0)
                        && !Renderer.isAnimationDone(currentSprite(), animation)) {
                    index = animation[0];
                } else {
                    index = Util.random(0, 4) == 4 ? 1 : 0;
                }
            } else {
                index = code;
            }
            Renderer.setAnimation(currentSprite(), animation, (short) index);
            return;
        }
        // Other units add 15 to codes of 6 and up when facing up, with code 18 first raised by
        // `info[0]`. Lower codes add 1 when facing down and 2 when facing up. Code 3 facing down
        // gives 4; code 6 facing up gives 21.
        if (code >= 6) {
            if (code == 18) code += info[0];
            index = (direction == 0) ? code + 15 : code;
        } else if (direction == 2) index = code + 1;
        else if (direction == 0) index = code + 2;
        else index = code;
        Renderer.setAnimation(currentSprite(), animation, (short) index);
    }

    public int adjustForDirection(int value) {
        // This undoes the +15 that playAnimation adds for up-facing units.
        return (direction == 0) ? value - 15 : value;
    }

    /**
     * Only the first matching entry in `iconCodes` order is drawn, so with specials 1 and 2 both
     * set only the sprite for 1 appears.
     */
    public void drawStatusIcon() {
        for (int index = 0; index < iconCodes.length; index++) {
            if (!hasSpecial(iconCodes[index][0])) continue;
            Sprite sprite = World.getSprite(iconCodes[index][1]);
            int x = posX - Grid.OFFSET_X;
            int y = posY - Grid.OFFSET_Y;
            if (spellId > 0) y -= 20;
            // These two sprites sit 20 pixels higher, on top of the spell offset.
            if (iconCodes[index][1] == 8024 || iconCodes[index][1] == 8029)
                y -= 20;
            Renderer.drawSprite(sprite, x, y);
            break;
        }
    }

    /** Returns the move speed, halved by some status bits and capped. */
    public byte computeSpeed() {
        // Worked example: `moveSpeed` 5 on a scaled map gives 10 with limit 14, and slowing halves
        // it to 5.
        byte speed = moveSpeed;
        byte limit = 7;
        if (World.mapScale > Grid.TILE_SIZE) {
            speed = (byte) (2 * speed);
            limit = 14;
        }
        if (hasSpecial(2) || hasFlag(12)) {
            speed /= 2;
        }
        // Out-of-range results return the limit: `moveSpeed` 9 on a normal map gives 7, and a
        // negative speed also gives the limit.
        return (speed <= limit && speed >= 0) ? speed : limit;
    }

    /**
     * The idle frame restarts from 0 with a fresh random tick count.
     */
    public void randomizeIdle() {
        idleTicks = (byte) Util.random(1, 5);
        idleFrame = 0;
    }

    /**
     * Alternates the unit 20 pixels sideways and always moves it 20 pixels up. From (100,100) with
     * `offsetState` 0, it moves to (120,80) and the state becomes 2. `setPosition` keeps the
     * target in step so free movement does not undo the shift.
     */
    public void flip() {
        if (World.isOnLevel(posX, posY, width, height)) {
            posX -= (offsetState == 2) ? 20 : -20;
            posY -= 20;
            setPosition(posX, posY);
            offsetState = (offsetState == 2) ? (byte) 0 : (byte) 2;
        }
    }

    public boolean hasAura() {
        return hasFlag(5);
    }

    public boolean isSlowed() {
        return hasFlag(9);
    }

    /**
     * Has a side effect: flag bit 0 sets `health` to 0, which stays even if the flag is later
     * cleared.
     */
    public boolean isDead() {
        if (hasFlag(0)) health = 0;
        return health <= 0;
    }

    public boolean isFrozen() {
        return hasFlag(6);
    }

    /**
     * `direction` 0 leaves the unit facing up.
     */
    public void reset() {
        busy = false;
        path = null;
        direction = 0;
        clearQueues();
    }

    /**
     * Centring uses the trimmed length, but the full label is drawn. For "Guard" with a character
     * width of 6, the box starts 12 pixels left of the unit and is 36 pixels wide.
     */
    public void drawLabel() {
        if (isDead() || health <= 0) return;
        if (label == null || label.length() <= 0) return;
        int length = label.trim().length();
        // Integer division: a five-character label shifts left by two character widths, not two
        // and a half.
        int x = posX - Grid.OFFSET_X - (length / 2) * World.CHAR_WIDTH;
        int y = posY - Grid.OFFSET_Y - World.CHAR_WIDTH * 3 - height;
        world.screen.fillRect(x, y, (length + 1) * World.CHAR_WIDTH, World.LABEL_COLOR);
        world.screen.drawText(label, x + World.CHAR_WIDTH / 2, y, 20, 0);
    }

    /**
     * The movement and path flags are cleared even for dead units, which then return before their
     * state changes.
     */
    public void resetAction() {
        moving = false;
        pendingHold = false;
        cached = false;
        if (isDead()) return;
        setState(0);
        // Side-0 units stay busy here and do not start the next command on their own.
        if (side != 0) {
            busy = false;
            startNextCommand();
        }
    }

    /**
     * Sides 2 and 3 and typeIds 4001–4039 use their type's sprite; other units use the body sprite
     * at `info[1]`.
     */
    public Sprite currentSprite() {
        if (side == 2 || side == 3 || (typeId > 4000 && typeId < 4040))
            return World.getSprite(typeId);
        return Renderer.bodySprites[info[1]];
    }
}
