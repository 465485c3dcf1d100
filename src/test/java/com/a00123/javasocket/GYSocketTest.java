/*
 * Checks GYSocket.init under Robolectric. A rejected app id reports a status code and keeps the
 * earlier id, each init form sets SDKConfig's app id and environment, and invalid arguments throw.
 */
package com.a00123.javasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.a00123.javasocket.access.SocketConfig;
import com.a00123.javasocket.net.status.StatusCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GYSocketTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void badIdReports2001AndKeepsTheAppId() {
        final List<Integer> codes = new ArrayList<>();
        // Collects every status code so the test can check that only one was reported.
        GYSocket.setFailureCallBack(new StatusCallback() {
            @Override
            public void onStatus(int statusCode) {
                codes.add(statusCode);
            }
        });
        GYSocket.init(context, 77);
        // Zero is rejected: the id stays 77, 2001 is reported once, and isInit stays true from the
        // first call.
        GYSocket.init(context, 0);
        assertEquals(Integer.valueOf(77), SDKConfig.AppID);
        assertEquals(1, codes.size());
        assertEquals(2001, (int) codes.get(0));
        assertTrue(GYSocket.isInit());
        // Cleared because the callback is static and would keep collecting during later tests.
        GYSocket.setFailureCallBack(null);
    }

    @Test
    public void initFormsSetTheAppIdAndTheEnvironment() {
        // The environment comes from the host, so tcp.staging.example.com gives staging.
        GYSocket.init(context, new SocketConfig(5, "tcp.staging.example.com", "http://ipdist.example"));
        assertEquals(Integer.valueOf(5), SDKConfig.AppID);
        assertEquals("staging", SDKConfig.environmentURL);

        // A localhost host changes the app id but leaves the environment at staging.
        GYSocket.init(context, new SocketConfig(6, "localhost", "http://ipdist.example"));
        assertEquals(Integer.valueOf(6), SDKConfig.AppID);
        assertEquals("staging", SDKConfig.environmentURL);

        GYSocket.init(context, 8, "test");
        assertEquals(Integer.valueOf(8), SDKConfig.AppID);
        assertEquals("test", SDKConfig.environmentURL);
    }

    @Test
    public void badConfigurationsThrow() {
        // Each entry is bad in exactly one way: no config, a null id, a zero id, an empty host or
        // a null URL.
        SocketConfig[] configs = {
                null,
                new SocketConfig(null, "tcp.test.com", "http://a"),
                new SocketConfig(0, "tcp.test.com", "http://a"),
                new SocketConfig(1, "", "http://a"),
                new SocketConfig(1, "tcp.test.com", null),
        };
        for (SocketConfig config : configs) {
            try {
                GYSocket.init(context, config);
                fail("accepted " + config);
            } catch (RuntimeException expected) {
            }
        }
        try {
            // The cast picks the Integer overload so that a null key reaches init.
            GYSocket.init(context, (Integer) null, "test");
            fail("accepted a null key");
        } catch (RuntimeException expected) {
        }
    }
}
