package de.lorbevex.ekz.onleihe.reader.utils;

public class Matrix {

    /**
     * 2x3 matrix for affine transformation like javascript canvas
     * index: data
     *      0: a   1  0
     *      1: b   0  1
     *      2: c   2  3
     *      3: d   4  5
     *      4: e
     *      5: f
     */
    public double[] mData;

    public Matrix() {
        // Identity: a=1, b=0, c=0, d=1, e=0, f=0 leaves every point unchanged.
        mData = new double[] {1, 0, 0, 1, 0, 0};
    }
}
