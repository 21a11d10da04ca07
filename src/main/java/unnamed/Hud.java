package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The screen: an image drawn with java.awt. Colours are indices into COLORS, and an anchor of
 * 20 (top and left) puts the given point at the top-left corner, the one the callers use.
 */
public class Hud {
    public static final int ICON_SIZE = 16;
    static final Color[] COLORS = {Color.BLACK, Color.WHITE};
    /** A monospaced font whose characters are World.CHAR_WIDTH wide. */
    private static final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);

    public final BufferedImage image;
    final Graphics2D graphics;

    public Hud(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        graphics.setFont(font);
    }

    /** Draws an icon of a set (5: the status icons) as a blank placeholder square with its code. */
    public void drawIcon(int x, int y, int set, int code, int anchor) {
        graphics.setColor(Renderer.colorOf(code));
        graphics.drawRect(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
        graphics.drawString("" + code, x + 2, y + ICON_SIZE - 4);
    }

    /** Fills a box one text line high. */
    public void fillRect(int x, int y, int width, int color) {
        graphics.setColor(COLORS[color]);
        graphics.fillRect(x, y, width, graphics.getFontMetrics().getHeight());
    }

    public void drawText(String text, int x, int y, int anchor, int color) {
        graphics.setColor(COLORS[color]);
        graphics.drawString(text, x, y + graphics.getFontMetrics().getAscent());
    }
}
