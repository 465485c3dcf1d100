/*
 * Base for a client request over one AndroidAsync socket. A subclass's execute opens the link and
 * stores it with setConnection; after that, send, close and isConnected act on it. The class only
 * stores the response, send, failure and status callbacks. Reading and calling them is left to
 * subclasses and callers through the getters.
 */
package com.a00123.javasocket.protocol;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.log.SocketLog;

import java.util.Arrays;

public abstract class BaseRequest {
    protected int port;
    /**
     * Null until a subclass calls setConnection, so every method here checks for null before using
     * it.
     */
    protected AsyncSocket connection;
    private ByteCallback responseListener;
    private CompletedCallback sendCallback;
    private CompletedCallback failureCallback;
    private ClientConnectedListener statusCallback;

    public BaseRequest(int port){
        this.port=port;
    }

    public BaseRequest setResponseListener(ByteCallback responseListener){
        this.responseListener=responseListener;
        return this;
    }

    /**
     * Writes the bytes asynchronously and returns at once. With no connection yet, the data is
     * dropped without notice. A write error is only logged, with the client port and the bytes,
     * and is never passed to a callback. Returns this so calls can be chained.
     */
    public BaseRequest send(final byte[] data){
    if (connection!=null){
            Util.writeAll(connection, data, new CompletedCallback() {
                @Override
                public void onCompleted(Exception e) {
                    if(e!=null){
                        SocketLog.info("发送到远程服务器消息失败,客户端端口="+port+",消息="+Arrays.toString(data)+",ex="+e);
                    }
                }
            });
        }
        return this;
    }
    public abstract void execute();

    public int getPort() {
        return port;
    }

    protected ByteCallback getResponseListener(){
        return responseListener;
    }

    public AsyncSocket getConnection() {
        return connection;
    }

    /**
     * Closing only an open socket makes repeated calls harmless. The field keeps the closed
     * socket, so isConnected then reports false.
     */
    public void close(){
        if(connection!=null&&connection.isOpen()){
            connection.close();
        }
    }

    protected void setConnection(AsyncSocket connection){
        this.connection=connection;
    }

    public boolean isConnected(){
        return connection!=null&&connection.isOpen();
    }
    public void setSendCallback(CompletedCallback action){
        sendCallback=action;
    }

    public CompletedCallback getSendCallback(){
        return sendCallback;
    }

    public void setFailureCallback(CompletedCallback callback){
        failureCallback=callback;
    }

    public CompletedCallback getFailureCallback(){
        return failureCallback;
    }
    public void setStatusCallback(ClientConnectedListener callback){
        statusCallback=callback;
    }
    public ClientConnectedListener getStatusCallback(){
        return statusCallback;
    }

}
