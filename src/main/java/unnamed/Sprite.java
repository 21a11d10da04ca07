package unnamed;

/**
 * The sprite of an id. There is no art: each one is a blank placeholder box of one size whose
 * every animation has FRAMES frames, each shown for TICKS game frames.
 */
public class Sprite {
    public static final int WIDTH = 16, HEIGHT = 16, FRAMES = 4, TICKS = 2;

    public final int id;

    public Sprite(int id) {
        this.id = id;
    }
}
