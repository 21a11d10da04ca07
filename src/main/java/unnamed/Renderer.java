package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Draws sprites on the screen. A sprite stands with its bottom centre on the given point; a
 * placeholder is drawn as a box in a colour of its id, with the id written in it.
 * A unit's animation is held as {code, frame, tick}.
 */
public class Renderer {
    /** Body sprites of the units that have no sprite of their own, by info[1]. */
    public static Sprite[] bodySprites = {new Sprite(0)};
    static Graphics2D graphics;
    private static final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 8);

    /** True once the animation has played out. */
    public static boolean isAnimationDone(Sprite sprite, short[] animation) {
        return animation[1] >= Sprite.FRAMES;
    }

    /** Starts the animation code, unless it is the one still playing. */
    public static void setAnimation(Sprite sprite, short[] animation, short code) {
        if (animation[0] == code && !isAnimationDone(sprite, animation)) return;
        animation[0] = code;
        animation[1] = 0;
        animation[2] = 0;
    }

    /** Draws the current frame of the animation, then advances it by one tick. */
    public static void drawAnimation(Sprite sprite, int x, int y, short[] animation) {
        drawSprite(sprite, x, y, Math.min(animation[1], Sprite.FRAMES - 1), 0);
        if (isAnimationDone(sprite, animation)) return;
        if (++animation[2] >= Sprite.TICKS) {
            animation[2] = 0;
            animation[1]++;
        }
    }

    /** attr 2 mirrors the sprite, which leaves a blank placeholder as it is. */
    public static void drawSprite(Sprite sprite, int x, int y, int frame, int attr) {
        int left = x - Sprite.WIDTH / 2, top = y - Sprite.HEIGHT;
        graphics.setColor(colorOf(sprite.id));
        graphics.drawRect(left, top, Sprite.WIDTH - 1, Sprite.HEIGHT - 1);
        graphics.setFont(font);
        graphics.drawString(sprite.id + (frame > 0 ? "." + frame : ""), left + 1, top + 9);
    }

    /** The colour a placeholder of that id is drawn in. */
    static Color colorOf(int id) {
        return Color.getHSBColor(id * 0.618f % 1, 0.9f, 0.7f);
    }

    public static void drawSprite(Sprite sprite, int x, int y) {
        drawSprite(sprite, x, y, 0, 0);
    }
}
