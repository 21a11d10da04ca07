package unnamed;

/** A unit of side 2, held in heroes by its id. A hero whose stance is 1 stands still. */
public class Hero extends Unit {
    public static Hero[] heroes;

    public byte stance, kind;
    public boolean moved;

    public Hero() {
        super((byte) 2);
    }
}
