/*
 * Runs the whole relay path on loopback: a game server, a relay node in front of it and a node
 * list server. GYSocket.setPort opens a local SDK port, and a plain socket talks through that
 * port. A client's bytes must come back carrying the game server's echo prefix. setUp clears both
 * the TCP and UDP node configs, so each test starts without a cached node. The static helpers are
 * shared with NodeSearchTest.
 */
package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.client.SocketClient;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.session.SessionRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.NodeListServer;
import standin.RelayNode;

/**
 * A game client on a local port of the SDK reaches the game server through the relay node that the
 * node search finds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    @Before
    public void setUp() {
        GYSocket.init(RuntimeEnvironment.getApplication(), 1234, "test");
        ProtocolIpCache.getInstance().resetConfig(ProtocolType.TCP_TYPE);
        ProtocolIpCache.getInstance().resetConfig(ProtocolType.UDP_TYPE);
    }

    @Test
    public void tcpClientIsRelayedAndItsCloseReleasesBothSides() throws Exception {
        try (GameServer game = new GameServer();
             RelayNode relay = new RelayNode(game.address(), false);
             NodeListServer nodes = new NodeListServer(NodeListServer.list(false, relay), NodeListServer.list(false, relay))) {
            // setPort binds the free port right after it was found.
            int port = freePort();
            GYSocket.setPort(new int[]{port});
            // A snapshot of the existing links, so the link made for this client can be found by
            // set difference.
            Set<SocketClient> before = new HashSet<>(SessionRegistry.getInstance().getConnections());
            final SocketClient link;
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.setSoTimeout(15000);
                // Written right after connecting, so it can arrive while the search and login are
                // still running. It must still come back echoed.
                send(client, "sent before the node answered");
                // 35 bytes is the six of the echo prefix plus the 29 of the message. The 16 below
                // is 6 plus 10.
                assertEquals("echo: sent before the node answered", read(client, 35));
                send(client, "sent after");
                assertEquals("echo: sent after", read(client, 16));
                Set<SocketClient> links = new HashSet<>(SessionRegistry.getInstance().getConnections());
                links.removeAll(before);
                // One new link is expected, and the first element of the difference is taken as
                // that link.
                link = links.iterator().next();
                // The session id maps to a peer id, and that peer id maps back to this same link.
                assertSame(link, SessionRegistry.getInstance().getConnectionForPeer(SessionRegistry.getInstance().getPeerId(link.getSessionId())));
            }
            // Closing the client must remove the link within await's 5 s, and with it both entries
            // keyed by its session id.
            await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !SessionRegistry.getInstance().getConnections().contains(link);
                }
            });
            assertNull(SessionRegistry.getInstance().getConnection(link.getSessionId()));
            assertNull(SessionRegistry.getInstance().getSessionForPeer(link.getSessionId()));
        }
    }

    @Test
    public void aRefusingNodeIsDroppedAndTheNextClientSearchesAgain() throws Exception {
        try (GameServer game = new GameServer();
             RelayNode refusing = new RelayNode(game.address(), true);
             RelayNode relay = new RelayNode(game.address(), false);
             NodeListServer nodes = new NodeListServer(NodeListServer.list(false, relay), NodeListServer.list(false, relay))) {
            // the node chosen by an earlier search, refusing now
            String loopback = InetAddress.getLoopbackAddress().getHostAddress();
            // With this config set, the first client goes straight to the refusing node without
            // asking the list server, as the zero request count below checks.
            ProtocolIpCache.getInstance().setConfig(ProtocolType.TCP_TYPE, loopback, refusing.rPort(), refusing.rPort(), refusing.bPort());
            int port = freePort();
            GYSocket.setPort(new int[]{port});
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.setSoTimeout(15000);
                // The refusal closes the client's connection, so read returns end of stream.
                assertEquals(-1, client.getInputStream().read());
            }
            // The refused node is dropped from the cache.
            assertNull(ProtocolIpCache.getInstance().getCache(ProtocolType.TCP_TYPE).getIp());
            assertEquals(0, nodes.requests());

            // No node is cached now, so this client starts a search that picks the working relay
            // and caches it.
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.setSoTimeout(15000);
                send(client, "again");
                assertEquals("echo: again", read(client, 11));
                assertEquals(relay.rPort(), ProtocolIpCache.getInstance().getCache(ProtocolType.TCP_TYPE).getRPort());
                // Exactly one request reaches the list server, made by this second client.
                assertEquals(1, nodes.requests());
                // the node goes away: the client is closed too
                relay.close();
                // The node's close reaches the client as end of stream.
                assertEquals(-1, client.getInputStream().read());
            }
        }
    }

    @Test
    public void udpClientIsRelayed() throws Exception {
        try (GameServer game = new GameServer();
             RelayNode relay = new RelayNode(game.address(), false);
             NodeListServer nodes = new NodeListServer(NodeListServer.list(false, relay), NodeListServer.list(false, relay));
             DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int port = freePort();
            // The UDP form of setPort makes the local port relay datagrams.
            GYSocket.setPort(new int[]{port}, ProtocolType.UDP_TYPE);
            client.setSoTimeout(15000);
            // Connecting fixes the destination, so send needs no address.
            client.connect(InetAddress.getLoopbackAddress(), port);
            byte[] data = "datagram".getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(data, data.length));
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            client.receive(answer);
            assertEquals("echo: datagram", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));

            // a second host sending from the same port gets a session of its own
            try (DatagramSocket other = new DatagramSocket(client.getLocalPort(), InetAddress.getByName("127.0.0.2"))) {
                other.setSoTimeout(15000);
                byte[] second = "second host".getBytes(StandardCharsets.UTF_8);
                other.send(new DatagramPacket(second, second.length, InetAddress.getLoopbackAddress(), port));
                other.receive(answer);
                assertEquals("echo: second host", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Polls every 50 ms for up to 5 s, then asserts once more, so a condition still false at the
     * deadline fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Binding port 0 makes the system choose a free port. The socket is closed before returning so
     * the caller can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void send(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Loops because one read may return fewer bytes than asked. On an early end of stream, trim
     * removes the unfilled zero bytes along with any outer spaces.
     */
    static String read(Socket socket, int length) throws IOException {
        byte[] data = new byte[length];
        InputStream in = socket.getInputStream();
        for (int n = 0; n < length; ) {
            int r = in.read(data, n, length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return new String(data, StandardCharsets.UTF_8).trim();
    }
}
