/*
 * Opens a TCP connection with AsyncServer and reports success or failure to the ConnectListener,
 * without attaching a data callback. On success it logs the host through BestIpFetcher, stores the
 * elapsed time and marks the client connected. A timer 500 ms after connect cancels an attempt
 * that is neither done nor cancelled and reports a timeout. If the attempt already failed with a
 * message containing "Network is unreachable", the timer flushes LogBuffer to local storage and
 * reports the failure unless it was already reported.
 */
package com.a00123.javasocket.net.connect;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleFuture;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.log.LogBuffer;
import com.a00123.javasocket.log.SocketLog;

import java.net.InetSocketAddress;

import org.apache.http.conn.ConnectTimeoutException;

public class RetrySocketClient extends BaseSocketClient {

    private Cancellable connectFuture;

    public RetrySocketClient(String host, int port) {
        super(host, port);
    }

    public RetrySocketClient(String host, int port, ConnectListener listener) {
        super(host, port, listener);
    }

    /**
     * The connection and the connected flag are set before the listener runs, so inside
     * onConnected the listener already sees hasConnected() as true and a stored connection.
     */
    private void reportConnected(AsyncSocket socket) {
        setConnection(socket);
        setConnected(true);
        if (getListener() != null)
            getListener().onConnected(getHost());
    }

    @Override
    public void connect() {
        final int port = this.port;
        final long startTime = System.currentTimeMillis();

        connectFuture = AsyncServer.getDefault().connectSocket(new InetSocketAddress(getHost(), port), new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, AsyncSocket serverSocket) {
                if (serverSocket != null) {
                    log("" + getHost() + ",port=" + RetrySocketClient.this.port );
                    // Set before reportConnected, so listeners can read the elapsed time inside
                    // onConnected.
                    setElapsedTime(System.currentTimeMillis() - startTime);
                    reportConnected(serverSocket);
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
                    // An attempt that was already cancelled, for example by disconnect, is not
                    // reported as a timeout here.
                    if (!connectFuture.isDone() && !connectFuture.isCancelled()) {//如果连接超时了，则cancel连接
                        connectFuture.cancel();
                        SocketLog.info("[Socket]:连接远程服务器超时,取消连接对应的客户端端口为" + RetrySocketClient.this.port);
                        setFailed(true);
                        if (getListener() != null) {
                            getListener().onConnectFailed(getHost(), new ConnectTimeoutException());
                        }
                    } else if (connectFuture instanceof SimpleFuture) {
                        Exception e = ((SimpleFuture) connectFuture).tryGetException();
                        if (e != null && String.valueOf(e.getMessage()).contains("Network is unreachable")) {//网络异常
                            // The connect callback has told the listener already, unless it is still on its way.
                            boolean reported = isFailed();
                            connectFuture.cancel();
                            SocketLog.info("[Socket]:当前网络异常,连接远程服务器失败,对应的客户端端口为" + RetrySocketClient.this.port);
                            // Because the network is down, the buffered log lines are saved to the
                            // trace file instead of sent; at levels other than REPORT and OFF they
                            // are discarded.
                            LogBuffer.getInstance().flushToLocal();
                            setFailed(true);
                            if (getListener() != null && !reported) {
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
            connectFuture.cancel();
        if (getConnection() != null) {
            getConnection().close();
        }
    }
}
