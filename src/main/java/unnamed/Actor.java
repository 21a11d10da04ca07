package unnamed;

/** What stands on the map: a position in pixels, an id from the server and a type. */
public class Actor {
    /** Position of the feet, in map pixels. */
    public short posX, posY;
    public byte id;
    /** The type number, which is also the id of the unit's own sprite. */
    public int typeId;
    public World world;
}
