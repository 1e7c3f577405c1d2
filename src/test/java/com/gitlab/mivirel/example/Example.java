package com.gitlab.mivirel.example;

import com.gitlab.mivirel.architecture.base.Toggleable;
import com.gitlab.mivirel.core.components.ComponentPlugin;
import com.gitlab.mivirel.core.utilities.Mutable;
import com.gitlab.mivirel.core.utilities.RedisMutable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisPool;

/**
 * Plays the server's part for a small plug-in: enables it, writes each key=value given on the
 * command line through its table, prints what it hears and the table, then disables it.
 */
public class Example {

    /**
     * A plug-in as its author would write one.
     */
    static class ExamplePlugin extends ComponentPlugin {

        final RedisMutable table;
        final Mutable<byte[], String> values;

        ExamplePlugin(JedisPool pool, Semaphore heard) {
            table = child(RedisMutable.from(pool::getResource, "example"));
            values = RedisMutable.stringValues(table);
            child(values.onChanged((key, oldValue, newValue) -> {
                System.out.println("heard " + text(key) + ": " + oldValue + " -> " + newValue);
                heard.release();
            }));
            child(new Toggleable() {
                boolean enabled;

                @Override
                public Toggleable enable() {
                    enabled = true;
                    System.out.println(getMessages().getString("welcome"));
                    return this;
                }

                @Override
                public Toggleable disable() {
                    enabled = false;
                    return this;
                }

                @Override
                public boolean isEnabled() {
                    return enabled;
                }
            });
        }
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void await(Toggleable toggleable, boolean enabled) throws InterruptedException {
        for(int tries = 0; toggleable.isEnabled() != enabled; tries++) {
            if(tries == 500) {
                throw new IllegalStateException("No answer from Redis on 127.0.0.1:6379");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the example.
     * @param args key=value pairs to write
     * @throws InterruptedException when interrupted while waiting
     */
    public static void main(String[] args) throws InterruptedException {
        try(JedisPool pool = new JedisPool("127.0.0.1", 6379)) {
            Semaphore heard = new Semaphore(0);
            ExamplePlugin plugin = new ExamplePlugin(pool, heard);
            plugin.setDataFolder(new File("plugins", "ExamplePlugin"));
            plugin.setEnabled(true);
            // Changes made before Redis confirms the subscription would not be heard.
            await(plugin.table, true);

            int changes = 0;
            for(String arg : args) {
                String[] pair = arg.split("=", 2);
                String old = plugin.values.set(pair[0].getBytes(StandardCharsets.UTF_8), pair[1]);
                // Writing the value a key already has is not heard.
                changes += pair[1].equals(old) ? 0 : 1;
            }
            heard.tryAcquire(changes, 5, TimeUnit.SECONDS);

            for(var entry : plugin.values) {
                System.out.println(text(entry.getKey()) + "=" + entry.getValue());
            }
            plugin.setEnabled(false);
            await(plugin.table, false);
        }
    }
}
