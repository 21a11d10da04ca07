package unnamed;

/** An effect on a unit: its sprite id and kind, shown after delay frames, frame by frame. */
public class Effect {
    public short id;
    public byte kind, delay, frame;

    public Effect(short id, byte kind, byte delay) {
        this.id = id;
        this.kind = kind;
        this.delay = delay;
    }
}
