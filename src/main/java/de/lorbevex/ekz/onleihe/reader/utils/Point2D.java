/*
 * Mutable point with double coordinates, offering Euclidean distance and a row-major ordering
 * test.
 */
package de.lorbevex.ekz.onleihe.reader.utils;

public class Point2D {

    /**
     *
     * x value coordinate
     */
    public double x = 0.0;
    /**
     *
     * y value coordinate
     */
    public double y = 0.0;

    public Point2D(double ax, double ay) {
        x = ax;
        y = ay;
    }

    /**
     *
     * @param p point
     */
    public void set(Point2D p) {
        set(p.x, p.y);
    }

    public void set(double ax, double ay) {
        x = ax;
        y = ay;
    }

    public double distanceTo(Point2D p) {
        return Math.sqrt(Math.pow(x - p.x, 2) + Math.pow(y - p.y, 2));
    }

    /**
     * Orders points by y first, then by x: (5,2) is after (9,1) because 2 > 1, and (3,2) is after
     * (1,2) because y ties and 3 > 1.
     */
    public boolean isAfter(double ax, double ay) {
        return y > ay || (y == ay && x > ax);
    }

    @Override
    public String toString() {
        return "["+x+","+y+"]";
    }
}
