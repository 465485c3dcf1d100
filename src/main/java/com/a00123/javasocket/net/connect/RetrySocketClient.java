package com.a00123.javasocket.net.connect;

import com.a.a.c.m;
import com.a.a.h_2;
import com.a.a.j;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.log.LogBuffer;
import com.a00123.javasocket.log.SocketLog;

import java.net.InetSocketAddress;

import org.apache.http.conn.ConnectTimeoutException;

public class RetrySocketClient extends BaseSocketClient {

    private com.a.a.c.a connectFuture;

    public RetrySocketClient(String host, int port) {
        super(host, port);
    }

    public RetrySocketClient(String host, int port, ConnectListener listener) {
        super(host, port, listener);
    }

    private void reportConnected() {
        setConnection(connection);
        setConnected(true);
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
                    log("" + getHost() + ",port=" + RetrySocketClient.this.port );
                    setElapsedTime(System.currentTimeMillis() - startTime);
                    reportConnected();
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
                    if (!connectFuture.isDone() && !connectFuture.isCancelled()) {//如果连接超时了，则cancel连接
                        connectFuture.c();
                        SocketLog.info("[Socket]:连接远程服务器超时,取消连接对应的客户端端口为" + RetrySocketClient.this.port);
                        setFailed(true);
                        if (getListener() != null) {
                            getListener().onConnectFailed(getHost(), new ConnectTimeoutException());
                        }
                    } else if (connectFuture instanceof m) {
                        Exception e = ((m) connectFuture).e();
                        if (e != null && e.getMessage().contains("Network is unreachable")) {//网络异常
                            connectFuture.c();
                            SocketLog.info("[Socket]:当前网络异常,连接远程服务器失败,对应的客户端端口为" + RetrySocketClient.this.port);
                            LogBuffer.getInstance().flushToLocal();
                            setFailed(true);
                            if (getListener() != null) {
                                getListener().onConnectFailed(getHost(), e);
                            }
                        }
                    }
                }
            }
        }, 500);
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
