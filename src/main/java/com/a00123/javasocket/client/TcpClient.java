/*
 * Dials the node's inPort over TCP on the shared AsyncServer loop. A socket from the connect
 * callback goes to attach, and a failure goes to reportFailure with its exception.
 */
package com.a00123.javasocket.client;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.future.Cancellable;

import java.net.InetSocketAddress;

/**
 * TCP link to a relay node.
 */
public class TcpClient extends SocketClient {
    private Cancellable connectFuture;

    public TcpClient(String host, int localPort, int inPort, int rPort, int bPort) {
        super(host, localPort, inPort, rPort, bPort);
    }

    @Override
    public void connect() {
        connectFuture = AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, inPort), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket socket) {
                // The library passes a null socket when the connect fails, and ex then holds the
                // cause.
                if (socket != null) {
                    attach(socket);
                } else {
                    reportFailure(ex);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        // Cancels a connect that is still in progress before the base close runs.
        if (connectFuture != null) {
            connectFuture.cancel();
        }
        super.disconnect();
    }
}
