/*
 * Runs one UDP datagram socket on every local interface at the given port and turns each distinct
 * sender address into a LocalSocket session. The first datagram from an unknown address creates
 * that session, registers it in SessionRegistry, maps the address to its key in ChannelRegistry
 * and fires its accept handler. Later datagrams from that address find the session by lookup.
 * Either way the datagram goes to the session's receiver, and replies go back out through send on
 * this same socket.
 */
package com.a00123.javasocket.connection;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.util.CommonUtils;
import com.a00123.javasocket.session.ChannelRegistry;
import com.a00123.javasocket.session.SessionRegistry;
import com.a00123.javasocket.connection.handler.ClientConnectHandler;
import com.a00123.javasocket.connection.handler.ClientMessageHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class UdpServerSocket extends SocketHost {
    private AsyncDatagramSocket channel;
    private InetSocketAddress address;

    public UdpServerSocket(int port) {
        super(port);
        byte[] bytes = CommonUtils.ipToBytes("0.0.0.0");
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        address = new InetSocketAddress(inetAddress, port);
        start();
    }

    private LocalSocket createClientSocket(InetSocketAddress address) {
        LocalSocket localSocket = new LocalSocket(address, port);
        localSocket.setAcceptCallBack(new ClientConnectHandler(localSocket.getKey()));
        localSocket.setReceiver(new ClientMessageHandler(localSocket.getKey()));
        // The LocalSocket constructor already registered this object under the same key; this puts
        // it there again.
        SessionRegistry.getInstance().putConnection(localSocket.getKey(), localSocket);
        // Peers are keyed by remote address and port, so two hosts sharing one source port get
        // their own sessions.
        ChannelRegistry.getInstance().putChannelId(address, localSocket.getKey());
        localSocket.getAcceptCallBack().onAccept();
        return localSocket;
    }

    @Override
    void start() {
        try {
            this.channel = AsyncServer.getDefault().openDatagram(address, true);
            this.channel.setDataCallback(new DataCallback() {
                @Override
                public void onDataAvailable(DataEmitter emitter, ByteBufferList message) {
                    final byte[] data = message.getAllByteArray();
                    // At this point the channel's remote address is the sender of this datagram,
                    // and it serves as the session lookup key.
                    InetSocketAddress address = channel.getRemoteAddress();
                    Long channelId = ChannelRegistry.getInstance().getChannelId(address);

                    SocketEndpoint session;
                    // Null means this is the first datagram from this address, so the session is
                    // created and accepted before the data is delivered to it.
                    if (channelId == null) {
                        session = createClientSocket(address);
                    } else {
                        session = SessionRegistry.getInstance().getSession(channelId);
                    }

                    if (session.getReceiver() != null) {
                        session.getReceiver().onReceive(data);
                    }
                }
            });
            // start runs from the constructor before setCallBack or setCloseCallBack can be
            // called, so these lines pass the fields' initial values. Setting them later does not
            // reach the channel.
            this.channel.setEndCallback(getCloseCallBack());
            this.channel.setClosedCallback(getCallBack());
        } catch (IOException e) {
            // The failure code is reported before the exception escapes the constructor.
            GYSocket.runFaildCallBack(3001);
            throw new RuntimeException(e);
        }
    }

    public void send(InetSocketAddress address, byte[] data) {
        if (this.channel != null) {
            // Sent to the given address without connecting, which lets this one socket answer
            // every peer.
            this.channel.send(address, ByteBuffer.wrap(data));
        }
    }

    @Override
    public void stop() {

    }
}
