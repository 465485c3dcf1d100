/*
 * Part of the plain stand-ins for the SDK's servers (see README).
 */
package standin;

import java.io.Closeable;
import java.io.IOException;

final class Threads {
    private Threads() {
    }

    static void start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "standin " + name);
        thread.setDaemon(true);
        thread.start();
    }

    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
