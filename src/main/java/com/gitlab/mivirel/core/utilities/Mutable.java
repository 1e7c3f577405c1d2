/*
 * Adds writes to the Mutated table: set stores a value and returns the one it replaced. mapValues
 * and mapKeys build views that hold no data; every iteration, read, write, size query and listener
 * registration passes through to the source table, converting values or keys each way. of builds
 * the standalone entries the view iterators return.
 */
package com.gitlab.mivirel.core.utilities;

import com.gitlab.mivirel.architecture.base.Toggleable;

import java.util.Map;
import java.util.function.Function;

/**
 * map的扩展,mutable还支持更改listen
 * An interface for a databased map.
 * @param <Key> 键
 * @param <Value> 值
 */
public interface Mutable<Key, Value> extends Mutated<Key, Value> {

    /**
     * 为该key赋值
     *
     * @param key   key
     * @param value 值
     * @return previous value
     */
    Value set(Key key, Value value);

    /**
     * Creates an entry.
     * @param key key
     * @param value value
     * @param <Key> key
     * @param <Value> value
     * @return entry
     */
    static <Key, Value> Map.Entry<Key, Value> of(Key key, Value value) {
        return new Map.Entry<>() {
            // Each entry keeps its own value reference; setValue updates only this entry and never
            // writes to any table.
            Value it = value;

            @Override
            public Key getKey() {
                return key;
            }

            @Override
            public Value getValue() {
                return it;
            }

            @Override
            public Value setValue(Value value) {
                Value old = it;
                it = value;
                return old;
            }
        };
    }

    /**
     * Map values.
     * @param toMapper value to
     * @param fromMapper value from
     * @param <To> to type
     * @return mapped mutable
     */
    default <To> Mutable<Key, To> mapValues(
        Function<Value, To> toMapper,
        Function<To, Value> fromMapper
    ) {
        // This overload needs fromMapper too, because set must turn view values back into source
        // values before storing them.
        return new Mutable<>() {
            @Override
            public java.util.Iterator<Map.Entry<Key, To>> iterator() {
                return new java.util.Iterator<>() {

                    final java.util.Iterator<Map.Entry<Key, Value>> iterator = Mutable.this.iterator();

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<Key, To> next() {
                        var entry = iterator.next();
                        // A new entry is built on each step, so setValue on it leaves the source
                        // untouched.
                        return Mutable.of(entry.getKey(), toMapper.apply(entry.getValue()));
                    }
                };
            }

            @Override
            public Toggleable onChanged(TriConsumer<Key, To, To> listener) {
                return Mutable.this.onChanged((key, oldValue, newValue) -> {
                    // Null old or new values, as for a key that had none, pass through as null
                    // without reaching toMapper.
                    To oldMapped = oldValue == null ? null : toMapper.apply(oldValue);
                    To newMapped = newValue == null ? null : toMapper.apply(newValue);
                    listener.accept(key, oldMapped, newMapped);
                });
            }

            @Override
            public To get(Key key) {
                var value = Mutable.this.get(key);
                // A missing key gives null rather than applying toMapper to null.
                return value == null ? null : toMapper.apply(value);
            }

            @Override
            public To set(Key key, To value) {
                var mapped = value == null ? null : fromMapper.apply(value);
                // For example, in an intValues view, set(k, 7) stores the four big-endian bytes of
                // 7 and returns the replaced bytes read back as an Integer, or null if there were
                // none; null is written upstream as null.
                var old = Mutable.this.set(key, mapped);
                return old == null ? null : toMapper.apply(old);
            }

            @Override
            public int size() {
                return Mutable.this.size();
            }
        };
    }

    /**
     * Overrides the Mutated version with a Mutable result, so a key-mapped view still accepts set.
     */
    @Override
    default <To> Mutable<To, Value> mapKeys(
        Function<Key, To> toMapper,
        Function<To, Key> fromMapper
    ) {
        // Lookups and writes turn view keys back with fromMapper, while iteration and listeners
        // turn source keys forward with toMapper, so get finds a key reported by iteration only
        // when fromMapper inverts toMapper.
        return new Mutable<>() {

            @Override
            public java.util.Iterator<Map.Entry<To, Value>> iterator() {
                return new java.util.Iterator<>() {

                    final java.util.Iterator<Map.Entry<Key, Value>> iterator = Mutable.this.iterator();

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<To, Value> next() {
                        var entry = iterator.next();
                        return Mutable.of(toMapper.apply(entry.getKey()), entry.getValue());
                    }
                };
            }

            @Override
            public Toggleable onChanged(TriConsumer<To, Value, Value> listener) {
                return Mutable.this.onChanged((key, oldValue, newValue) ->
                    listener.accept(toMapper.apply(key), oldValue, newValue));
            }

            @Override
            public Value get(To key) {
                return Mutable.this.get(fromMapper.apply(key));
            }

            @Override
            public Value set(To key, Value value) {
                return Mutable.this.set(fromMapper.apply(key), value);
            }

            @Override
            public int size() {
                return Mutable.this.size();
            }
        };
    }
}
