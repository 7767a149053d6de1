/*
 * Mutable 2-D point whose default state is the NOWHERE sentinel, which marks an unplaced position.
 */
package com.cyvalio.oveja;

public class Coord {
    public float x;
    public float y;

    public Coord() {
        // Every constructor calls Set, so a subclass override runs before the subclass's own
        // constructor body.
        Set(NOWHERE, NOWHERE);
    }

    public Coord(float ax, float ay) {
        Set(ax, ay);
    }

    public Coord(Coord pt) {
        Set(pt.x, pt.y);
    }

    public void Set(float ax, float ay) {
        x = ax;
        y = ay;
    }

    public boolean Equals(Coord pt) {
        return pt.x == x && pt.y == y;
    }

    public static final float NOWHERE = -10000.0f;

    public float getX() { return x; }
    public float getY() { return y; }
}
