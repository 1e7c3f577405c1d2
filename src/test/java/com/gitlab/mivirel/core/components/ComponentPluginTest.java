/*
 * Tests ComponentPlugin by playing the server's part: plugin() gives it a temporary data folder,
 * and setEnabled switches it on and off. Each Child and listener lambda appends to the shared log,
 * so the assertions check both which calls happened and their order. The last two tests check that
 * config.yml is read from the data folder, or first copied there from the bundled resource when
 * the folder has none.
 */
package com.gitlab.mivirel.core.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gitlab.mivirel.architecture.base.Toggleable;
import com.gitlab.mivirel.core.utilities.DataFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentPluginTest {

    /**
     * JUnit fills this with a fresh empty directory for each test, so files written by one test
     * are not seen by another.
     */
    @TempDir
    File folder;

    /**
     * Shared by every Child and listener; it is cleared before each checked step so only that
     * step's calls are compared.
     */
    final List<String> log = new ArrayList<>();

    /**
     * A child that logs each switch it gets under its name.
     */
    class Child implements Toggleable {

        final String name;
        boolean enabled;

        Child(String name) {
            this.name = name;
        }

        @Override
        public Toggleable enable() {
            enabled = true;
            log.add(name + " on");
            return this;
        }

        @Override
        public Toggleable disable() {
            enabled = false;
            log.add(name + " off");
            return this;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The data folder is set before any enable, since the message tests read config.yml from it.
     */
    ComponentPlugin plugin() {
        ComponentPlugin plugin = new ComponentPlugin();
        plugin.setDataFolder(folder);
        return plugin;
    }

    @Test
    void childrenFollowThePlugin() {
        ComponentPlugin plugin = plugin();
        Child first = plugin.child(new Child("first"));
        plugin.children(new Child("second"), new Child("third"));
        plugin.onEnable(() -> log.add("enabled")).onDisable(() -> log.add("disabled"));
        // Drops anything logged while children and listeners were registered, before the plugin is
        // enabled.
        log.clear();

        plugin.setEnabled(true);
        // Expects children in registration order first, then the onEnable listener.
        assertEquals(List.of("first on", "second on", "third on", "enabled"), log);

        Child late = new Child("late");
        // A child added while the plugin is on is expected to be switched on at once and returned
        // as given.
        assertSame(late, plugin.child(late));
        assertTrue(late.isEnabled());

        log.clear();
        plugin.setEnabled(false);
        // The late child is expected after the onDisable listener, because it was registered after
        // that listener.
        assertEquals(List.of("first off", "second off", "third off", "disabled", "late off"), log);
        assertFalse(first.isEnabled());

        // Every later enable runs the listeners again, the late child's too.
        log.clear();
        plugin.setEnabled(true);
        assertEquals(List.of("first on", "second on", "third on", "enabled", "late on"), log);
    }

    @Test
    void messagesComeFromTheDataFolder() throws IOException {
        Files.writeString(new File(folder, "config.yml").toPath(), "welcome: Hello from the folder");
        ComponentPlugin plugin = plugin();
        plugin.onEnable(() -> log.add(plugin.getMessages().getString("welcome")));

        plugin.setEnabled(true);
        assertEquals(List.of("Hello from the folder"), log);
        assertNull(plugin.getMessages().getString("absent"));
    }

    @Test
    void bundledMessagesAreCopiedWhenTheFolderHasNone() {
        // Points at a subfolder that does not exist yet, so no config.yml is there and the copy
        // must also create the directory.
        folder = new File(folder, "new");
        ComponentPlugin plugin = plugin();
        plugin.setEnabled(true);

        assertEquals("Welcome from the bundled config.yml",
            plugin.getMessages().getString("welcome"));
        assertTrue(new File(folder, "config.yml").isFile());

        // Neither in the folder nor bundled.
        assertNull(new DataFile(plugin, "absent", true).getString("welcome"));
    }
}
