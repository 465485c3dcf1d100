/*
 * Relays bytes from the outbound server to the paired client endpoint, treating a one-byte packet
 * of 0 or 1 as a control code rather than data. Code 0 marks the IP as unusable: the cached config
 * and the IP cache for the type are cleared and both ends are closed. Code 1 confirms the
 * connection: it is flagged as connected, which also satisfies ServerConnectHandler's delayed
 * check, and the messages that ClientMessageHandler queued are sent in the endpoint's list order.
 */
package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.a00123.javasocket.connection.SocketEndpoint;
import com.a00123.javasocket.client.SocketClient;

import java.util.Arrays;

public class ServerMessageHandler extends ServerConnectionBase implements ByteCallback {

    public ServerMessageHandler(Long id) {
        super(id);
    }

    @Override
    public void onReceive(byte[] packet) {
        SocketLog.info("[Socket],收到了来自远程服务的消息,来自id="+getId()+",消息="+ Arrays.toString(packet));

        /**  终端接收消息到此，但是endpoint有可能已被端口, 或者客户端没有连接上  */
        if(!relayToEndpoint(packet)){
            SocketLog.info("[Socket],收到服务器的消息, 但是对应与客户端之间的连接已被断开,所以舍弃该消息");
            return;
        }
    }

    /**
     *
     * @param packet
     * @return
     *      若endpoint已被断开，则返回false
     */
    private boolean relayToEndpoint(byte[] packet){
        SocketEndpoint endpoint= SessionRegistry.getInstance().getSessionForPeer(getId());
        if(endpoint==null)
            return false;

        // Only single-byte packets are inspected. Any other single-byte value, such as 2, falls
        // out of the switch and is relayed like data.
        if(packet.length==1){
            SocketClient connection= SessionRegistry.getInstance().getConnection(getId());
			
			byte controlPacketCode=packet[0];
			switch(controlPacketCode){
				case 0:
					/** 服务器状态指令，清空缓存，重置最优ip,断开连接   */
                    SocketLog.info("[Socket],该ip不可以使用，所以清空缓存，重置最优ip,断开连接");
                    ProtocolIpCache.getInstance().resetConfig(endpoint.getType());
                    IpCache.getInstance().clear(endpoint.getType());
					
                    // Without a connection the caches are still cleared, but there is nothing to
                    // close or release.
                    if(connection==null)
                        return true;

                    connection.disconnect();
                    endpoint.close(); //清除连接

                    SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_PAIRED);
					
					return true;
				case 1:
					/** 服务器状态指令，当前连接可用,首先清空缓存，然后发送消息队列消息  */
					if(connection!=null){
                        //移除缓存，使用该ip
                        IpCache.getInstance().clear(endpoint.getType());

						connection.setConnected(true);
						
        				// Queued messages are sent before the list is cleared. Once the flag above
        				// is set, ClientMessageHandler sends new messages straight to the
        				// connection instead of queuing them.
        				for (byte[] m : endpoint.getMessages()) {
							SocketLog.info("[Socket],发送位于消息队列中的消息,id="+endpoint.getKey()+",消息="+Arrays.toString(m));
							connection.send(m);
        				}
						endpoint.clearMessages();
					}else{
						SocketLog.info("[Socket],尽管收到服务器回复的可用消息,但目前已超时");
					}
					return true;
			}
        }

        // Ordinary data, including every packet longer than one byte, is passed to the client
        // endpoint.
        endpoint.send(packet);
        return true;
    }
}
