package com.gitlab.mivirel.core.utilities;

/**
 * 变换监听器
 * @param <Key> 键的类型
 * @param <Value> 值的类型
 */
public interface ChangeListener<Key, Value> {

    /**
     * Called when a key's value has been changed.
     * @param key key
     * @param oldValue old value
     * @param newValue new value
     */
    void changed(Key key, Value oldValue, Value newValue);
}
