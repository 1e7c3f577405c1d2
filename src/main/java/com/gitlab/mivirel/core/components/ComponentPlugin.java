/*
 * Lets other objects register callbacks that run in registration order when the server enables or
 * disables this Bukkit plugin. Toggleable children register their own enable and disable as such
 * callbacks and are then set to match the plugin's current state.
 */
package com.gitlab.mivirel.core.components;

import com.gitlab.mivirel.architecture.base.Toggleable;
import com.gitlab.mivirel.core.utilities.DataFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plugin class for component-based design.
 * Children are enabled and disabled together with the plugin.
 */
public class ComponentPlugin extends JavaPlugin {

    private DataFile messages;
    private final List<Runnable> enableListeners = new ArrayList<>();
    private final List<Runnable> disableListeners = new ArrayList<>();

    @Override
    public final void onEnable() {
        // Created before the callbacks run so they can already use getMessages; until the first
        // enable it is null.
        messages = new DataFile(this, "config", true);

        getEnableListeners().forEach(Runnable::run);
    }

    @Override
    public final void onDisable() {
        getDisableListeners().forEach(Runnable::run);
    }

    public final ComponentPlugin onEnable(Runnable... listeners) {
        getEnableListeners().addAll(Arrays.asList(listeners));
        return this;
    }

    public final ComponentPlugin onDisable(Runnable... listeners) {
        getDisableListeners().addAll(Arrays.asList(listeners));
        return this;
    }

    public <Child extends Toggleable> Child child(Child child) {
        onEnable(child::enable)
            .onDisable(child::disable);

        // A child added while the plugin is already enabled would otherwise wait for the next
        // enable, so its state is matched at once.
        return isEnabled() ? (Child) child.enable() : (Child) child.disable();
    }

    public Toggleable[] children(Toggleable... children) {
        for(Toggleable child : children) {
            child(child);
        }

        return children;
    }

    public DataFile getMessages() {
        return messages;
    }

    public final List<Runnable> getEnableListeners() {
        return enableListeners;
    }

    public final List<Runnable> getDisableListeners() {
        return disableListeners;
    }
}
