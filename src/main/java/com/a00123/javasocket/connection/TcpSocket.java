package com.a00123.javasocket.connection;

import com.a.a.ah;
import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;

/**
 * One accepted TCP client; callbacks set before attachSocket() are hooked onto the socket when it
 * arrives.
 */
public class TcpSocket extends SocketEndpoint {
    private com.a.a.a.a sendCallBack;
    private com.a.a.a.a receiveCallBack;
    private j socket;

    public TcpSocket(int port) {
        super(port);
    }

    @Override
    public void close() {
        // Throws NullPointerException if no socket has been attached yet.
        if (this.socket.n()) {
            this.socket.h();
        }
        clearMessages();
    }

    /**
     * Also binds at once if a socket is already attached, so it works in either order with
     * attachSocket().
     */
    public void setSendCallBack(com.a.a.a.a disconnectListener) {
        this.sendCallBack = disconnectListener;
        if (this.socket != null) {
            this.socket.b(getSendCallBack());
        }
    }

    public void attachSocket(j socket) {
        this.socket = socket;
        // Registers again under the same key, replacing the entry made in the constructor.
        SessionRegistry.getInstance().putConnection(getKey(), this);
        if (getReceiver() != null) {
            socket.a(new com.a.a.a.d() {
                @Override
                public void a(p emitter, n buffer) {
                    // Reads the receiver on each message, so a later setReceiver() takes effect
                    // without rebinding.
                    if (getReceiver() != null) {
                        getReceiver().onReceive(buffer.b());
                    }
                }
            });
        }

        if (getReceiveCallBack() != null) {
            socket.a(getReceiveCallBack());
        }

        if (getSendCallBack() != null) {
            socket.b(getSendCallBack());
        }
        // Runs last so the listener sees a socket with all handlers already bound.
        if (getAcceptCallBack() != null) {
            getAcceptCallBack().onAccept();
        }
    }

    @Override
    protected void setReceiver(ByteCallback byteCallback) {
        super.setReceiver(byteCallback);
        if (socket != null) {
            // Each call binds a fresh data handler on the socket.
            socket.a(new com.a.a.a.d() {
                @Override
                public void a(p emitter, n buffer) {
                    if (getReceiver() != null) {
                        getReceiver().onReceive(buffer.b());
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
            ah.a(this.socket, data, new com.a.a.a.a() {
                @Override
                public void a(Exception error) {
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
            // Logs the array reference, not its contents, since the socket is not there yet.
            SocketLog.info("[Socket],客户端还未连接上SDK,消息忽略" +
                    data.toString() + ",长度为=" + data.length);
        }
    }

    public void setReceiveCallBack(com.a.a.a.a disconnectListener) {
        this.receiveCallBack = disconnectListener;
        if (this.socket != null) {
            this.socket.a(getReceiveCallBack());
        }
    }

    @Override
    public boolean isConnected() {
        // Throws NullPointerException before attachSocket().
        return socket.n();
    }

    @Override
    protected long createKey() {
        long time = System.currentTimeMillis();
        // Key = (port*10+1)*10^13 + millis; port 8080 gives 80801*10^13 plus the time, so two
        // clients on one port in the same millisecond get the same key.
        return (getPort() * 10 + TYPE_LOCAL) * 10000000000000L + time;
    }

    @Override
    public int getType() {
        // 0 differs from TYPE_LOCAL, telling TCP endpoints apart from local ones.
        return 0;
    }

    public com.a.a.a.a getSendCallBack() {
        return sendCallBack;
    }

    public com.a.a.a.a getReceiveCallBack() {
        return receiveCallBack;
    }
}
