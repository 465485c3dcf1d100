package com.a00123.javasocket.callback;

/**
 * Outcome of an outgoing connection to a host.
 */
public interface ConnectListener {

    /**
     * host is the node address that was dialed, not the local side.
     */
    void onConnected(String host);

    void onConnectFailed(String host, Exception e);

}
