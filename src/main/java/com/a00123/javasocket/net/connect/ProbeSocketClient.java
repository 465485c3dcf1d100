/*
 * Opens a TCP connection with AsyncServer, records how long it took, and then passes each received
 * chunk to the response listener. Results reach the ConnectListener from the connect callback, or
 * from a timer one second later that cancels an attempt still pending and reports a timeout. The
 * timer also catches a completed future whose exception mentions an unreachable network, and
 * reports that failure unless the failed flag shows it was already reported.
 */
package com.a00123.javasocket.net.connect;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleFuture;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.util.ThreadPool;

import java.net.InetSocketAddress;

import org.apache.http.conn.ConnectTimeoutException;

public class ProbeSocketClient extends BaseSocketClient {
    private Cancellable connectFuture;

    public ProbeSocketClient(String host, int port) {
        super(host, port);
    }

    public ProbeSocketClient(String host, int port, ConnectListener listener) {
        super(host, port, listener);
    }

    private void onConnected(Exception ex, final AsyncSocket serverSocket) {
        // Storing the socket as the connection lets disconnect close it later.
        setConnection(serverSocket);
        serverSocket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                // Each chunk is copied into one byte array and delivered as it is, with no framing
                // applied here.
                byte[] data = bb.getAllByteArray();
                if (getResponseListener() != null)
                    getResponseListener().onReceive(data);
            }
        });
        if (getListener() != null)
            getListener().onConnected(getHost());
    }

    @Override
    public void connect() {
        final int port = this.port;
        // Taken before the call, so the elapsed time covers the whole asynchronous connect.
        final long startTime = System.currentTimeMillis();
        connectFuture = AsyncServer.getDefault().connectSocket(new InetSocketAddress(getHost(), port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket serverSocket) {
                if (serverSocket != null) {
                    setConnected(true);
                    setElapsedTime(System.currentTimeMillis() - startTime);
                    onConnected(ex, serverSocket);
                } else {
                    setFailed(true);
                    if (getListener() != null)
                        getListener().onConnectFailed(getHost(), ex);
                }
            }
        });
        // The check runs 1000 ms after connect is issued, whether or not the callback has fired by
        // then.
        ThreadPool.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectFuture != null) {
                    if (!connectFuture.isDone()) {//仍未连上则视为超时并取消
                        connectFuture.cancel();
                        setFailed(true);
                        if (getListener() != null) {
                            getListener().onConnectFailed(getHost(), new ConnectTimeoutException());
                        }
                    } else if (connectFuture instanceof SimpleFuture) {
                        Exception e = ((SimpleFuture) connectFuture).tryGetException();
                        // String.valueOf turns a null message into "null", so contains cannot
                        // throw.
                        if (e != null && String.valueOf(e.getMessage()).contains("Network is unreachable")) {
                            // The connect callback has told the listener already, unless it is still on its way.
                            boolean reported = isFailed();
                            connectFuture.cancel();
                            setFailed(true);
                            if (getListener() != null && !reported) {
                                getListener().onConnectFailed(getHost(), e);
                            }
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * Cancels a pending attempt and closes the socket if one was stored; both steps are skipped
     * when nothing exists, so calling this before connect does nothing.
     */
    @Override
    public void disconnect() {
        if (connectFuture != null)
            connectFuture.cancel();
        if (getConnection() != null) {
            getConnection().close();
        }
    }
}
