package com.a00123.javasocket.callback;

/**
 * Receives the bytes that arrived on a connection.
 */
public interface ByteCallback {

    /**
     * Called once per read, with all bytes that read delivered.
     */
    void onReceive(byte[] data);

}
