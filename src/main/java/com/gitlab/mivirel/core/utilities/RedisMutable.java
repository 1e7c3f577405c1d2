package com.gitlab.mivirel.core.utilities;

import com.gitlab.mivirel.architecture.base.Toggleable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Transaction;

/**
 * Represents a mutable redis hashmap.
 */
public interface RedisMutable extends Toggleable, Mutable<byte[], byte[]> {

    /**
     * Creates a RedisMutable based on a name, which indicates
     * which hashmap and channels are used, and a {@link Supplier} of
     * connections to a redis.
     *
     * @param redis redis connector
     * @param name hash name, and the start of
     *             channel name indicating {@link Mutable#onChanged}.
     * @return RedisMutable
     */
    static RedisMutable from(Supplier<BinaryJedis> redis, String name) {
        // Listens to hashmap changes using Redis pub/sub.
        abstract class Implementation extends BinaryJedisPubSub implements RedisMutable {}

        // The hash name and channel are both UTF-8. For example, "scores" uses hash "scores" and
        // channel "scores:onChanged". Every instance with the same name shares that channel.
        byte[] map = name.getBytes(StandardCharsets.UTF_8);
        byte[] channel = (name + ":onChanged").getBytes(StandardCharsets.UTF_8);

        // The object is its own pub/sub subscriber, so it can pass itself to subscribe.
        return new Implementation() {

            @Override
            public java.util.Iterator<Map.Entry<byte[], byte[]>> iterator() {
                return new java.util.Iterator<>() {

                    // HSCAN starts at cursor "0". A returned cursor equal to the start means the
                    // scan is complete, and null marks that here. HSCAN may return an entry more
                    // than once.
                    byte[] cursor = ScanParams.SCAN_POINTER_START_BINARY;
                    // The first batch is fetched when the iterator is created. Each batch borrows
                    // and closes its own connection.
                    java.util.Iterator<Map.Entry<byte[], byte[]>> iterator = getNext();

                    private java.util.Iterator<Map.Entry<byte[], byte[]>> getNext() {
                        try(var jedis = redis.get()) {
                            ScanResult<Map.Entry<byte[], byte[]>> result = jedis.hscan(map, cursor);
                            byte[] bytes = result.getCursorAsBytes();

                            cursor = Arrays.equals(bytes, ScanParams.SCAN_POINTER_START_BINARY) ? null : bytes;
                            return result.getResult().iterator();
                        }
                    }

                    @Override
                    public boolean hasNext() {
                        if(iterator.hasNext()) {
                            return true;
                        }

                        if(cursor == null) {
                            return false;
                        }

                        // A batch can be empty while the cursor is not yet finished, so the next
                        // batch is fetched instead of stopping.
                        iterator = getNext();
                        return hasNext();
                    }

                    @Override
                    public Map.Entry<byte[], byte[]> next() {
                        return !hasNext() ? null : iterator.next();
                    }
                };
            }

            // The key is the registration index, so the sorted map calls listeners in registration
            // order. Handles change it from any thread, also while the pool thread calls listeners.
            final Map<Integer, TriConsumer<byte[], byte[], byte[]>> listeners = new ConcurrentSkipListMap<>();
            final AtomicInteger index = new AtomicInteger();

            @Override
            public byte[] get(byte[] key) {
                try(var jedis = redis.get()) {
                    return jedis.hget(map, key);
                }
            }

            @Override
            public byte[] set(byte[] key, byte[] value) {
                try(var jedis = redis.get()) {
                    // HGET and HSET are queued in one MULTI and run together, so the value read is
                    // exactly the one replaced.
                    Transaction transaction = jedis.multi();
                    transaction.hget(map, key);
                    // A null value is stored as an empty array. Reading it back yields an empty
                    // array, not null.
                    byte[] to = value == null ? new byte[0] : value;
                    transaction.hset(map, key, to);

                    // exec replies follow queue order, so index 0 is the HGET result.
                    byte[] old = (byte[]) transaction.exec().get(0);
                    // A key that was absent before is sent as an empty array, which onMessage hands
                    // to listeners as null.
                    byte[] from = old == null ? new byte[0] : old;
                    // Compose message.
                    int length = Integer.BYTES * 2 + key.length + to.length + from.length;
                    // For example, a 16-byte key with a 4-byte old value and a 4-byte new value
                    // needs 8 + 16 + 4 + 4 = 32 bytes.
                    ByteBuffer buffer = ByteBuffer.allocate(length);
                    // onMessage reads in this exact order. The new value's length is not written
                    // because the reader takes the remaining bytes.
                    buffer.putInt(key.length).putInt(from.length);
                    buffer.put(key).put(from).put(to);

                    // The change is published only after it is stored. It is published even when
                    // the value is unchanged, and receivers drop those messages.
                    jedis.publish(channel, buffer.array());
                    return old;
                }
            }

            @Override
            public int size() {
                try(var jedis = redis.get()) {
                    // Throws ArithmeticException if the hash holds more than Integer.MAX_VALUE
                    // fields.
                    return Math.toIntExact(jedis.hlen(map));
                }
            }

            @Override
            public Toggleable onChanged(TriConsumer<byte[], byte[], byte[]> listener) {
                // Each call gets its own index, so registering one listener twice gives two
                // independent handles. The handle starts disabled, and the listener is called only
                // after enable().
                int current = index.getAndIncrement();

                return new Toggleable() {
                    @Override
                    public Toggleable enable() {
                        listeners.put(current, listener);
                        return this;
                    }

                    @Override
                    public Toggleable disable() {
                        listeners.remove(current);
                        return this;
                    }

                    @Override
                    public boolean isEnabled() {
                        return listeners.containsKey(current);
                    }
                };
            }

            @Override
            public void onMessage(byte[] channel, byte[] message) {
                // Modified:
                // [Key Length: int]
                // [Old Length: int]
                // [Key: Key Length bytes]
                // [Old: Old Length bytes]
                // [New: remaining]
                ByteBuffer buffer = ByteBuffer.wrap(message);
                // The read order must match the write order in set.
                byte[] key = new byte[buffer.getInt()];
                byte[] from = new byte[buffer.getInt()];

                buffer.get(key);
                buffer.get(from);
                byte[] to = new byte[buffer.remaining()];
                buffer.get(to);

                // If both are equivalent, ignore.
                if(Arrays.equals(from, to)) {
                    return;
                }

                // Listeners run on the subscribing pool thread. They also hear this instance's own
                // writes, because set publishes to the channel it subscribes to. An empty value
                // stands for an absent one, and the views expect null for that.
                listeners.values().forEach(it -> it.accept(key, from.length == 0 ? null : from,
                    to.length == 0 ? null : to));
            }

            @Override
            public RedisMutable enable() {
                if(!isEnabled()) {
                    // subscribe blocks its pool thread until unsubscribe. isEnabled becomes true
                    // only after Redis confirms the subscription. execute, not submit, so that a
                    // failed subscription reaches the thread's uncaught exception handler.
                    ForkJoinPool.commonPool().execute(() -> {
                        try(var jedis = redis.get()) {
                            jedis.subscribe(this, channel);
                            // disable() may still be flushing UNSUBSCRIBE on this connection from
                            // its own thread, so nothing more is written to it: it is only closed.
                            jedis.disconnect();
                        }
                    });
                }

                return this;
            }

            @Override
            public RedisMutable disable() {
                if(isEnabled()) {
                    // Unsubscribing makes the blocking subscribe in enable return, and its
                    // connection is then closed.
                    this.unsubscribe();
                }

                return this;
            }

            @Override
            public boolean isEnabled() {
                return this.isSubscribed();
            }
        };
    }

