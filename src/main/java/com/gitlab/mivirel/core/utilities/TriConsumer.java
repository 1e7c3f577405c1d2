/*
 * Three-argument callback with no result, used as the change listener by Mutable views.
 */
package com.gitlab.mivirel.core.utilities;

public interface TriConsumer<First, Second, Third> {

    void accept(First first, Second second, Third third);
}
