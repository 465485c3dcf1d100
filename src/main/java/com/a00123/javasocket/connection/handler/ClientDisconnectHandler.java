package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.net.socket.listener.DisconnectListener;

public class ClientDisconnectHandler extends ClientConnectionBase implements DisconnectListener {
    public ClientDisconnectHandler(Long id) {
        super(id);
    }

    @Override
    public void onDisconnect(Exception disconnectException) {
        SocketLog.info("[Socket],与客户端断开了连接,id="+getId()+",exception="+disconnectException);
        // Mode 1 releases the client-side session after a disconnect for any reason.
        SessionRegistry.getInstance().release(getId(),1);
    }
}
