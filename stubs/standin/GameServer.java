/*
 * Plain stand-in for a game's server, for the relay node stand-in to reach (see README): on TCP and
 * UDP on one port of this machine it answers each read or datagram with "echo: " and what it got.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer implements Closeable {
    private static final byte[] PREFIX = "echo: ".getBytes(StandardCharsets.UTF_8);

    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public GameServer() throws IOException {
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort()));
        Threads.acceptEach(tcp, "game", new Threads.Link() {
            @Override
            public void serve(Socket socket) {
                answer(socket);
            }
        });
        Threads.start("game udp", new Runnable() {
            @Override
            public void run() {
                datagramLoop();
            }
        });
    }

    public InetSocketAddress address() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort());
    }

    private static void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(answerTo(buffer, n));
            }
        } catch (IOException ignored) {
        }
    }

    private void datagramLoop() {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] answer = answerTo(buffer, packet.getLength());
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] answerTo(byte[] data, int length) {
        byte[] answer = new byte[PREFIX.length + length];
        System.arraycopy(PREFIX, 0, answer, 0, PREFIX.length);
        System.arraycopy(data, 0, answer, PREFIX.length, length);
        return answer;
    }

    @Override
    public void close() {
        Threads.closeQuietly(tcp);
        udp.close();
    }
}
