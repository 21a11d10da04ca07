package unnamed;

/** A unit of another side than the player's and the heroes', held in World.units. */
public class Enemy extends Unit {
    public Enemy(byte side) {
        super(side);
    }
}
