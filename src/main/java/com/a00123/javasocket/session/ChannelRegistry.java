/*
 * Process-wide singleton that owns one server socket host per port and protocol, plus the session
 * key of each UDP peer address. GYSocket.setPort fills the port maps, and lookups by protocol and
 * port return the host. SessionRegistry.release calls removeChannelId when it closes a LocalSocket
 * endpoint. The lookup methods treat any protocol that ProtocolType does not report as TCP as UDP.
 */
package com.a00123.javasocket.session;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.connection.LocalSocket;
import com.a00123.javasocket.connection.SocketEndpoint;
import com.a00123.javasocket.connection.SocketHost;
import com.a00123.javasocket.connection.TcpServerSocket;
import com.a00123.javasocket.connection.UdpServerSocket;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ChannelRegistry {
    private static ChannelRegistry INSTANCE = new ChannelRegistry();

    /**
     * The session key of each UDP peer, keyed by the peer's address and port, so two hosts sending
     * from one port get their own sessions.
     */
    private HashMap<InetSocketAddress, Long> channelIds = new HashMap<InetSocketAddress, Long>();
    /**
     * Both maps stay empty until ports of that protocol are added; lookups before that find no
     * channel.
     */
    private Map<Integer, SocketHost> tcpChannels = new HashMap<>();
    private Map<Integer, SocketHost> udpChannels = new HashMap<>();

    private ChannelRegistry() {

    }

    public static ChannelRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect the registry.
     */
    public Map<Integer, SocketHost> getChannels(int protocol) {
        if (ProtocolType.isTCP(protocol)) {
            return tcpChannels;
        }

        return udpChannels;
    }

    /**
     * Returns null when no host was added for that port.
     */
    public SocketHost getChannel(int protocol, int port) {
        final Map<Integer, SocketHost> channels;
        if (ProtocolType.isTCP(protocol)) {
            channels = tcpChannels;
        } else {
            channels = udpChannels;
        }

        return channels.get(port);
    }

    public void putChannelId(InetSocketAddress peer, Long channelId) {
        channelIds.put(peer, channelId);
    }

    /**
     * SocketHost Id 与 protocol同等存在.
     * @param endpoint  endpoint
     */
    public void removeChannelId(SocketEndpoint endpoint) {
        // The cast throws ClassCastException for any other endpoint type. values().remove deletes
        // only the first peer entry whose value equals the key.
        LocalSocket localSocket = (LocalSocket) endpoint;
        channelIds.values().remove(localSocket.getKey());
    }


    /**
     * 批量添加TCP端口。添加时自动检测是否存在该端口的Host
     *
     * @param ports 端口集合
     * @see #addPorts(int[], int)
     */
    public void addTcpPorts(int[] ports) {
        SocketLog.info("[Socket],客户端设置端口");

        // Duplicates in the array do no harm, because the second occurrence finds the host put by
        // the first. A null array throws NullPointerException.
        for (int port : ports) {
            SocketHost tcpHost = tcpChannels.get(port);
            if (tcpHost == null) {
                tcpHost = new TcpServerSocket(port);
                tcpChannels.put(port, tcpHost);
            }
        }
    }

    /**
     * 添加端口。 添加时自动检测是否存在该端口的Host
     *
     * @param ports    端口集合
     * @param protocol 协议
     */
    public void addPorts(int[] ports, int protocol) {

        // This check runs before any logging or map change, so a bad protocol leaves both maps
        // untouched.
        if (!(ProtocolType.isTCP(protocol) || ProtocolType.isUDP(protocol))) {
            GYSocket.runFaildCallBack(3002);
            return;
        }
        SocketLog.info("[Socket],客户端设置端口");
        Map<Integer, SocketHost> channels;

        if (ProtocolType.isTCP(protocol)) {
            channels = tcpChannels;
        } else {
            channels = udpChannels;
        }

        for (int port : ports) {
            SocketHost socketHost;

            // The existence check looks in the same map chosen above, so existing hosts are kept
            // rather than replaced.
            if (ProtocolType.isTCP(protocol)) {
                if (tcpChannels.get(port) != null) {
                    continue;
                }
                socketHost = new TcpServerSocket(port);
            }else{
                if (udpChannels.get(port) != null) {
                    continue;
                }
                socketHost = new UdpServerSocket(port);
            }
            channels.put(port, socketHost);

        }
    }

    /**
     * Null means the peer has no session key yet. Keys match on both address and port.
     */
    public Long getChannelId(InetSocketAddress peer) {
        return channelIds.get(peer);
    }
}
