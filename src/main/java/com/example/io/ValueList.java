/*
 * An ArrayList that carries one extra value. Only the value accessors are synchronized; list
 * operations are not.
 */
package com.example.io;

import java.util.ArrayList;

public class ValueList<T> extends ArrayList<T> {
    private Object value;

    public synchronized <V>V getValue(){
        return (V)value;
    }
    public synchronized  <V>void setValue(V value){
        this.value = value;
    }
    /**
     * Keeps the first non-null value. A later call takes effect only once the value has been set
     * back to null.
     */
    public synchronized  <V>void setValueIfAbsent(V value){
        if (this.value != null) {
            return;
        }
        this.value = value;
    }

}
