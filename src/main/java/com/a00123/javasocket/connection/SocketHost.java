package com.a00123.javasocket.connection;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;

/**
 * Base for a listening server on one port; setters keep callbacks that start() implementations
 * read.
 */
public abstract class SocketHost {
    int port;
    private com.a.a.a.a callBack;
    private com.a.a.a.a closeCallBack;
    private ClientConnectedListener acceptCallBack; // 客户端连接
    private ByteCallback receiver; // 消息触发

    /**
     * Does not call start(); subclasses do that in their own constructors.
     */
    public SocketHost(int port) {
        this.port = port;
    }

    /**
     * Returns this so calls can be chained.
     */
    public SocketHost setReceiver(ByteCallback receiver) {
        this.receiver = receiver;
        return this;
    }

    abstract void start();

    public abstract void stop();

    public void setCallBack(com.a.a.a.a callBack) {
        this.callBack = callBack;
    }

    public void setAcceptCallBack(ClientConnectedListener acceptCallBack) {
        this.acceptCallBack = acceptCallBack;
    }

    public int getPort() {
        return port;
    }

    public void setCloseCallBack(com.a.a.a.a closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    protected ByteCallback getReceiver() {
        return receiver;
    }

    public com.a.a.a.a getCallBack() {
        return callBack;
    }

    public com.a.a.a.a getCloseCallBack() {
        return closeCallBack;
    }

    public ClientConnectedListener getAcceptCallBack() {
        return acceptCallBack;
    }
}
