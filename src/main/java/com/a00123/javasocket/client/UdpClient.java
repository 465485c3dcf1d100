package com.a00123.javasocket.client;

import com.koushikdutta.async.AsyncServer;

import java.io.IOException;

/**
 * UDP link to a relay node; a datagram socket connected to host:inPort.
 */
public class UdpClient extends SocketClient {

    public UdpClient(String host, int localPort, int inPort, int rPort, int bPort) {
        super(host, localPort, inPort, rPort, bPort);
    }

    @Override
    public void connect() {
        try {
            // A datagram socket has no handshake, so it is attached at once; a node that does not
            // answer is not noticed here.
            attach(AsyncServer.getDefault().connectDatagram(host, inPort));
        } catch (IOException e) {
            reportFailure(e);
        }
    }
}
