package unnamed;

/** The user's own unit, on side 0. */
public class Player extends Unit {
    /** The unit whose status the HUD shows. */
    public static byte currentSide, selectedId;
    public static boolean autoMove;

    public boolean moved;

    public Player() {
        super((byte) 0);
    }

    /**
     * Every unit reports its position here. Only a move of the player itself is taken; its own
     * report of where it stands would only cancel its walk.
     */
    @Override
    public void snapTo(byte sideCode, byte unitIndex, short x, short y) {
        if (sideCode == side && unitIndex == id && (x != posX || y != posY)) {
            super.snapTo(sideCode, unitIndex, x, y);
        }
    }
}
