package com.example.net;

/**
 * Process-wide switches of the network layer.
 */
public class NetFlags {

    /**
     * Set once the socket SDK has been initialised.
     */
    public static volatile boolean enabled = false;

}
