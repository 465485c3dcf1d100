/*
 * Represents one UDP peer as a session endpoint, holding the peer's address. Sending and stopping
 * look up the shared UdpServerSocket registered in ChannelRegistry under TYPE_LOCAL and this port.
 * Its key and registry entry come from the SocketEndpoint constructor, and received datagrams
 * reach it through its receiver.
 */
package com.a00123.javasocket.connection;

import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.ChannelRegistry;

import java.net.InetSocketAddress;

public class LocalSocket extends SocketEndpoint {
    InetSocketAddress address;

    /**
     * address is assigned only after super(port) has already made the key and registered this
     * endpoint, so createKey must not read it.
     */
    public LocalSocket(InetSocketAddress address, int port) {
        super(port);
        this.address = address;
    }

    @Override
    public void close() {
        clearMessages();
        SocketHost channel = ChannelRegistry.getInstance().getChannel(TYPE_LOCAL, getPort());
        if (channel == null || !(channel instanceof UdpServerSocket)) {
            SocketLog.info("[Socket]欲kill本地SocketServer,本地SocketServer不存在或出现异常");
        } else {
            ((UdpServerSocket) channel).stop();
        }
    }

    /**
     * 发送消息到客户端
     */
    @Override
    public void send(byte[] data) {
        SocketHost channel = ChannelRegistry.getInstance().getChannel(TYPE_LOCAL, getPort());
        if (channel == null || !(channel instanceof UdpServerSocket)) {
            SocketLog.info("[Socket]向客户端发送消息失败,本地Socket不存在或出现异常");
        } else {
            ((UdpServerSocket) channel).send(this.address, data);
        }
    }

    @Override
    public boolean isConnected() {
        // Always true: a datagram peer has no connection state that could be lost.
        return true;
    }

    protected void deliver(byte[] data) {
        if (getReceiver() != null) {
            getReceiver().onReceive(data);
        }
    }

    @Override
    protected long createKey() {
        long time = keyTime();
        // Same key scheme as TcpSocket; keyTime keeps keys apart across the two kinds too.
        return (getPort() * 10 + TYPE_LOCAL) * 10000000000000L + time;
    }

    @Override
    public int getType() {
        return TYPE_LOCAL;
    }

    public int getPeerPort() {
        return address.getPort();
    }
}
