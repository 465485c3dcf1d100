/*
 * String-keyed store of arbitrary objects backed by a Hashtable. get casts to the type the caller
 * expects, so a wrong type fails with ClassCastException at the caller.
 */
package com.example.io;

import java.util.Hashtable;

public class ObjectStore {
    private Hashtable<String, Object> map = new Hashtable<String, Object>();

    public void remove(String key) {
        map.remove(key);
    }

    public void put(String key, Object o) {
        map.put(key, o);
    }

    public <T> T get(String key) {
        return (T) map.get(key);
    }

    /**
     * Hashtable rejects null values, so a null from get always means the key is absent. put with a
     * null key or value throws NullPointerException.
     */
    public <T> T getOrDefault(String key, T defaultValue) {
        Object value = get(key);
        if (value == null) {
            value = defaultValue;
        }
        return (T) value;
    }
}
