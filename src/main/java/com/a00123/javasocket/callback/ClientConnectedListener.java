package com.a00123.javasocket.callback;

/**
 * Told when a client has connected to a local port of the SDK.
 */
public interface ClientConnectedListener {

    /**
     * Called after a client is accepted; no detail of it is passed.
     */
    void onAccept();

}
