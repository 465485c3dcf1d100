/*
 * Single-method sink that receives log content as a string.
 */
package com.a00123.javasocket.log;

public interface LogWriter{
    void write(String content);
}
