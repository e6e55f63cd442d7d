/*
 * Maps values to ids produced by a pluggable generator and stores them either strongly or through
 * weak references. put creates the id and stores the value, and get looks it up again. In weak
 * mode, dead references are pruned on every put and lazily when get finds one.
 */
package de.lorbevex.ekz.onleihe.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches values by generated ids, optionally holding them only weakly.
 *
 * @param <IdType>
 * @param <ValueType>
 */
public final class ObjectCache<IdType, ValueType> {

    /**
     * Shared across all caches and stored through the raw interface type. getDefaultIdGenerator
     * casts it to any value type, which works because it accepts any Object.
     */
    private static IdGenerator defaultIdGenerator = new IdentityIdGenerator();

    /**
     * Uses the identity hash code of a value as its id.
     */
    private static class IdentityIdGenerator implements IdGenerator {

        @Override
        public Object generateId(Object value) {
            // Boxes System.identityHashCode, so the id depends on object identity rather than
            // equals; two distinct values can still receive the same id.
            return this.identityHash(value);

        }

        public Integer identityHash(Object value) {
            return System.identityHashCode(value);
        }
    }

    public static <ValueType> IdGenerator<Integer, ValueType> getDefaultIdGenerator() {
        return defaultIdGenerator;
    }

    public interface IdGenerator<IdType, ValueType> {

        IdType generateId(ValueType value);
    }

    private final IdGenerator<IdType, ValueType> idGenerator;
    /**
     * Holds WeakReference wrappers when weakReferences is true and the values themselves
     * otherwise; get and cleanup cast according to that flag.
     */
    private final Map<IdType, Object> entries = new HashMap<>();
    private final boolean weakReferences;

    public ObjectCache(IdGenerator<IdType, ValueType> idGenerator,
                       boolean weakReferences) {
        this.idGenerator = idGenerator;
        this.weakReferences = weakReferences;
    }

    /**
     * Only needed in weak mode, since strong entries never become empty; removes every entry whose
     * referent has been collected.
     */
    public void cleanup() {
        if (!weakReferences) {
            return;
        }
        Iterator<Object> entryIterator = entries.values().iterator();
        while (entryIterator.hasNext()) {
            WeakReference reference = (WeakReference) entryIterator.next();
            if (reference.get() == null) {
                entryIterator.remove();
            }
        }
    }

    /**
     * A second value with the same id replaces the first, and the same id is returned for both.
     */
    public IdType put(ValueType value) {
        IdType id = idGenerator.generateId(value);
        if (weakReferences) {
            this.cleanup();
        }
        entries.put(id, wrap(value));
        return id;
    }

    private Object wrap(ValueType value) {
        if (weakReferences) {
            return new WeakReference(value);
        } else {
            return value;
        }
    }

    /**
     * Returns null both for an unknown id and for a collected value. In the latter case the stale
     * entry is dropped on the way.
     */
    public ValueType get(IdType id) {
        if (weakReferences) {
            WeakReference<ValueType> wr = (WeakReference<ValueType>) entries.get(id);
            if (wr == null) {
                return null;
            } else {
                ValueType value = wr.get();
                if (value == null) {
                    entries.remove(id);
                }
                return value;
            }
        } else {
            return (ValueType) entries.get(id);
        }
    }
}
