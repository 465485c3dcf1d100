/*
 * Wraps one accepted AsyncSocket as a session endpoint. Callbacks may be set before or after
 * attachSocket: each setter stores its callback and installs it only if a socket is present, while
 * attachSocket installs whatever is already stored and then calls the accept listener. Incoming
 * data goes to the receiver as a byte array. The socket's end callback holds the receive callback
 * and its closed callback holds the send callback. Sends are written whole, and their outcome is
 * only logged.
 */
package com.a00123.javasocket.connection;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;

public class TcpSocket extends SocketEndpoint {
    private CompletedCallback sendCallBack;
    private CompletedCallback receiveCallBack;
    private AsyncSocket socket;

    /**
     * Only sets the port; the key and the registration come from the superclass constructor.
     */
    public TcpSocket(int port) {
        super(port);
    }

    @Override
    public void close() {
        // The isOpen check skips closing a socket that is already closed; the message cache is
        // cleared either way.
        if (this.socket.isOpen()) {
            this.socket.close();
        }
        clearMessages();
    }

    public void setSendCallBack(CompletedCallback disconnectListener) {
        this.sendCallBack = disconnectListener;
        if (this.socket != null) {
            // Installed again on an attached socket so that a later replacement takes effect.
            this.socket.setClosedCallback(getSendCallBack());
        }
    }

    public void attachSocket(AsyncSocket socket) {
        this.socket = socket;
        SessionRegistry.getInstance().putConnection(getKey(), this);
        if (getReceiver() != null) {
            socket.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList buffer) {
                    // The receiver is read again on each delivery, so whichever receiver is
                    // current at that moment gets the bytes.
                    if (getReceiver() != null) {
                        getReceiver().onReceive(buffer.getAllByteArray());
                    }
                }
            });
        }

        if (getReceiveCallBack() != null) {
            socket.setEndCallback(getReceiveCallBack());
        }

        if (getSendCallBack() != null) {
            socket.setClosedCallback(getSendCallBack());
        }
        if (getAcceptCallBack() != null) {
            getAcceptCallBack().onAccept();
        }
    }

    @Override
    protected void setReceiver(ByteCallback byteCallback) {
        super.setReceiver(byteCallback);
        if (socket != null) {
            // Replaces any data callback set by attachSocket. Before attachment, the stored
            // receiver is picked up by attachSocket instead.
            socket.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList buffer) {
                    if (getReceiver() != null) {
                        getReceiver().onReceive(buffer.getAllByteArray());
                    }
                }
            });
        }
    }

    /**
     * 发送消息到客户端
     */
    @Override
    public void send(byte[] data) {
        if (this.socket != null) {
            // writeAll writes the whole array and calls back once, with null on success or with
            // the error. The callback only logs, so callers are never told of a failure.
            Util.writeAll(this.socket, data, new CompletedCallback() {
                @Override
                public void onCompleted(Exception error) {
                    String log;
                    if (error == null) {
                        log = "[Socket],发送给客户端消息成功,端口=" + getPort() + ",消息=" + new String(data) + ",长度为=" + data.length;
                    } else {
                        log = "[Socket],发送给客户端消息失败,端口=" + getPort() + ",消息=" + new String(data) + ",ex=" + error;
                    }
                    SocketLog.info(log);
                }
            });
        } else {
            SocketLog.info("[Socket],客户端还未连接上SDK,消息忽略" +
                    data.toString() + ",长度为=" + data.length);
        }
    }

    public void setReceiveCallBack(CompletedCallback disconnectListener) {
        this.receiveCallBack = disconnectListener;
        if (this.socket != null) {
            // Same pattern as setSendCallBack: the callback is stored now and installed as the end
            // callback only once a socket is attached.
            this.socket.setEndCallback(getReceiveCallBack());
        }
    }

    @Override
    public boolean isConnected() {
        return socket.isOpen();
    }

    @Override
    protected long createKey() {
        long time = keyTime();
        // Key = (port*10+1)*10^13 + millis; port 8080 gives 80801*10^13 plus the time, which
        // keyTime keeps apart for two clients on one port in the same millisecond.
        return (getPort() * 10 + TYPE_LOCAL) * 10000000000000L + time;
    }

    @Override
    public int getType() {
        // TCP_TYPE differs from TYPE_LOCAL, telling TCP endpoints apart from local ones.
        return ProtocolType.TCP_TYPE;
    }

    public CompletedCallback getSendCallBack() {
        return sendCallBack;
    }

    public CompletedCallback getReceiveCallBack() {
        return receiveCallBack;
    }
}
