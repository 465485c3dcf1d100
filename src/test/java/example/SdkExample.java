/*
 * Runs the SDK end to end inside the JVM. A GameServer starts, then a RelayNode given the game
 * server's address, then a NodeListServer listing that relay. The SDK is initialised and told to
 * listen on one TCP and one UDP local port. A plain socket on each port then sends a greeting and
 * prints what comes back.
 */
package example;

import android.content.Context;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.net.status.StatusCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.GameServer;
import standin.NodeListServer;
import standin.RelayNode;

/**
 * The SDK as a game uses it: a TCP and a UDP local port, each relayed to the game server.
 * Run it with: mvn -B -q test -Dtest=SdkExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final int TCP_PORT = 47001;
    private static final int UDP_PORT = 47002;

    @Test
    public void run() throws Exception {
        // Resources close in reverse order after both exchanges, so the node list goes first and
        // the game server last.
        try (GameServer game = new GameServer();
             RelayNode relay = new RelayNode(game.address(), false);
             NodeListServer nodes = new NodeListServer(NodeListServer.list(false, relay), NodeListServer.list(false, relay))) {
            Context context = RuntimeEnvironment.getApplication();
            // Prints any failure status, so a setup problem shows in the output instead of only as
            // a timeout.
            GYSocket.setFailureCallBack(new StatusCallback() {
                @Override
                public void onStatus(int statusCode) {
                    System.out.println("SDK error " + statusCode);
                }
            });
            GYSocket.setDEBUG(true);
            GYSocket.init(context, 1234, "test");
            // The one-argument setPort is used for the TCP port, while the UDP port is passed with
            // ProtocolType.UDP_TYPE.
            GYSocket.setPort(new int[]{TCP_PORT});
            GYSocket.setPort(new int[]{UDP_PORT}, ProtocolType.UDP_TYPE);

            try (Socket tcp = new Socket(InetAddress.getLoopbackAddress(), TCP_PORT)) {
                // A 15-second read timeout makes the run fail with an exception rather than hang
                // if no answer arrives.
                tcp.setSoTimeout(15000);
                tcp.getOutputStream().write("hello over tcp".getBytes(StandardCharsets.UTF_8));
                byte[] answer = new byte[100];
                InputStream in = tcp.getInputStream();
                // One read takes whatever arrived first, up to 100 bytes, and only those n bytes
                // are printed.
                int n = in.read(answer);
                System.out.println("TCP port " + TCP_PORT + " -> " + new String(answer, 0, n, StandardCharsets.UTF_8));
            }

            try (DatagramSocket udp = new DatagramSocket()) {
                udp.setSoTimeout(15000);
                byte[] data = "hello over udp".getBytes(StandardCharsets.UTF_8);
                // The datagram goes to the loopback UDP port. The reply is awaited on this same
                // socket, which got an ephemeral local port when it was created.
                udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), UDP_PORT));
                DatagramPacket answer = new DatagramPacket(new byte[100], 100);
                // receive blocks until a datagram arrives or the 15-second timeout throws.
                udp.receive(answer);
                System.out.println("UDP port " + UDP_PORT + " -> " + new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
            }
        }
    }
}
