/*
 * Checks IpSelector's path from a node-list answer to one chosen node. parseIpList turns JSON,
 * plain or AES-encrypted and Base64-encoded under the app key, into IpDetail objects carrying the
 * ports of the requested protocol. filterBestNodes and filterBestNodesFor narrow a list to one
 * tier, and groupIpsByNode buckets nodes best first. selectBest picks among connected clients and
 * disconnects them all. Robolectric supplies android.util.Base64 and the context behind the app
 * key.
 */
package com.a00123.javasocket.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.net.connect.BaseSocketClient;
import com.a00123.javasocket.util.AesCipher;
import com.a00123.javasocket.util.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IpSelectorTest {
    /**
     * The list is a JSON string set as the value of "data", not a nested object. The first node
     * carries TCP ports 1 and 2 and UDP ports 3 and 4, and the second carries no ports or load.
     */
    private static final String DATA = "{\"UseType\":0,\"ip_list\":["
            + "{\"node_type\":2,\"node_server_ip\":\"10.0.0.1\",\"CurCon\":3,\"RPort\":1,\"BPort\":2,\"RUdpPort\":3,\"BUdpPort\":4},"
            + "{\"node_type\":1,\"node_server_ip\":\"10.0.0.2\"}]}";

    @Test
    public void parseReadsThePortsOfTheProtocol() throws Exception {
        String answer = new JSONObject().put("data", DATA).toString();
        List<IpDetail> tcp = IpSelector.parseIpList(answer, ProtocolType.TCP_TYPE);
        // IpDetail arguments run node type, load, UseType, then the protocol's two ports and a
        // final zero. Fields missing from the second node come out as 0.
        assertEquals(Arrays.asList(new IpDetail(2, 3, 0, 1, 2, 0, "10.0.0.1"), new IpDetail(1, 0, 0, 0, 0, 0, "10.0.0.2")), tcp);
        IpDetail udp = IpSelector.parseIpList(answer, ProtocolType.UDP_TYPE).get(0);
        assertEquals(3, udp.getRPort());
        assertEquals(4, udp.getBPort());

        // Here "data" is an object with no UseType field, and the parsed node reports UseType 1.
        // The top-level UseType 0 in DATA instead gives 0.
        assertEquals(1, IpSelector.parseIpList("{\"data\":{\"ip_list\":[{\"node_type\":1,\"node_server_ip\":\"a\"}]}}", 0).get(0).getUseType());
        // A node without node_server_ip is dropped. Input that is not JSON, or is empty, yields an
        // empty list rather than an exception.
        assertTrue(IpSelector.parseIpList("{\"data\":{\"ip_list\":[{\"node_type\":1}]}}", 0).isEmpty());
        assertTrue(IpSelector.parseIpList("not json", 0).isEmpty());
        assertTrue(IpSelector.parseIpList("", 0).isEmpty());
    }

    @Test
    public void encryptedListIsDecryptedWithTheAppKey() throws Exception {
        // Pads with spaces to a multiple of 16 bytes, the AES block size, so the plaintext fills
        // whole blocks. The trailing spaces after the JSON must not change the parsed list.
        StringBuilder padded = new StringBuilder(DATA);
        while (padded.length() % 16 != 0) {
            padded.append(' ');
        }
        byte[] cipher = AesCipher.encrypt(padded.toString().getBytes(), CommonUtils.getAppKey().getBytes());
        String answer = new JSONObject().put("is_encrypt", 1).put("data", Base64.encodeToString(cipher, Base64.NO_WRAP)).toString();
        // With is_encrypt set to 1, the decrypted answer must give the same nodes as the plain
        // one.
        assertEquals(IpSelector.parseIpList(new JSONObject().put("data", DATA).toString(), 0), IpSelector.parseIpList(answer, 0));

        String key = CommonUtils.getAppKey();
        // encryptToString and decryptBase64 under the same key return the original text unchanged.
        assertEquals(DATA, AesCipher.decryptBase64(AesCipher.encryptToString(DATA, key), key));
        // Fifteen bytes are not a whole 16-byte block, and such data yields an empty list instead
        // of an exception.
        String broken = new JSONObject().put("is_encrypt", 1).put("data", Base64.encodeToString(new byte[15], Base64.NO_WRAP)).toString();
        assertTrue(IpSelector.parseIpList(broken, 0).isEmpty());
    }

    @Test
    public void filtersKeepTheBestTier() {
        // Two type-3 nodes with loads 5 and 2 and one type-2 node are given. filterBestNodes keeps
        // only the type-3 node with the lower load, "b".
        List<IpDetail> list = Arrays.asList(node(3, 5, 0, "a"), node(3, 2, 0, "b"), node(2, 0, 0, "c"));
        assertEquals(Arrays.asList(list.get(1)), IpSelector.filterBestNodes(list));
        // no other type-3 node has fewer connections than the best one, so the next tier is type 2
        assertEquals(Arrays.asList(list.get(2)), IpSelector.filterBestNodesFor(list, node(3, 0, 0, "b")));
        // With "a" as the current node, "b" has a lower load at the same type and is returned.
        assertEquals(Arrays.asList(list.get(1)), IpSelector.filterBestNodesFor(list, node(3, 5, 0, "a")));

        // Under UseType 1 these results ignore load. The type-3 node wins alone despite load 5,
        // and after it both type-2 nodes come back with loads 9 and 1, while the type-1 node is
        // left out.
        List<IpDetail> multi = Arrays.asList(node(3, 5, 1, "a"), node(2, 9, 1, "b"), node(2, 1, 1, "c"), node(1, 0, 1, "d"));
        assertEquals(Arrays.asList(multi.get(0)), IpSelector.filterBestNodes(multi));
        assertEquals(Arrays.asList(multi.get(1), multi.get(2)), IpSelector.filterBestNodesFor(multi, multi.get(0)));
    }

    @Test
    public void groupsHoldNodesOfOneTypeAndLoad() {
        // The input is unsorted, yet groups come out best first: the two type-3 nodes at load 5,
        // then the type-3 node at load 7, then the type-2 node.
        List<IpDetail> list = new ArrayList<>(Arrays.asList(node(2, 1, 0, "a"), node(3, 7, 0, "d"), node(3, 5, 0, "b"), node(3, 5, 0, "c")));
        List<List<String>> groups = IpSelector.groupIpsByNode(list);
        assertEquals(3, groups.size());
        // Compared as sets because the order inside one group is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), new HashSet<>(groups.get(0)));
        assertEquals(Arrays.asList("d"), groups.get(1));
        assertEquals(Arrays.asList("a"), groups.get(2));
        // Under UseType 1 the different loads do not split the two type-3 nodes, so they share one
        // group.
        List<IpDetail> multi = new ArrayList<>(Arrays.asList(node(3, 7, 1, "a"), node(3, 5, 1, "b")));
        assertEquals(1, IpSelector.groupIpsByNode(multi).size());
    }

    @Test
    public void selectBestSkipsClientsThatDidNotConnectAndClosesAll() {
        // Collects every client whose disconnect ran, in call order.
        final List<BaseSocketClient> closed = new ArrayList<>();
        Map<BaseSocketClient, IpDetail> clients = new HashMap<>();
        IpDetail low = node(1, 0, 0, "low");
        clients.put(client(true, 0L, closed), low);
        // The type-5 node's client never connected, so it is skipped and the lower type-1 node is
        // chosen.
        clients.put(client(false, 0L, closed), node(5, 0, 0, "high"));
        assertSame(low, IpSelector.selectBest(clients));
        // Both clients were disconnected, the winner included, and selectBest also emptied the map
        // it was given.
        assertEquals(2, closed.size());
        // A fresh unconnected client reports false, so the helper's flag does reach the base
        // class.
        assertFalse(client(false, 0L, closed).isConnected());
        assertTrue(clients.isEmpty());

        // same nodeType under UseType 1: the node that connected faster wins
        IpDetail fast = node(3, 0, 1, "fast");
        clients.put(client(true, 400L, closed), node(3, 0, 1, "slow"));
        clients.put(client(true, 5L, closed), fast);
        // Both nodes have type 3, so the elapsed time decides, and 5 beats 400.
        assertSame(fast, IpSelector.selectBest(clients));
    }

    private static IpDetail node(int nodeType, int curCon, int useType, String ip) {
        return new IpDetail(nodeType, curCon, useType, 0, 0, 0, ip);
    }

    /**
     * Builds a client whose connect does nothing and whose disconnect records itself. The instance
     * initializer sets the connected flag and elapsed time before selectBest reads them.
     */
    private static BaseSocketClient client(final boolean connected, final long elapsed, final List<BaseSocketClient> closed) {
        return new BaseSocketClient("host", 1) {
            {
                setConnected(connected);
                setElapsedTime(elapsed);
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
                closed.add(this);
            }
        };
    }
}
