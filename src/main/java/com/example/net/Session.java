package com.example.net;

/**
 * A session of the network layer.
 */
public interface Session {
}
