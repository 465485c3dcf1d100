/*
 * Part of the plain stand-ins for the SDK's servers (see README).
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class Threads {
    private Threads() {
    }

    static void start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "standin " + name);
        thread.setDaemon(true);
        thread.start();
    }

    interface Link {
        void serve(Socket socket);
    }

    /**
     * Serves each connection the server accepts on a thread of its own, until the server is closed.
     */
    static void acceptEach(final ServerSocket server, final String name, final Link link) {
        start(name, new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        start(name + " link", new Runnable() {
                            @Override
                            public void run() {
                                link.serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