    @Override
    RedisMutable enable();

    @Override
    RedisMutable disable();

    /**
     * Transforms the key of the mapping into UUID.
     * @param table mutable table to transform
     * @param <Value> value type
     * @return transformed table
     */
    static <Value> Mutable<UUID, Value> uuidKeys(Mutable<byte[], Value> table) {
        // The first 16 key bytes are read as two big-endian longs. For example, the UUID with high
        // bits 1 and low bits 2 is 00…01 00…02. Shorter keys throw BufferUnderflowException.
        return table.mapKeys(bytes -> {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new UUID(buffer.getLong(), buffer.getLong());
        }, uuid -> {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            return buffer.array();
        });
    }

    /**
     * Transforms the byte arrays to ints.
     * @param table mutable table to transform
     * @param <Key> key type
     * @return transformed table
     */
    static <Key> Mutable<Key, Integer> intValues(Mutable<Key, byte[]> table) {
        // Values are 4 bytes, big-endian. For example, 300 is 00 00 01 2C. Shorter values,
        // including the empty array stored for null, throw BufferUnderflowException.
        return table.mapValues(bytes -> {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return buffer.getInt();
        }, integer -> {
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
            buffer.putInt(integer);
            return buffer.array();
        });
    }

    /**
     * Transforms the byte arrays to UTF-8 Strings.
     * @param table mutable table to transform
     * @param <Key> key type
     * @return transformed table
     */
    static <Key> Mutable<Key, String> stringValues(Mutable<Key, byte[]> table) {
        // An empty array maps to "". Malformed UTF-8 is replaced rather than rejected.
        return table.mapValues(bytes -> new String(bytes, StandardCharsets.UTF_8),
            string -> string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Transforms the byte arrays to doubles.
     * @param table mutable table to transform
     * @param <Key> key type
     * @return transformed table
     */
    static <Key> Mutable<Key, Double> doubleValues(Mutable<Key, byte[]> table) {
        // Values are 8 IEEE 754 bytes, big-endian. For example, 1.0 is 3F F0 00 00 00 00 00 00.
        return table.mapValues(bytes -> {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return buffer.getDouble();
        }, doub -> {
            ByteBuffer buffer = ByteBuffer.allocate(Double.BYTES);
            buffer.putDouble(doub);
            return buffer.array();
        });
    }

    /**
     * Transforms the byte arrays to uuids.
     * @param table mutable table to transform
     * @param <Key> key type
     * @return transformed table
     */
    static <Key> Mutable<Key, UUID> uuidValues(Mutable<Key, byte[]> table) {
        // Values use the same 16-byte layout as uuidKeys.
        return table.mapValues(bytes -> {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new UUID(buffer.getLong(), buffer.getLong());
        }, uuid -> {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            return buffer.array();
        });
    }

}
