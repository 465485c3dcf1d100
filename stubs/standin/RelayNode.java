/*
 * Plain stand-in for the SDK's relay node (see README). It listens on this machine on two TCP
 * ports (RPort, BPort) and two UDP ports (RUdpPort, BUdpPort). A link's first packet must be the
 * login (1000) or info (1004) packet: it is answered with the one byte 1, or 0 when the node was
 * started to refuse; after a login, the rest of the link's bytes are relayed to the game server and
 * its replies back.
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
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayNode implements Closeable {
    private final InetSocketAddress gameServer;
    private final boolean refuse;
    private final ServerSocket rPort;
    private final ServerSocket bPort;
    private final DatagramSocket rUdpPort;
    private final DatagramSocket bUdpPort;
    private final List<Closeable> links = new ArrayList<>();

    public RelayNode(InetSocketAddress gameServer, boolean refuse) throws IOException {
        this.gameServer = gameServer;
        this.refuse = refuse;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        rPort = new ServerSocket(0, 50, loopback);
        bPort = new ServerSocket(0, 50, loopback);
        rUdpPort = new DatagramSocket(new InetSocketAddress(loopback, 0));
        bUdpPort = new DatagramSocket(new InetSocketAddress(loopback, 0));
        for (ServerSocket server : new ServerSocket[]{rPort, bPort}) {
            Threads.acceptEach(server, "relay", new Threads.Link() {
                @Override
                public void serve(Socket socket) {
                    keep(socket);
                    relay(socket);
                }
            });
        }
        for (final DatagramSocket socket : new DatagramSocket[]{rUdpPort, bUdpPort}) {
            Threads.start("relay udp", new Runnable() {
                @Override
                public void run() {
                    datagramLoop(socket);
                }
            });
        }
    }

    public int rPort() {
        return rPort.getLocalPort();
    }

    public int bPort() {
        return bPort.getLocalPort();
    }

    public int rUdpPort() {
        return rUdpPort.getLocalPort();
    }

    public int bUdpPort() {
        return bUdpPort.getLocalPort();
    }

    private void relay(Socket client) {
        try (Socket c = client) {
            short command = Packets.readCommand(c.getInputStream());
            if (command != Packets.LOGIN && command != Packets.INFO) {
                return;
            }
            c.getOutputStream().write(refuse ? 0 : 1);
            if (refuse) {
                copy(c.getInputStream(), null);
                return;
            }
            try (final Socket game = new Socket(gameServer.getAddress(), gameServer.getPort())) {
                keep(game);
                Threads.start("relay back", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            copy(game.getInputStream(), c.getOutputStream());
                        } catch (IOException ignored) {
                        }
                        Threads.closeQuietly(c);
                    }
                });
                copy(c.getInputStream(), game.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies until the end of the input; a null output drops what is read.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (out != null) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void datagramLoop(final DatagramSocket socket) {
        Map<SocketAddress, DatagramSocket> upstreams = new ConcurrentHashMap<>();
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                final SocketAddress peer = packet.getSocketAddress();
                DatagramSocket upstream = upstreams.get(peer);
                if (upstream != null) {
                    upstream.send(new DatagramPacket(buffer, packet.getLength(), gameServer));
                    continue;
                }
                short command = Packets.command(buffer, packet.getLength());
                if (command != Packets.LOGIN && command != Packets.INFO) {
                    continue;
                }
                socket.send(new DatagramPacket(new byte[]{(byte) (refuse ? 0 : 1)}, 1, peer));
                if (!refuse && command == Packets.LOGIN) {
                    final DatagramSocket link = new DatagramSocket();
                    keep(link);
                    upstreams.put(peer, link);
                    Threads.start("relay udp back", new Runnable() {
                        @Override
                        public void run() {
                            relayBack(link, socket, peer);
                        }
                    });
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void relayBack(DatagramSocket link, DatagramSocket socket, SocketAddress peer) {
        byte[] buffer = new byte[65535];
        while (!link.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                link.receive(packet);
                socket.send(new DatagramPacket(buffer, packet.getLength(), peer));
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized void keep(Closeable link) {
        links.add(link);
    }

    @Override
    public synchronized void close() {
        Threads.closeQuietly(rPort);
        Threads.closeQuietly(bPort);
        rUdpPort.close();
        bUdpPort.close();
        for (Closeable link : links) {
            Threads.closeQuietly(link);
        }
    }
}
