package com.a00123.javasocket.client;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.protocol.BaseRequest;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The link from the SDK to a relay node for the client on local port {@link #getPort()}. Of the
 * node's ports (rPort, bPort) it dials inPort, the one that answered the search; received bytes go
 * to the response listener, a close or an error to the failure callback.
 */
public abstract class SocketClient extends BaseRequest {
    /**
     * Shared by every client, so each session id is unique within the process.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();

    protected final String host;
    protected final int inPort;
    // Negative, so it never equals the key of a client endpoint in SessionRegistry.
    private final Long sessionId = -LAST_ID.incrementAndGet();
    private ConnectListener connectListener;
    // Set once the node has answered the login with 1.
    private volatile boolean connected = false;

    public SocketClient(String host, int localPort, int inPort, int rPort, int bPort) {
        super(localPort);
        this.host = host;
        this.inPort = inPort;
    }

    public abstract void connect();

    /**
     * Closes through the base request; TcpClient also cancels a dial still in progress.
     */
    public void disconnect() {
        close();
    }

    @Override
    public void execute() {
        // Executing a request only starts the dial; the result arrives later through attach or
        // reportFailure.
        connect();
    }

    /**
     * Hands the bytes of the socket to the response listener and its close to the failure
     * callback, then tells the connect listener.
     */
    protected void attach(AsyncSocket socket) {
        // The connection is set before the callbacks are wired and before the connect listener is
        // told.
        setConnection(socket);
        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                byte[] data = bb.getAllByteArray();
                // Bytes that arrive while no response listener is set are dropped.
                if (getResponseListener() != null) {
                    getResponseListener().onReceive(data);
                }
            }
        });
        // Every close of the node's socket, a normal one included, goes to the failure callback.
        socket.setClosedCallback(getFailureCallback());
        // Told last, once data and close handling are in place.
        if (connectListener != null) {
            connectListener.onConnected(host);
        }
    }

    /**
     * Only the connect listener hears of it, since no connection was set.
     */
    protected void reportFailure(Exception e) {
        if (connectListener != null) {
            connectListener.onConnectFailed(host, e);
        }
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
