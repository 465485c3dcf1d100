/*
 * Runs each source of the node search against loopback servers: the HTTP and special list tasks,
 * the check of a cached node, a round over cached nodes, the domain probe, and the trace report of
 * a failed search. A failed FetchTask returns null from execute and keeps its result code. setUp
 * clears the TCP node config and the log buffer, so no test sees another test's node or trace.
 */
package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.core.ip.fetch.cache.CacheIpTask;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.core.ip.fetch.task.HttpIpTask;
import com.a00123.javasocket.core.ip.fetch.task.SpecialIpTask;
import com.a00123.javasocket.dns.DomainConnector;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.ip.fetch.FetchTask;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.log.LogBuffer;
import com.koushikdutta.async.AsyncServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.GameServer;
import standin.NodeListServer;
import standin.RelayNode;
import standin.ReportServer;

/**
 * The fallbacks of the node search, their result codes and the trace reports of a failed search.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeSearchTest {
    /**
     * A node list with no entries, served for both lists to reach the empty-list codes.
     */
    private static final String EMPTY = "{\"data\":{\"ip_list\":[]}}";

    @Before
    public void setUp() {
        GYSocket.init(RuntimeEnvironment.getApplication(), 1234, "test");
        ProtocolIpCache.getInstance().resetConfig(ProtocolType.TCP_TYPE);
        LogBuffer.getInstance().clear();
    }

    @Test
    public void httpSourcesGiveTheRelayOrTheirResultCode() throws Exception {
        try (GameServer game = new GameServer();
             RelayNode relay = new RelayNode(game.address(), false);
             NodeListServer nodes = new NodeListServer(NodeListServer.list(false, relay), NodeListServer.list(true, relay))) {
            String special = nodes.httpUrl().replaceAll("getip", "special");
            for (FetchTask<IpDetail> task : new FetchTask[]{
                    new HttpIpTask(nodes.httpUrl(), 3000L, ProtocolType.TCP_TYPE),
                    new SpecialIpTask(special, 3000L, ProtocolType.TCP_TYPE)}) {
                // Each task must pick the relay from the list, giving the loopback address and the
                // relay's rPort.
                IpDetail ip = task.execute();
                assertEquals("127.0.0.1", ip.getIp());
                assertEquals(relay.rPort(), ip.getRPort());
            }
        }
        // the stand-ins are closed, so these sources are unreachable
        String nowhere = "http://localhost:" + ProxyTest.freePort() + "/api/timely/getip";
        assertResult(111, new HttpIpTask(nowhere, 3000L, ProtocolType.TCP_TYPE));
        assertResult(115, new SpecialIpTask(nowhere, 3000L, ProtocolType.TCP_TYPE));
        // Both lists are EMPTY, so the server returns no nodes whichever path each task asks for.
        try (NodeListServer empty = new NodeListServer(EMPTY, EMPTY)) {
            assertResult(113, new HttpIpTask(empty.httpUrl(), 3000L, ProtocolType.TCP_TYPE));
            assertResult(117, new SpecialIpTask(empty.httpUrl(), 3000L, ProtocolType.TCP_TYPE));
        }
    }

    @Test
    public void cacheCheckClosesItsLinkOnceTheNodeAnswers() throws Exception {
        // A TCP node that takes one link: it reads the login, answers 1, then drains until the SDK
        // closes its side.
        try (final ServerSocket node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            final CountDownLatch closed = new CountDownLatch(1);
            new Thread(() -> {
                try (Socket link = node.accept()) {
                    InputStream in = link.getInputStream();
                    in.read(new byte[64]);
                    link.getOutputStream().write(1);
                    // Only end of stream leaves this loop, so the latch falls only when the SDK
                    // closes the link.
                    while (in.read() >= 0) {
                    }
                    closed.countDown();
                } catch (IOException ignored) {
                }
            }).start();
            IpDetail ip = new IpDetail(1, 0, 0, node.getLocalPort(), 0, node.getLocalPort(), "127.0.0.1");
            // obtainIp returns the very IpDetail it was given once the node answers 1.
            assertSame(ip, new CacheIpTask(ip, 1000L, ProtocolType.TCP_TYPE).obtainIp());
            // Waiting on the latch shows that the check closed its link rather than keeping it
            // open.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aCachedRoundThatTimesOutFailsAndReleasesItsClients() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             final DatagramSocket answering = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            final DatagramPacket probe = new DatagramPacket(new byte[64], 64);
            Thread node = new Thread(() -> {
                try {
                    answering.receive(probe);
                    answering.send(new DatagramPacket(new byte[]{1}, 1, probe.getSocketAddress()));
                } catch (IOException ignored) {
                }
            });
            node.start();
            final CountDownLatch failed = new CountDownLatch(1);
            // The round over both nodes fails although one node answers. onFailure has already run
            // by the time addIps returns, as the latch count checked next shows.
            IpCache.getInstance().addIps(ProtocolType.UDP_TYPE, Arrays.asList(
                    new IpDetail(3, 0, 0, silent.getLocalPort(), 0, 0, "127.0.0.1"),
                    new IpDetail(1, 0, 0, answering.getLocalPort(), 0, 0, "127.0.0.2")), new ConnectCallback() {
                @Override
                public void onSuccess(IpDetail ip) {
                }

                @Override
                public void onFailure() {
                    failed.countDown();
                }
            });
            assertEquals(0, failed.getCount());
            // join ensures that probe holds the address of the SDK's client before the socket is
            // connected to it.
            node.join();
            // On a connected datagram socket, an ICMP port-unreachable reply surfaces as
            // PortUnreachableException, which shows that the SDK closed its client.
            answering.connect(probe.getSocketAddress());
            answering.setSoTimeout(200);
            // Each timed-out receive means the client is still open. Ten timeouts of 200 ms each
            // are allowed, and the eleventh fails the test.
            for (int i = 0; ; i++) {
                // a closed socket is let go by the network thread on its next turn
                AsyncServer.getDefault().post(() -> { });
                answering.send(new DatagramPacket(new byte[]{1}, 1));
                try {
                    answering.receive(new DatagramPacket(new byte[1], 1));
                } catch (PortUnreachableException released) {
                    break;
                } catch (SocketTimeoutException open) {
                    assertTrue("the client of the answering node is still open", i < 10);
                }
            }
        }
    }

    @Test
    public void domainProbeWithoutANodeListServerFails() {
        // With no list server running, a probe of the test host and a probe of a name under the
        // reserved example domain each end with their own code.
        assertResult(103, new DomainConnector("getip.test.com", 1000L));
        assertResult(101, new DomainConnector("getip.unknown.example", 1000L));
    }

    @Test
    public void failedSearchIsReportedOrKeptUntilTheNextReport() throws Exception {
        // The trace file path is a private static field, read by reflection so the test can delete
        // the file and watch for it.
        Field path = Class.forName("com.a00123.javasocket.log.TraceReporter").getDeclaredField("TRACE_FILE_PATH");
        path.setAccessible(true);
        final File traceFile = new File((String) path.get(null));
        // Deleted first, so a file seen below can only come from this test's search.
        traceFile.delete();

        // No report server listens yet, so the failed search's trace must be kept in the file.
        failSearch();
        ProxyTest.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return traceFile.exists();
            }
        });

        // Once the report server listens on its fixed port, the next failed search sends two
        // reports: its own trace and the one kept in the file.
        try (ReportServer reports = new ReportServer(39073)) {
            failSearch();
            JSONObject trace = new JSONObject(reports.poll(5000));
            JSONObject kept = new JSONObject(reports.poll(5000));
            // The expected err_code is the codes 103, 101, 111 and 115, asserted elsewhere in this
            // class, written one after another.
            assertEquals("103101111115", trace.getString("err_code"));
            assertEquals(1234, trace.getInt("sdk_key"));
            assertEquals(trace.getString("err_code"), kept.getString("err_code"));
            // The codes match but msg differs, which tells the kept report from the new one.
            assertNotEquals(trace.getString("msg"), kept.getString("msg"));
            // The file is removed once its trace has been sent.
            ProxyTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !traceFile.exists();
                }
            });
        }
    }

    /**
     * Asks for a TCP node while no list server runs, then waits up to 15 s for onFailure.
     */
    private static void failSearch() throws InterruptedException {
        final CountDownLatch failed = new CountDownLatch(1);
        ProtocolIpCache.getInstance().requestIp(ProtocolType.TCP_TYPE, new ConnectCallback() {
            @Override
            public void onSuccess(IpDetail ip) {
            }

            @Override
            public void onFailure() {
                failed.countDown();
            }
        });
        assertTrue(failed.await(15, TimeUnit.SECONDS));
    }

    private static void assertResult(int code, FetchTask<?> task) {
        assertNull(task.execute());
        assertEquals(code, task.getResult());
    }
}
