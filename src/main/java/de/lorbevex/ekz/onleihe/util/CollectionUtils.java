/*
 * Static helpers that search, filter and map collections through the Mapper, IndexedMapper and
 * Predicate interfaces declared at the end. Each helper returns null, not an empty result, when
 * its source is null. Apart from removeFirstMatch, which deletes through the iterator, the helpers
 * collect results into a new ArrayList and do not modify the source.
 */
package de.lorbevex.ekz.onleihe.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    /**
     * Returns the first accepted element in iteration order, or null when nothing matches; a null
     * result cannot tell a missing match apart from an accepted null element.
     */
    public static <T> T findFirst(Iterable<T> list, Predicate<T> predicate) {
        if (list == null) {
            return null;
        }
        for (T item : list) {
            if (predicate.accepts(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The iterator must support remove, so an unmodifiable source throws
     * UnsupportedOperationException; only the first match is removed.
     */
    public static <T> T removeFirstMatch(Iterable<T> list, Predicate<T> predicate) {
        if (list == null) {
            return null;
        }
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            if (predicate.accepts(item)) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    public static <T> List<T> filter(Collection<T> source, Predicate<T> filter) {
        if (source == null) {
            return null;
        }
        // The capacity is preset to the source size, the most the result can hold.
        final int size = source.size();
        List<T> result = new ArrayList<>(size);
        for (final T in : source) {
            if (filter.accepts(in)) {
                result.add(in);
            }
        }
        return result;
    }

    /**
     * The predicate tests inputs before mapping, so the mapper runs only on accepted elements;
     * mapFilter works the other way round.
     */
    public static <In, Out> List<Out> filterMap(Collection<In> source, Predicate<In> predicate, Mapper<In, Out> mapper) {
        if (source == null) {
            return null;
        }
        final int size = source.size();
        List<Out> result = new ArrayList<>(size);
        for (final In in : source) {
            if (predicate.accepts(in)) {
                result.add(mapper.map(in));
            }
        }
        return result;
    }

    /**
     * Every element is mapped, and the predicate then judges the mapped value. For example,
     * mapping strings to their lengths with a predicate of length above 3 keeps only the lengths
     * of longer strings.
     */
    public static <In, Out> List<Out> mapFilter(Collection<In> source, Mapper<In, Out> mapper, Predicate<Out> filter) {
        if (source == null) {
            return null;
        }
        final int size = source.size();
        List<Out> result = new ArrayList<>(size);
        for (final In in : source) {
            Out out = mapper.map(in);
            if (filter.accepts(out)) {
                result.add(out);
            }
        }
        return result;
    }

    /**
     * All items of each accepted element's mapped collection are appended in order; if the mapper
     * returns null, addAll throws a NullPointerException.
     */
    public static <In, Out> List<Out> flatMapFilter(Collection<In> source, Predicate<In> filter, Mapper<In, ? extends Collection<Out>> mapper) {
        if (source == null) {
            return null;
        }
        List<Out> result = new ArrayList<>();
        for (final In in : source) {
            if (filter.accepts(in)) {
                result.addAll(mapper.map(in));
            }
        }
        return result;
    }

    public static <In, Out> List<Out> mapList(List<In> source, Mapper<In, Out> mapper) {
        if (source == null) {
            return null;
        }
        final int size = source.size();
        List<Out> result = new ArrayList<>(size);
        // Reads by index with get, which suits random-access lists.
        for (int idx = 0; idx < size; ++idx) {
            final In in = source.get(idx);
            result.add(mapper.map(in));
        }
        return result;
    }

    /**
     * For an Iterable of unknown size, so the result list grows as needed.
     */
    public static <In, Out> List<Out> mapIterable(Iterable<In> source, Mapper<In, Out> mapper) {
        if (source == null) {
            return null;
        }
        List<Out> result = new ArrayList<>();
        for (final In in : source) {
            result.add(mapper.map(in));
        }
        return result;
    }

    /**
     * Indices count from 0 in the source's iteration order: a source of [a, b] calls map(0, a) and
     * then map(1, b).
     */
    public static <In, Out> List<Out> mapIndexed(Collection<In> source, IndexedMapper<In, Out> mapper) {
        if (source == null) {
            return null;
        }
        final int size = source.size();
        List<Out> result = new ArrayList<>(size);
        int idx = 0;
        for (final In in : source) {
            result.add(mapper.map(idx++, in));
        }
        return result;

    }

    /**
     * Has the same shape as Predicate, so CollectionUtils::nonNull can be passed to filter or
     * mapFilter.
     */
    public static <T> boolean nonNull(T t) {
        return t != null;
    }

    public interface Mapper<In, Out> {
        Out map(In input);
    }

    public interface IndexedMapper<In, Out> {
        Out map(int index, In input);
    }

    public interface Predicate<T> {
        boolean accepts(T input);
    }
}
