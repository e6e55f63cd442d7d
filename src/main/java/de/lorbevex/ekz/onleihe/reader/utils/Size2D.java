/*
 * Plain mutable holder of a width and a height as doubles.
 */
package de.lorbevex.ekz.onleihe.reader.utils;

/**
 * Represents a 2D size
 */
public class Size2D {
    public double width = 0.0;
    public double height = 0.0;

    public Size2D(double w, double h) {
        width = w;
        height = h;
    }
}
