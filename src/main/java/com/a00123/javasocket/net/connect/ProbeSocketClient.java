package com.a00123.javasocket.net.connect;

import com.a.a.c.m;
import com.a.a.h_2;
import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.util.ThreadPool;

import java.net.InetSocketAddress;

import org.apache.http.conn.ConnectTimeoutException;

public class ProbeSocketClient extends BaseSocketClient {
    private com.a.a.c.a connectFuture;

    public ProbeSocketClient(String host, int port) {
        super(host, port);
    }

    public ProbeSocketClient(String host, int port, ConnectListener listener) {
        super(host, port, listener);
    }

    private void onConnected(Exception ex, final j serverSocket) {
        setConnection(serverSocket);
        serverSocket.a(new com.a.a.a.d() {
            @Override
            public void a(p emitter, n bb) {
                byte[] fromLittle = bb.b();
                if (getResponseListener() != null)
                    getResponseListener().onReceived(fromLittle);
            }
        });
        if (getListener() != null)
            getListener().onConnected(getHost());
    }

    @Override
    public void connect() {
        final int port = this.port;
        final long startTime = System.currentTimeMillis();
        connectFuture = h_2.a().a(new InetSocketAddress(getHost(), port), new com.a.a.a.b() {
            @Override
            public void a(Exception ex, j serverSocket) {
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
        ThreadPool.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectFuture != null) {
                    if (!connectFuture.isDone()) {//仍未连上则视为超时并取消
                        connectFuture.c();
                        setFailed(true);
                        if (getListener() != null) {
                            getListener().onConnectFailed(getHost(), new ConnectTimeoutException());
                        }
                    } else if (connectFuture instanceof m) {
                        Exception e = ((m) connectFuture).e();
                        if (e != null && e.getMessage().contains("Network is unreachable")) {
                            connectFuture.c();
                            setFailed(true);
                            if (getListener() != null) {
                                getListener().onConnectFailed(getHost(), e);
                            }
                        }
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void disconnect() {
        if (connectFuture != null)
            connectFuture.c();
        if (getConnection() != null) {
            getConnection().h();
        }
    }
}
