package unnamed;

/** Something the game loop calls once a frame. */
public interface Updatable {
    void update();
}
