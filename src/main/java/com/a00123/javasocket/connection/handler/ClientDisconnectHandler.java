/*
 * Runs when the client side of a session completes, whether cleanly or with an error. It logs the
 * cause and releases the session in single mode whatever the exception is.
 */
package com.a00123.javasocket.connection.handler;

import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.SessionRegistry;
import com.koushikdutta.async.callback.CompletedCallback;

public class ClientDisconnectHandler extends ClientConnectionBase implements CompletedCallback {
    public ClientDisconnectHandler(Long id) {
        super(id);
    }

    @Override
    public void onCompleted(Exception disconnectException) {
        SocketLog.info("[Socket],与客户端断开了连接,id="+getId()+",exception="+disconnectException);
        SessionRegistry.getInstance().release(getId(), SessionRegistry.MODE_SINGLE);
    }
}
