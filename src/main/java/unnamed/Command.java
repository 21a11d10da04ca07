package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A command from the server: act on a target (kind 0 the player, 1 an enemy, 2 a hero) once it
 * is within range, playing the comma-separated steps. selfDamage/selfRadius and
 * otherDamage/otherRadius are the hazards put on the unit and its target; faceX/faceY is the
 * point the target turns to at the end.
 */
public class Command {
    public byte mode, kind, targetId;
    public int range, selfDamage, selfRadius, otherDamage, otherRadius, faceX, faceY;
    public String steps;

    /** Reads the command's body for the unit of the given side, id and info[0]. */
    public Command(DataInputStream stream, byte side, byte id, byte info0) throws IOException {
        mode = stream.readByte();
        kind = stream.readByte();
        targetId = stream.readByte();
        range = stream.readShort();
        selfDamage = stream.readShort();
        selfRadius = stream.readShort();
        otherDamage = stream.readShort();
        otherRadius = stream.readShort();
        faceX = stream.readShort();
        faceY = stream.readShort();
        steps = stream.readUTF();
    }
}
