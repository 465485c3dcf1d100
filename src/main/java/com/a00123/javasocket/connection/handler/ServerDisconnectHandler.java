/*
 * Reacts to the outbound connection ending, cleanly or with an error. After the cause check it
 * logs the event and releases the session in paired mode, as the other server handlers do.
 */
package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.koushikdutta.async.callback.CompletedCallback;

import java.net.PortUnreachableException;

/**
 * 与远程服务器端的断线处理，释放其他相关资源，重置ip等
 */
public class ServerDisconnectHandler extends ServerConnectionBase implements CompletedCallback {

    public ServerDisconnectHandler(Long id) {
        super(id);
    }

    @Override
    public void onCompleted(Exception disconnectException) {
        // Only a port-unreachable failure resets the cached config, the UDP one; other disconnect
        // causes leave it as is.
        if(disconnectException instanceof PortUnreachableException)
            ProtocolIpCache.getInstance().resetConfig(ProtocolType.UDP_TYPE);

        SocketLog.info("[Socket],与远程服务器断开了连接,id="+getId()+",exception="+disconnectException);
        // This runs on every completion, with or without an exception, so a normal close also
        // releases the pair.
        SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_PAIRED);
    }
}
