/*
 * Checks that SessionRegistry, one shared instance, maps endpoint keys to client session IDs in
 * both directions. Release from either side must close the endpoint once, disconnect the client
 * once and remove every mapping. The registry outlives each test, so each test uses its own port
 * (101, 102 or 103) as the key base.
 */
package com.a00123.javasocket.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.a00123.javasocket.client.TcpClient;
import com.a00123.javasocket.connection.SocketEndpoint;
import com.a00123.javasocket.connection.TcpSocket;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SessionRegistryTest {
    /**
     * getInstance returns shared state, so entries left by one test remain for the next.
     */
    private final SessionRegistry registry = SessionRegistry.getInstance();
    private final List<String> closed = new ArrayList<>();

    /**
     * The key is the port itself, so each test's port fixes its key, and close records the
     * endpoint side of a teardown.
     */
    private SocketEndpoint endpoint(final int port) {
        return new SocketEndpoint(port) {
            @Override
            public void close() {
                closed.add("endpoint");
            }

            @Override
            public void send(byte[] data) {
            }

            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            protected long createKey() {
                return port;
            }

            @Override
            public int getType() {
                return 0;
            }
        };
    }

    private TcpClient link(SocketEndpoint endpoint) {
        // The disconnect override records the client side of a teardown. link then registers the
        // client under its session ID and joins the two IDs, and both lookup directions must
        // resolve before it returns.
        TcpClient client = new TcpClient("localhost", endpoint.getPort(), 1, 1, 2) {
            @Override
            public void disconnect() {
                closed.add("client");
            }
        };
        registry.putClient(client.getSessionId(), client);
        registry.link(endpoint.getKey(), client.getSessionId());
        assertSame(client, registry.getConnectionForPeer(endpoint.getKey()));
        assertSame(endpoint, registry.getSessionForPeer(client.getSessionId()));
        return client;
    }

    private void assertReleased(SocketEndpoint endpoint, TcpClient client) {
        // Exactly two entries mean one endpoint close and one client disconnect; a repeated call
        // on either side would add a third.
        assertEquals(2, closed.size());
        assertNull(registry.getSession(endpoint.getKey()));
        assertNull(registry.getConnection(client.getSessionId()));
        assertNull(registry.getPeerId(endpoint.getKey()));
        assertNull(registry.getPeerId(client.getSessionId()));
    }

    @Test
    public void clientSideReleaseTearsDownBothSides() {
        SocketEndpoint endpoint = endpoint(101);
        TcpClient client = link(endpoint);
        // MODE_SINGLE release, started from the endpoint's key.
        registry.release(endpoint.getKey(), SessionRegistry.MODE_SINGLE);
        assertReleased(endpoint, client);
    }

    @Test
    public void clientsOfOnePortAcceptedTogetherKeepTheirOwnSessions() {
        // Two sockets on the same port each keep their own key, so the second does not replace the
        // first in the registry.
        TcpSocket first = new TcpSocket(103);
        TcpSocket second = new TcpSocket(103);
        assertSame(first, registry.getSession(first.getKey()));
        assertSame(second, registry.getSession(second.getKey()));
    }

    @Test
    public void serverSideReleaseTearsDownBothSides() {
        SocketEndpoint endpoint = endpoint(102);
        TcpClient client = link(endpoint);
        // MODE_PAIRED release, started from the client's session ID.
        registry.release(client.getSessionId(), SessionRegistry.MODE_PAIRED);
        assertReleased(endpoint, client);
    }
}
