/*
 * A Transport that also exposes an underlying Transport through getTransport.
 */
package com.example.handler;

import com.example.net.Transport;

public interface TransportHandler extends Transport {

    Transport getTransport();
}
