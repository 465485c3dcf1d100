/*
 * Forwards bytes from the client to its paired outbound connection. While that connection is
 * absent or not yet marked connected, the bytes are queued on the client endpoint instead.
 */
package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.a00123.javasocket.connection.SocketEndpoint;
import com.a00123.javasocket.client.SocketClient;

import java.util.Arrays;

public class ClientMessageHandler extends ClientConnectionBase implements ByteCallback {

    public ClientMessageHandler(Long id) {
        super(id);
    }

    @Override
    public void onReceive(byte[] msg) {
        SocketClient connection= SessionRegistry.getInstance().getConnectionForPeer(getId());
        SocketEndpoint endpoint = SessionRegistry.getInstance().getSession(getId());

        // There is no paired connection yet, for example while the IP request is pending. The
        // bytes wait on the endpoint until ServerMessageHandler flushes them.
        if(connection==null){ //说明客户端没有连接上
            SocketLog.info("[Socket],收到了来自客户端的消息,id="+getId()+",消息="+ Arrays.toString(msg)+",但尚未连接上客户端，所以加入消息队列");
            endpoint.addMessage(msg);
            return;
        }

        SocketLog.info("[Socket],收到了来自客户端的消息,id="+getId()+",消息="+ Arrays.toString(msg));
        // The connected flag is set by the server's single-byte availability reply in
        // ServerMessageHandler, so until then messages keep queuing.
        if(!connection.isConnected()){
            SocketLog.info("[Socket],由于当前还在等待节点服务器回复是否可用消息,所以该条消息加入消息队列");
            endpoint.addMessage(msg);
            return;
        }

        SocketLog.info("[Socket]转发该消息");
        connection.send(msg);
    }
}
