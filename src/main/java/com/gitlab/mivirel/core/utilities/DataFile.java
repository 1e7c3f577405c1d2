package com.gitlab.mivirel.core.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file in a plugin's data folder.
 */
public class DataFile {

    private final Map<?, ?> values;

    /**
     * Reads the file name.yml in the plugin's data folder. A missing file gives an empty DataFile.
     *
     * @param plugin plugin whose data folder holds the file
     * @param name file name without .yml
     * @param copyDefaults whether the plugin's bundled name.yml is first copied into the folder
     *                     when the folder has no such file
     */
    public DataFile(JavaPlugin plugin, String name, boolean copyDefaults) {
        File file = new File(plugin.getDataFolder(), name + ".yml");

        try {
            if(copyDefaults && !file.exists()) {
                ClassLoader jar = plugin.getClass().getClassLoader();
                try(InputStream bundled = jar.getResourceAsStream(file.getName())) {
                    if(bundled != null) {
                        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
                        Files.copy(bundled, file.toPath());
                    }
                }
            }

            if(!file.exists()) {
                values = Map.of();
                return;
            }

            try(Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // An empty file loads as null rather than as a map.
                Object loaded = new Yaml().load(reader);
                values = loaded instanceof Map ? (Map<?, ?>) loaded : Map.of();
            }
        } catch(IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Get the value under a top-level key as a String, or null.
     * @param key key
     * @return value or null
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
