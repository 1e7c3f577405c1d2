/*
 * Declares a three-method cursor: key and value reads, and next returning a boolean.
 */
package com.gitlab.mivirel.core.utilities;

public interface Iterator<Key, Value> {

    Key key();

    Value value();

    boolean next();
}
