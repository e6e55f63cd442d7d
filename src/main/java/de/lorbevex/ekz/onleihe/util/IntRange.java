/*
 * A half-open integer range of count values starting at start, iterated in ascending order; with
 * start 3 and count 2 it yields 3 and 4, and contains accepts only those two.
 */
package de.lorbevex.ekz.onleihe.util;

import java.util.Iterator;

public final class IntRange implements Iterable<Integer> {

    public final int start;
    public final int count;

    public IntRange(int start, int count) {
        this.start = start;
        this.count = count;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new RangeIterator(this);
    }

    public final boolean contains(int value) {
        return start <= value && value < start + count;
    }

    private class RangeIterator implements Iterator<Integer> {

        private final IntRange range;

        private int position;

        RangeIterator(IntRange range) {
            this.range = range;
            // Starts one below start because next pre-increments, so the first call to next
            // returns start; a count of 0 or less gives no elements.
            position = this.range.start - 1;
        }

        @Override
        public boolean hasNext() {
            return position + 1 < range.start + range.count;
        }

        @Override
        public Integer next() {
            return ++position;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
