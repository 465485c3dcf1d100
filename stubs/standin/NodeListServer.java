/*
 * Plain stand-in for the SDK's node-list server (see README). The SDK finds it through the domain
 * getip.<env>.com and probes it on the port CommonUtils.generateIpKey gives for the address, which
 * moves with the minute: it listens on this machine on the ports of every minute of the day it was
 * started. There it answers command 1005 with the relay list and 1012 with the special list; over
 * HTTP it answers a path with "special" in it with the special list, any other with the relay list.
 */
package standin;

import android.util.Base64;

import com.a00123.javasocket.util.AesCipher;
import com.a00123.javasocket.util.CommonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NodeListServer implements Closeable {
    private final byte[] ipList;
    private final byte[] specialList;
    private final List<ServerSocket> probePorts = new ArrayList<>();
    private final HttpServer http;
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * @param ipList      the answer to 1005, as {@link #list} makes it
     * @param specialList the answer to 1012
     */
    public NodeListServer(String ipList, String specialList) throws IOException {
        this.ipList = ipList.getBytes(StandardCharsets.UTF_8);
        this.specialList = specialList.getBytes(StandardCharsets.UTF_8);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int firstPort = CommonUtils.generateIpKey(loopback.getHostAddress())
                - Calendar.getInstance().get(Calendar.MINUTE);
        for (int port = firstPort; port < firstPort + 60; port++) {
            ServerSocket server = new ServerSocket(port, 50, loopback);
            probePorts.add(server);
            Threads.acceptEach(server, "node list", new Threads.Link() {
                @Override
                public void serve(Socket socket) {
                    answer(socket);
                }
            });
        }
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestURI().getPath().contains("special")
                        ? NodeListServer.this.specialList : NodeListServer.this.ipList;
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        http.start();
    }

    /**
     * A list answer holding the given relay nodes, all of node type 1, on this machine; encrypted
     * with the SDK's app key when asked.
     */
    public static String list(boolean encrypted, RelayNode... nodes) {
        try {
            JSONArray ipList = new JSONArray();
            for (RelayNode node : nodes) {
                ipList.put(new JSONObject()
                        .put("node_type", 1)
                        .put("node_server_ip", InetAddress.getLoopbackAddress().getHostAddress())
                        .put("CurCon", 0)
                        .put("RPort", node.rPort())
                        .put("BPort", node.bPort())
                        .put("RUdpPort", node.rUdpPort())
                        .put("BUdpPort", node.bUdpPort()));
            }
            String data = new JSONObject().put("ip_list", ipList).toString();
            if (!encrypted) {
                return new JSONObject().put("data", data).toString();
            }
            StringBuilder padded = new StringBuilder(data);
            while (padded.length() % 16 != 0) {
                padded.append(' ');
            }
            byte[] cipher = AesCipher.encrypt(padded.toString().getBytes(StandardCharsets.UTF_8),
                    CommonUtils.getAppKey().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("is_encrypt", 1).put("data", Base64.encodeToString(cipher, Base64.NO_WRAP)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The HTTP address of the relay list; the special list is at the same address with "getip"
     * replaced by "special", as the SDK derives it.
     */
    public String httpUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/api/timely/getip?key=1";
    }

    /**
     * How many list requests were answered, over TCP and HTTP.
     */
    public int requests() {
        return requests.get();
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            while (true) {
                short command = Packets.readCommand(s.getInputStream());
                if (command == Packets.IP_LIST || command == Packets.SPECIAL_LIST) {
                    requests.incrementAndGet();
                    s.getOutputStream().write(command == Packets.IP_LIST ? ipList : specialList);
                }
            }
        } catch (IOException ignored) {
            // the SDK closed the link
        }
    }

    @Override
    public void close() {
        for (ServerSocket server : probePorts) {
            Threads.closeQuietly(server);
        }
        http.stop(0);
    }
}
