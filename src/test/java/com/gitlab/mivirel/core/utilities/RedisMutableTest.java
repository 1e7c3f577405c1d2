package com.gitlab.mivirel.core.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitlab.mivirel.architecture.base.Toggleable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

class RedisMutableTest {

    /**
     * Static, so every test shares it; it is closed once in close() after all tests.
     */
    static final JedisPool pool = new JedisPool("127.0.0.1", 6379);

    final List<RedisMutable> tables = new ArrayList<>();
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    /**
     * A table on a hash of its own, emptied first.
     */
    RedisMutable table(String name) {
        // Deletes the hash so fields left by an earlier run do not change size or iteration
        // results.
        try(var jedis = pool.getResource()) {
            jedis.del(name);
        }
        return instance(name);
    }

    /**
     * Another instance on the same hash.
     */
    RedisMutable instance(String name) {
        // Does not delete, so a second instance on an existing name shares its data; this is how
        // one instance writes and another hears.
        RedisMutable table = RedisMutable.from(pool::getResource, name);
        tables.add(table);
        return table;
    }

    static byte[] bytes(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    static String string(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Checks every 10 ms and fails with "timed out" once 5 seconds pass.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while(!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(10);
        }
    }

    String next() throws InterruptedException {
        // Returns null after 5 seconds with nothing heard, so a missing message fails the
        // assertEquals instead of hanging.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void disable() throws InterruptedException {
        // A subscription holds a pool thread until it ends, so none outlives its test.
        for(RedisMutable table : tables) {
            table.disable();
            // isEnabled may still be true right after disable returns, so this waits until it
            // reports off.
            await(() -> !table.isEnabled());
        }
    }

    @AfterAll
    static void close() {
        pool.close();
    }

    @Test
    void tableStoresReadsCountsAndIterates() {
        RedisMutable table = table("test:table");
        // set returns the previous value, null for a field that did not exist.
        assertNull(table.set(bytes("a"), bytes("1")));
        assertEquals("1", string(table.set(bytes("a"), bytes("2"))));
        assertEquals("2", string(table.get(bytes("a"))));
        assertNull(table.get(bytes("b")));

        // Over 128 fields Redis stores a hash so that HSCAN returns it in several batches.
        Set<String> expected = new HashSet<>(Set.of("a"));
        for(int i = 0; i < 200; i++) {
            table.set(bytes("key" + i), bytes("value" + i));
            expected.add("key" + i);
        }
        // The 200 keys plus "a" give 201 fields.
        assertEquals(201, table.size());

        Set<String> met = new HashSet<>();
        // forEach must visit every field, across every HSCAN batch.
        table.forEach(entry -> met.add(string(entry.getKey())));
        assertEquals(expected, met);
    }

    @Test
    void listenersHearChangesFromOtherInstances() throws InterruptedException {
        RedisMutable listening = table("test:listen");
        RedisMutable writing = instance("test:listen");
        Toggleable first = listening.onChanged((key, oldValue, newValue) -> heard.add(
            "first " + string(key) + " " + string(oldValue) + " " + string(newValue))).enable();
        listening.onChanged((key, oldValue, newValue) -> heard.add("second " + string(key)))
            .enable();

        assertSame(listening, listening.enable());
        // Waits until the subscription is confirmed; a change written before that would not be
        // heard.
        await(listening::isEnabled);

        writing.set(bytes("k"), bytes("1"));
        // Listeners are expected to be called in the order they were registered, each with key,
        // old and new value.
        assertEquals("first k null 1", next());
        assertEquals("second k", next());

        // The same value again is not heard, so the next message is the change after it.
        writing.set(bytes("k"), bytes("1"));
        writing.set(bytes("k"), bytes("2"));
        assertEquals("first k 1 2", next());
        assertEquals("second k", next());

        first.disable();
        writing.set(bytes("k"), bytes("3"));
        // With the first handle off, only the second listener hears the change.
        assertEquals("second k", next());

        // Disabled and enabled again, as a plug-in is: each pass hears, and the pool still serves.
        for(int pass = 4; pass < 24; pass++) {
            assertSame(listening, listening.disable());
            await(() -> !listening.isEnabled());
            assertSame(listening, listening.enable());
            await(listening::isEnabled);
            writing.set(bytes("k"), bytes(String.valueOf(pass)));
            assertEquals("second k", next());
        }

        // A listener that disables its own handle as it is called does not stop those after it.
        Toggleable[] once = new Toggleable[1];
        // A one-slot array lets the lambda refer to its own handle, which only exists once
        // onChanged returns.
        once[0] = listening.onChanged((key, oldValue, newValue) -> once[0].disable()).enable();
        listening.onChanged((key, oldValue, newValue) -> heard.add("third " + string(key)))
            .enable();
        writing.set(bytes("k"), bytes("x"));
        // The once listener adds nothing to heard, so the next two messages come from the second
        // and third listeners.
        assertEquals("second k", next());
        assertEquals("third k", next());
        assertTrue(!once[0].isEnabled() && listening.isEnabled());
    }

    @Test
    void typedViewsWriteTheirLayouts() throws InterruptedException {
        RedisMutable table = table("test:views");
        // Stacks a UUID-key view under an int-value view, both over the same raw table.
        Mutable<UUID, Integer> ints = RedisMutable.intValues(RedisMutable.uuidKeys(table));
        UUID uuid = new UUID(1, 2);
        ints.onChanged((key, oldValue, newValue) -> heard.add(key + " " + oldValue + " " + newValue))
            .enable();
        table.enable();
        await(table::isEnabled);

        // A new key's first write reaches a typed listener with no old value.
        assertNull(ints.set(uuid, 300));
        assertEquals(uuid + " null 300", next());
        assertEquals(300, ints.get(uuid));
        // UUID(1, 2) as bytes: the most significant long 1 in eight big-endian bytes, then the
        // least significant long 2.
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2};
        // 300 is 0x012C, stored as four big-endian bytes 0, 0, 1, 0x2C.
        assertArrayEquals(new byte[] {0, 0, 1, 0x2C}, table.get(key));
        var entry = ints.iterator().next();
        assertEquals(uuid, entry.getKey());
        assertEquals(300, entry.getValue());

        // The table still works after that first write.
        assertEquals(300, ints.set(uuid, 301));
        assertEquals(uuid + " 300 301", next());

        // Each view on a key of its own: a set maps the old value with the view's own mapper.
        Mutable<UUID, String> strings = RedisMutable.stringValues(RedisMutable.uuidKeys(table));
        strings.set(new UUID(0, 1), "héllo");
        assertEquals("héllo", strings.get(new UUID(0, 1)));
        Mutable<UUID, Double> doubles = RedisMutable.doubleValues(RedisMutable.uuidKeys(table));
        doubles.set(new UUID(0, 2), 1.0);
        assertEquals(1.0, doubles.get(new UUID(0, 2)));
        Mutable<UUID, UUID> uuids = RedisMutable.uuidValues(RedisMutable.uuidKeys(table));
        uuids.set(new UUID(0, 3), uuid);
        assertEquals(uuid, uuids.get(new UUID(0, 3)));
    }

    @Test
    void viewsAreLive() {
        RedisMutable table = table("test:live");
        // numbers gets only a value decoder and no encoder, so it is used here only for reads.
        Mutated<String, Integer> numbers = table.mapValues(bytes -> Integer.parseInt(string(bytes)))
            .mapKeys(RedisMutableTest::string, RedisMutableTest::bytes);
        Mutable<String, byte[]> named =
            table.mapKeys(RedisMutableTest::string, RedisMutableTest::bytes);

        // Writes made after the views are made reach them; writes through a view reach the table.
        table.set(bytes("a"), bytes("1"));
        named.set("b", bytes("2"));
        assertEquals("2", string(table.get(bytes("b"))));
        assertEquals(1, numbers.get("a"));
        assertNull(numbers.get("c"));
        // Counts "a", written on the table, and "b", written through the named view.
        assertEquals(2, numbers.size());

        Map<String, Integer> entries = new HashMap<>();
        numbers.forEach(entry -> entries.put(entry.getKey(), entry.getValue()));
        assertEquals(Map.of("a", 1, "b", 2), entries);
    }
}
