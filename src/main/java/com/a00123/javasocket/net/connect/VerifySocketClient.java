/*
 * Checks a host over UDP. connect opens a datagram socket with AsyncServer, installs a receive
 * callback and sends an info packet built from the first registered UDP channel port. The first
 * reply that isValidReply accepts marks the client connected and notifies the ConnectListener;
 * every later datagram, and any invalid one, goes to the response listener.
 */
package com.a00123.javasocket.net.connect;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.protocol.BaseRequest;
import com.a00123.javasocket.protocol.PacketCodec;
import com.a00123.javasocket.session.ChannelRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;

public class VerifySocketClient extends BaseSocketClient {

    private AsyncDatagramSocket verifier;

    public VerifySocketClient(String host, int port) {
        super(host, port);
    }

    public VerifySocketClient(String host, int port, ConnectListener listener) {
        super(host, port, listener);
    }


    @Override
    public BaseRequest send(byte[] bytes) {
        // Bytes are dropped silently until connect has created the socket.
        if (verifier != null)
            verifier.send(getHost(), getPort(), ByteBuffer.wrap(bytes));
        return this;
    }

    @Override
    public void connect() {
        try {
            long startTime = System.currentTimeMillis();
            verifier = AsyncServer.getDefault().connectDatagram(getHost(), getPort());
            // This covers only opening the datagram socket, not a round trip, since UDP has no
            // handshake.
            setElapsedTime(System.currentTimeMillis() - startTime);
        } catch (IOException e) {
            // An IOException aborts connect as an unchecked exception before any listener is
            // called.
            throw new RuntimeException(e);
        }
        verifier.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                byte[] fromServer = bb.getAllByteArray();
                // 第一个有效回复视为验证通过,之后的数据交给响应监听
                if (isValidReply(fromServer) && !verified) {
                    log("" + getHost() + ",port=" + port + "---");
                    setConnected(true);
                    if (getListener() != null)
                        getListener().onConnected(getHost());
                    verified = true;
                } else {
                    if (getResponseListener() != null)
                        getResponseListener().onReceive(fromServer);
                }
            }
        });
        connection = verifier;
        log("" + getHost() + ",port=" + port + "---" + "开始验证该IP是否可用");
        sendVerifyCode();
    }

    @Override
    public void disconnect() {
        if (verifier != null)
            verifier.close();
    }

    protected void sendVerifyCode() {
        Set<Integer> ports = ChannelRegistry.getInstance().getChannels(ProtocolType.UDP_TYPE).keySet();
        // With no registered UDP channel, or a null key set, port 0 is used; otherwise the first
        // key in the set's iteration order.
        send(PacketCodec.buildInfoPacket((short) (ports != null && ports.size() > 0 ? ports.iterator().next() : 0)));
    }

    private boolean verified = false;
}
