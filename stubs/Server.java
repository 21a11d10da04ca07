/*
 * A stand-in for the game's server, which is not part of this program. It reads a plain text
 * script, one message a line, and writes the messages to standard output in the stream's binary
 * form: frames to run first (short), message type, side and id (bytes), then the body.
 *
 *   FRAMES appear SIDE ID TYPE COL ROW WIDTH HEIGHT HEALTH FLAGS LABEL SPELL SHIELD RANK HALFLIFE
 *   FRAMES command SIDE ID MODE KIND TARGET RANGE SELFDAMAGE SELFRADIUS
 *       OTHERDAMAGE OTHERRADIUS FACEX FACEY STEPS
 *   FRAMES move SIDE ID COL ROW
 *   FRAMES effect SIDE ID KIND SPRITE
 *   FRAMES hazard SIDE ID DAMAGE RADIUS TTL
 *   FRAMES flags SIDE ID FLAGS
 *   FRAMES hero SIDE ID KIND STANCE
 *
 * FLAGS is a comma-separated list of the bits that are set, or - for none. Blank lines and lines
 * starting with # are skipped. Usage: java stubs/Server.java SCRIPT
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Server {
    /* Each message's type and the form of its body: byte, short, int, flags (long), UTF text. */
    static final List<String> MESSAGES = List.of("appear", "command", "move", "effect", "hazard", "flags", "hero");
    static final List<String> BODIES = List.of("sssssifubbbb", "bbbsssssssu", "ss", "bs", "iii", "f", "bb");

    public static void main(String[] args) throws IOException {
        DataOutputStream out = new DataOutputStream(System.out);
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] words = line.trim().split("\\s+");
            int type = MESSAGES.indexOf(words[1]);
            String body = BODIES.get(type);
            if (words.length != 4 + body.length()) throw new IOException("wrong length: " + line);
            out.writeShort(Integer.parseInt(words[0]));
            out.writeByte(type + 1);
            out.writeByte(Integer.parseInt(words[2]));
            out.writeByte(Integer.parseInt(words[3]));
            for (int i = 0; i < body.length(); i++) {
                String word = words[4 + i];
                switch (body.charAt(i)) {
                    case 'b' -> out.writeByte(Integer.parseInt(word));
                    case 's' -> out.writeShort(Integer.parseInt(word));
                    case 'i' -> out.writeInt(Integer.parseInt(word));
                    case 'u' -> out.writeUTF(word);
                    default -> {
                        long flags = 0;
                        if (!word.equals("-")) {
                            for (String bit : word.split(",")) flags |= 1L << Integer.parseInt(bit);
                        }
                        out.writeLong(flags);
                    }
                }
            }
        }
        out.flush();
    }
}
