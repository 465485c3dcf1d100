/*
 * Plain stand-in for the SDK's trace report server (see README). It listens on this machine and
 * keeps each frame it receives: a 2-byte length of the whole frame, a 2-byte type, then the trace.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReportServer implements Closeable {
    private final ServerSocket server;
    private final BlockingQueue<String> traces = new LinkedBlockingQueue<>();

    public ReportServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Threads.acceptEach(server, "report", new Threads.Link() {
            @Override
            public void serve(Socket socket) {
                receive(socket);
            }
        });
    }

    /**
     * The next trace received, waiting at most timeoutMs; null if none came.
     */
    public String poll(long timeoutMs) throws InterruptedException {
        return traces.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void receive(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int length = in.readUnsignedShort();
                in.readUnsignedShort();
                byte[] trace = new byte[length - 4];
                in.readFully(trace);
                traces.add(new String(trace, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the reporter closed its link
        }
    }

    @Override
    public void close() {
        Threads.closeQuietly(server);
    }
}
