package unnamed;

import java.awt.Color;

/**
 * A hazard on a unit: the sprite of its damage code, ringed by its radius, shown on the unit for
 * ttl more frames before it hits.
 */
public class Hazard {
    public int damage;
    public byte radius, ttl;

    public Hazard(int damage, byte radius, byte ttl) {
        this.damage = damage;
        this.radius = radius;
        this.ttl = ttl;
    }

    /** Shows the hazard at the unit's screen position; true once it hits. */
    public boolean hits(int x, int y, int spellId) {
        // A unit's spell sprite stands where the hazard would, so the hazard goes above it.
        if (spellId > 0) y -= 20;
        Renderer.drawSprite(World.getSprite(damage), x, y);
        if (radius > 0) {
            Renderer.graphics.setColor(Color.RED);
            Renderer.graphics.drawOval(x - radius, y - Sprite.HEIGHT / 2 - radius, 2 * radius, 2 * radius);
        }
        return ttl-- <= 0;
    }
}
