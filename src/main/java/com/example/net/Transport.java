package com.example.net;

/**
 * A transport of the network layer.
 */
public interface Transport {
}
