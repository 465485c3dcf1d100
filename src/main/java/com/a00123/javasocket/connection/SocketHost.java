/*
 * Base for a listening server on one port, storing the receive, accept, completion and close
 * callbacks that a subclass hands to its underlying socket. Subclasses call start from their own
 * constructors, so the socket is already open before any setter here can run.
 */
package com.a00123.javasocket.connection;

import com.koushikdutta.async.callback.CompletedCallback;
import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;

public abstract class SocketHost {
    int port;
    private CompletedCallback callBack;
    private CompletedCallback closeCallBack;
    private ClientConnectedListener acceptCallBack; // 客户端连接
    private ByteCallback receiver; // 消息触发

    public SocketHost(int port) {
        this.port = port;
    }

    /**
     * Returns this, so further setters can be chained after construction.
     */
    public SocketHost setReceiver(ByteCallback receiver) {
        this.receiver = receiver;
        return this;
    }

    /**
     * Package-private, so only classes in this package can start a host.
     */
    abstract void start();

    public abstract void stop();

    public void setCallBack(CompletedCallback callBack) {
        this.callBack = callBack;
    }

    public void setAcceptCallBack(ClientConnectedListener acceptCallBack) {
        this.acceptCallBack = acceptCallBack;
    }

    public int getPort() {
        return port;
    }

    public void setCloseCallBack(CompletedCallback closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    protected ByteCallback getReceiver() {
        return receiver;
    }

    public CompletedCallback getCallBack() {
        return callBack;
    }

    public CompletedCallback getCloseCallBack() {
        return closeCallBack;
    }

    public ClientConnectedListener getAcceptCallBack() {
        return acceptCallBack;
    }
}
