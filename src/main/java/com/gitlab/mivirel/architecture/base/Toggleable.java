package com.gitlab.mivirel.architecture.base;

/**
 * Something that can be switched on and off, such as a child of a plugin.
 */
public interface Toggleable {

    /**
     * Switches this on.
     * @return this
     */
    Toggleable enable();

    /**
     * Switches this off.
     * @return this
     */
    Toggleable disable();

    /**
     * Tells whether this is switched on.
     * @return true when enabled
     */
    boolean isEnabled();
}
