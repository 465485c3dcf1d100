package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.core.ip.fetch.task.HttpIpTask;
import com.a00123.javasocket.core.ip.fetch.task.SpecialIpTask;
import com.a00123.javasocket.dns.DomainConnector;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.ip.fetch.FetchTask;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.log.LogBuffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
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
                IpDetail ip = task.execute();
                assertEquals("127.0.0.1", ip.getIp());
                assertEquals(relay.rPort(), ip.getRPort());
            }
        }
        // the stand-ins are closed, so these sources are unreachable
        String nowhere = "http://localhost:" + ProxyTest.freePort() + "/api/timely/getip";
        assertResult(111, new HttpIpTask(nowhere, 3000L, ProtocolType.TCP_TYPE));
        assertResult(115, new SpecialIpTask(nowhere, 3000L, ProtocolType.TCP_TYPE));
        try (NodeListServer empty = new NodeListServer(EMPTY, EMPTY)) {
            assertResult(113, new HttpIpTask(empty.httpUrl(), 3000L, ProtocolType.TCP_TYPE));
            assertResult(117, new SpecialIpTask(empty.httpUrl(), 3000L, ProtocolType.TCP_TYPE));
        }
    }

    @Test
    public void domainProbeWithoutANodeListServerFails() {
        assertResult(103, new DomainConnector("getip.test.com", 1000L));
        assertResult(101, new DomainConnector("getip.unknown.example", 1000L));
    }

    @Test
    public void failedSearchIsReportedOrKeptUntilTheNextReport() throws Exception {
        Field path = Class.forName("com.a00123.javasocket.log.TraceReporter").getDeclaredField("TRACE_FILE_PATH");
        path.setAccessible(true);
        final File traceFile = new File((String) path.get(null));
        traceFile.delete();

        failSearch();
        ProxyTest.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return traceFile.exists();
            }
        });

        try (ReportServer reports = new ReportServer(39073)) {
            failSearch();
            JSONObject trace = new JSONObject(reports.poll(5000));
            JSONObject kept = new JSONObject(reports.poll(5000));
            assertEquals("103101111115", trace.getString("err_code"));
            assertEquals(1234, trace.getInt("sdk_key"));
            assertEquals(trace.getString("err_code"), kept.getString("err_code"));
            assertNotEquals(trace.getString("msg"), kept.getString("msg"));
            ProxyTest.await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return !traceFile.exists();
                }
            });
        }
    }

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
