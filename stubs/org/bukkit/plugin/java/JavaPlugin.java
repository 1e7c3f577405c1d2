/*
 * Stand-in for the Bukkit server's JavaPlugin, which no reachable registry serves. It holds only
 * what this library calls, plus the server's part (a data folder, enabling and disabling) so that
 * tests and the example can play the server. The build leaves it out of the jar: a real server
 * supplies this class.
 */
package org.bukkit.plugin.java;

import java.io.File;

/**
 * A plug-in that the server enables and disables.
 */
public abstract class JavaPlugin {

    private File dataFolder;
    private boolean enabled;

    /**
     * Called by the server once the plug-in is enabled.
     */
    public void onEnable() {
    }

    /**
     * Called by the server once the plug-in is disabled.
     */
    public void onDisable() {
    }

    /**
     * Tells whether the server has enabled this plug-in.
     * @return true when enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the folder the server gave this plug-in for its files.
     * @return data folder
     */
    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * The server's part: gives this plug-in its data folder.
     * @param dataFolder data folder
     */
    public final void setDataFolder(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * The server's part: enables or disables this plug-in. The state changes before onEnable or
     * onDisable runs, and asking for the state it already has does nothing.
     * @param enabled true to enable
     */
    public final void setEnabled(boolean enabled) {
        if(this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;
        if(enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }
}
