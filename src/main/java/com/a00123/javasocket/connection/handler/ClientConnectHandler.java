/*
 * Handles a newly accepted client session: once an IP for the session's protocol type is
 * available, it builds a matching TCP or UDP outbound client, attaches the server-side handlers
 * under that client's own session id, pairs the two ids in SessionRegistry and dials. If the IP
 * request fails, returns no IP, or the session has gone by the time the connection is set up, the
 * client session is released in single mode.
 */
package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.ip.model.IpRecord;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.a00123.javasocket.connection.SocketEndpoint;
import com.a00123.javasocket.client.SocketClient;
import com.a00123.javasocket.client.TcpClient;
import com.a00123.javasocket.client.UdpClient;

public class ClientConnectHandler extends ClientConnectionBase implements ClientConnectedListener {

    public ClientConnectHandler(Long id) {
        super(id);
    }

    private void releaseClient(){
        // Release mode 1 is the client-side release; it tears the client session down.
        SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_SINGLE);
    }

    @Override
    public void onAccept() {
        SocketLog.info("[Socket],客户端连接上了SDK,id="+getId());

        // The session must already be registered under this id, because its type is read at once
        // to choose which protocol's IP is requested.
        final SocketEndpoint endpoint= SessionRegistry.getInstance().getSession(getId());

        ProtocolIpCache.getInstance().requestIp(
                endpoint.getType(),
                new ConnectCallback() {
                    @Override
                    public void onFailure() {
                        releaseClient();
                    }

                    @Override
                    public void onSuccess(IpDetail ip) {
                        if(ip==null){ //若无ip，则清理该连接
                            releaseClient();
                            return;
                        }

                        //建立远程连接
                        setupConnection();
                    }
                } );
    }

    /**
     * Reads the session again because it may have closed while the IP request was in flight. It
     * then builds the outbound client from the cached IP record for the session's type; it is
     * public, so it can also be called directly once an IP is cached.
     */
    public void setupConnection(){
        SocketEndpoint endpoint= SessionRegistry.getInstance().getSession(getId());
        if(endpoint==null){ //客户端连接已被端口
            SocketLog.info("由于客户端连接已被端口,所以清理残余");
            releaseClient();
            return;
        }


        int port=endpoint.getPort();

        //获取最优ip
        SocketClient newConnection;
        // Reads the IpRecord cached for this type. The client's own port is passed along with the
        // record's address and its in, R and B ports.
        IpRecord ip = ProtocolIpCache.getInstance().getCache(endpoint.getType());

        if(ProtocolType.isTCP(endpoint.getType()))
            newConnection = new TcpClient(ip.getIp(),port,ip.getInPort(),ip.getRPort(),ip.getBPort());
        else
            newConnection = new UdpClient(ip.getIp(), port, ip.getInPort(), ip.getRPort(), ip.getBPort());

        // Each server-side handler is keyed by the new connection's session id, not by this client
        // id; the handlers reach the client endpoint through the link made below.
        newConnection.setConnectListener(new ServerConnectHandler(newConnection.getSessionId()));
        newConnection.setResponseListener(new ServerMessageHandler(newConnection.getSessionId()));
        newConnection.setFailureCallback(new ServerDisconnectHandler(newConnection.getSessionId()));

        // Registers the pairing only after the listeners are set, so lookups by either id find
        // their peer, and dials only once both are registered.
        SessionRegistry.getInstance().link(getId(),newConnection.getSessionId());
        SessionRegistry.getInstance().putClient(newConnection.getSessionId(),newConnection);
        newConnection.connect();
    }
}
