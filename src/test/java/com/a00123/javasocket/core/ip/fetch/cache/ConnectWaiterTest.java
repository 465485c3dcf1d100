/*
 * Tests that a ConnectWaiter over two nodes, "best" with node type 3 and "other" with node type 1,
 * runs its completion callback once per round. The callback fires when the higher node connects,
 * when the lower node connected and the higher one failed, or when both failed.
 */
package com.a00123.javasocket.core.ip.fetch.cache;

import static org.junit.Assert.assertEquals;

import com.a00123.javasocket.ip.model.IpDetail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectWaiterTest {
    /**
     * Counts callback runs. JUnit creates a new test object for each test method, so every test
     * starts from zero.
     */
    private final AtomicInteger done = new AtomicInteger();
    private final Runnable onDone = new Runnable() {
        @Override
        public void run() {
            done.incrementAndGet();
        }
    };

    private ConnectWaiter waiter() {
        return new ConnectWaiter(onDone, new ArrayList<>(Arrays.asList(
                new IpDetail(3, 0, 0, 0, 0, 0, "best"), new IpDetail(1, 0, 0, 0, 0, 0, "other"))));
    }

    @Test
    public void aNodeOfTheFirstGroupEndsTheRound() {
        ConnectWaiter waiter = waiter();
        // A connect from the lower node alone does not end the round while the higher node is
        // still pending.
        waiter.onConnected("other");
        assertEquals(0, done.get());
        waiter.onConnected("best");
        assertEquals(1, done.get());
    }

    @Test
    public void aLaterGroupCountsOnceTheGroupsBeforeItFailed() {
        ConnectWaiter waiter = waiter();
        waiter.onConnected("other");
        // Once the higher node fails, the earlier connect of the lower node is enough to fire the
        // callback.
        waiter.onConnectFailed("best", new Exception());
        assertEquals(1, done.get());
    }

    @Test
    public void theRoundEndsWhenEveryNodeFailed() {
        ConnectWaiter waiter = waiter();
        waiter.onConnectFailed("other", new Exception());
        assertEquals(0, done.get());
        waiter.onConnectFailed("best", new Exception());
        assertEquals(1, done.get());
    }
}
