/*
 * Shared base for clients of one host and port built on BaseRequest: it holds the host, an
 * optional ConnectListener, and the connected, failed and elapsedTime results that subclasses set
 * during their connect attempts. Subclasses implement connect and disconnect. The inherited send,
 * status and failure callback setters throw on any non-null argument and execute does nothing, so
 * results reach callers only through the ConnectListener.
 */
package com.a00123.javasocket.net.connect;

import com.koushikdutta.async.callback.CompletedCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.protocol.BaseRequest;
import com.a00123.javasocket.ip.fetch.BestIpFetcher;

public abstract class BaseSocketClient extends BaseRequest {

    private static final String TAG = "IPConnectClient";

    private String host;

    public BaseSocketClient(String host, int port) {
        super(port);
        this.host = host;
    }

    private ConnectListener listener;

    public BaseSocketClient(String host, int port, ConnectListener listener) {
        super(port);
        this.host = host;
        this.listener = listener;
    }

    protected void setElapsedTime(Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    protected void log(String log) {
        BestIpFetcher.getInstance().log(log);
    }

    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    private boolean connected = false;
    /**
     * Stays at Long.MAX_VALUE until a subclass records how long its connect took.
     */
    private Long elapsedTime = Long.MAX_VALUE;

    /**
     * Set to true by subclasses on a failure or timeout, and read back through isFailed to tell
     * whether a failure was already reported.
     */
    private boolean failed = false;


    public abstract void connect();

    public abstract void disconnect();

    @Override
    public void setSendCallback(CompletedCallback callback) {
        if (callback != null)
            throw new RuntimeException("");
    }

    @Override
    public void execute() {

    }

    @Override
    public void setStatusCallback(ClientConnectedListener responseListener) {
        if (responseListener != null)
            throw new RuntimeException("");
    }

    public void setListener(ConnectListener listener) {
        this.listener = listener;
    }

    public ConnectListener getListener() {
        return listener;
    }

    @Override
    public void setFailureCallback(CompletedCallback callback) {
        if (callback != null)
            throw new RuntimeException("");
    }


    protected void setFailed(boolean failed) {
        this.failed = failed;
    }


    // 只有单字节且为0的回复视为无效
    public boolean isValidReply(byte[] reply) {
        // For example, {0} is invalid, {5} is valid, and {0, 0} is valid because only single-byte
        // replies are checked; an empty array is also valid, and a null reply throws.
        if (reply.length == 1) {
            if (reply[0] != 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean hasConnected() {
        return connected;
    }

    public String getHost() {
        return host;
    }

    public Long getElapsedTime() {
        return elapsedTime;
    }

    public boolean isFailed() {
        return failed;
    }


}
