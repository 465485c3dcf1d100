/*
 * Drives the outbound connection after it is dialed. On connect it sends a login packet carrying
 * the client's port and schedules a check after a delay of 500. If by then the server has not sent
 * the availability reply that sets the connection's connected flag, both ends are closed and the
 * pair is released. On a refused connection it resets the cached IP config and requests a fresh
 * IP, building a new TCP client linked to the same client endpoint; other failure types release
 * the pair and flush buffered logs.
 */
package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.protocol.PacketCodec;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.log.LogBuffer;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.a00123.javasocket.connection.SocketEndpoint;
import com.a00123.javasocket.client.SocketClient;
import com.a00123.javasocket.client.TcpClient;

import java.net.ConnectException;

public class ServerConnectHandler extends ServerConnectionBase implements ConnectListener {

    public ServerConnectHandler(Long id) {
        super(id);
    }

    @Override
    public void onConnected(String ip) {
        SocketLog.info("[Socket],连接上远程服务器了");

        // Ids here are outbound session ids; the client endpoint is found through the pairing that
        // link recorded.
        SocketEndpoint endpoint= SessionRegistry.getInstance().getSessionForPeer(getId());
        SocketClient connection= SessionRegistry.getInstance().getConnection(getId());

        // The client left while the connection was being dialed, so the just-opened outbound
        // connection is closed and the pair is released.
        if(endpoint==null){ //不存在，说明客户端连接已被端口
            SocketLog.info("由于该条连接对应的客户端连接已被断开,所以断开该条连接,清理残余");
            connection.disconnect();

            SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_PAIRED);
            return;
        }

        //发送登录包,携带端口
        connection.send(PacketCodec.buildLoginPacket((short) (endpoint.getPort())));

        //做校验，校验连接可用性
        ThreadPool.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                // Both are fetched again because either may have been released during the delay;
                // if either is gone, the check simply stops.
                SocketEndpoint endpoint= SessionRegistry.getInstance().getSessionForPeer(getId());
                SocketClient connection= SessionRegistry.getInstance().getConnection(getId());

                if(connection==null || endpoint==null){
                    SocketLog.info("[Socket],延迟时间到,连接已被断开");
                    return;
                }
                
                // A false flag means no control byte 1 arrived before the delay ran out.
                if(!connection.isConnected()) //未收到消息
                {
                    SocketLog.info("[Socket],延迟时间到,检测到未收到服务器回复的可用消息,所以断开与服务端的连接");

                    connection.disconnect();
                    endpoint.close();

                    SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_PAIRED);
                }else{
                    SocketLog.info("[Socket],延迟时间到,检测到该链接正常可用");
                }
            }
        },500);
    }

    @Override
    public void onConnectFailed(String ip,Exception connectException) {
        // Only a ConnectException whose message contains "Connection refused" leads to a retry.
        // Any other ConnectException returns without releasing anything, and non-ConnectException
        // failures fall through to the release and log flush at the end.
        if(connectException instanceof ConnectException){
            //其他原因的ConnectException不作处理
            if(connectException.getMessage()!=null
				&& connectException.getMessage().contains("Connection refused")){  //连接不上
                SocketEndpoint endpoint= SessionRegistry.getInstance().getSessionForPeer(getId());
                if(endpoint==null){ //不存在对应的客户端连接,那么清理请求缓存内容
                    SocketLog.info("[Socket],当前最优ip无法正常使用,且与客户端间的连接已断开,所以重置最优IP");
                    // The client is gone, so the best TCP IP is reset and nothing new is requested.
                    ProtocolIpCache.getInstance().resetConfig(ProtocolType.TCP_TYPE);

                    SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_PAIRED);
                    return;
                }

                SocketLog.info("[Socket],当前最优ip无法正常使用,重新获取最优ip");
                // The config for the client's own type is reset before requesting, so the request
                // for this type starts from a cleared config.
                ProtocolIpCache.getInstance().resetConfig(endpoint.getType());

                connectException.printStackTrace();

                // The retry keeps the same client endpoint: the new connection gets its own
                // session id and handlers.
                ProtocolIpCache.getInstance().requestIp(
                        endpoint.getType(),
                        new ConnectCallback() {

                            // The new IP never arrived, so the pair under the failed connection's
                            // id is released.
                            @Override
                            public void onFailure() {
                                //未返回ip
                                SessionRegistry.getInstance().release(
                                        getId(),
                                        SessionRegistry.MODE_PAIRED);
                            }

                            @Override
                            public void onSuccess(IpDetail ip) {
                                //建立远程连接
                                SocketClient newConnection;

                                // The retry always builds a TcpClient, using the endpoint's port
                                // as setupConnection does.
                                newConnection=new TcpClient(
                                        ip.getIp(),
                                        endpoint.getPort(),
                                        ip.getInPort(),
                                        ip.getInPort(),
                                        ip.getBPort());

                                newConnection.setResponseListener(new ServerMessageHandler(newConnection.getSessionId()));
                                newConnection.setFailureCallback(new ServerDisconnectHandler(newConnection.getSessionId()));
                                newConnection.setConnectListener(new ServerConnectHandler(newConnection.getSessionId()));

                                // As in setupConnection, linking and registering happen before
                                // connect, so the new handlers can find the endpoint when their
                                // callbacks fire.
                                SessionRegistry.getInstance().link(endpoint.getKey(),newConnection.getSessionId());
                                SessionRegistry.getInstance().putClient(newConnection.getSessionId(),newConnection);
                                newConnection.connect();
                            }
                        } );
            }
            return;
        }

        // Any failure that is not a ConnectException ends the pair and flushes the buffered log
        // output.
        SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_PAIRED);
        LogBuffer.getInstance().flushOnError();
    }
}
