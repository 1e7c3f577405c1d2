package com.gitlab.mivirel.core.utilities;

import com.gitlab.mivirel.architecture.base.Toggleable;

import java.util.Map;
import java.util.function.Function;

/**
 * An interface for an immutable databased map.
 * @param <Key> table key type
 * @param <Value> table value type
 */
public interface Mutated<Key, Value> extends Iterable<Map.Entry<Key, Value>> {

    /**
     * 监听器,使用Consumer获取键值的变化
     *
     * @param listener listener
     * @return toggleable listener
     */
    Toggleable onChanged(TriConsumer<Key, Value, Value> listener);

    /**
     * Get a value on a key or null.
     * @param key key
     * @return value or null
     */
    Value get(Key key);

    /**
     * Returns the table size.
     * @return size
     */
    int size();

    /**
     * Map values.
     * @param mapper mapper
     * @param <To> to type
     * @return immutable table
     */
    default <To> Mutated<Key, To> mapValues(Function<Value, To> mapper) {
        // This is a read-only live view. Every call reaches the source table, and the mapper runs
        // on each read.
        return new Mutated<>() {

            @Override
            public java.util.Iterator<Map.Entry<Key, To>> iterator() {
                return new java.util.Iterator<>() {

                    // Each iterator() call starts a fresh pass over the source.
                    final java.util.Iterator<Map.Entry<Key, Value>> iterator = Mutated.this.iterator();

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<Key, To> next() {
                        var entry = iterator.next();
                        // The entries are detached copies, so setValue on them does not change the
                        // source.
                        return Mutable.of(entry.getKey(), mapper.apply(entry.getValue()));
                    }
                };
            }

            @Override
            public Toggleable onChanged(TriConsumer<Key, To, To> listener) {
                return Mutated.this.onChanged((key, oldValue, newValue) -> {
                    // A null value means absent. It stays null and is never passed to the mapper.
                    To oldMapped = oldValue == null ? null : mapper.apply(oldValue);
                    To newMapped = newValue == null ? null : mapper.apply(newValue);
                    listener.accept(key, oldMapped, newMapped);
                });
            }

            @Override
            public To get(Key key) {
                var value = Mutated.this.get(key);

                return value == null ? null : mapper.apply(value);
            }

            @Override
            public int size() {
                return Mutated.this.size();
            }
        };
    }

    /**
     * Map keys.
     * @param toMapper key to
     * @param fromMapper key from
     * @param <To> to
     * @return immutable table
     */
    default <To> Mutated<To, Value> mapKeys(
        Function<Key, To> toMapper,
        Function<To, Key> fromMapper
    ) {
        // fromMapper is used only by get. Iteration and events use toMapper. size is the source's,
        // so a toMapper that sends two keys to one value yields duplicate keys while size still
        // counts source entries.
        return new Mutated<>() {

            @Override
            public java.util.Iterator<Map.Entry<To, Value>> iterator() {
                return new java.util.Iterator<>() {

                    final java.util.Iterator<Map.Entry<Key, Value>> iterator = Mutated.this.iterator();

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
                // The listener lives on the source table, and the toggle controls it there.
                return Mutated.this.onChanged((key, oldValue, newValue) ->
                    listener.accept(toMapper.apply(key), oldValue, newValue));
            }

            @Override
            public Value get(To key) {
                return Mutated.this.get(fromMapper.apply(key));
            }

            @Override
            public int size() {
                return Mutated.this.size();
            }
        };
    }

}
