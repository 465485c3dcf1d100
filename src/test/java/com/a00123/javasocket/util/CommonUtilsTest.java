/*
 * Checks IP caching through CommonUtils and IpCache, keyed by an integer and a CacheKind, plus the
 * byte helpers. Saved values come back while fresh, and clearCache removes every kind for one key.
 * An expired entry, or a raw value written with putCachedValue, reads back as an empty string
 * rather than null.
 */
package com.a00123.javasocket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cachedIpIsKeptForItsShelfLife() {
        CommonUtils.saveCache(context, 1, IpCache.CacheKind.BEST, "10.0.0.1");
        CommonUtils.saveCache(context, 1, IpCache.CacheKind.VALID, "10.0.0.2");
        assertEquals("10.0.0.1", CommonUtils.getCachedIp(context, 1, IpCache.CacheKind.BEST));
        // Key 2 was never saved, so the lookup gives null, unlike the empty string an expired
        // entry gives.
        assertNull(CommonUtils.getCachedIp(context, 2, IpCache.CacheKind.BEST));

        // Clearing key 1 removes both the BEST and the VALID entries.
        CommonUtils.clearCache(context, 1);
        assertNull(CommonUtils.getCachedIp(context, 1, IpCache.CacheKind.BEST));
        assertNull(CommonUtils.getCachedIp(context, 1, IpCache.CacheKind.VALID));
    }

    @Test
    public void expiredOrMalformedEntriesGiveNoIp() {
        // A shelf life of -1 makes every entry for key 3 count as expired from the start.
        IpCache.setShelfLife(context, 3, -1);
        CommonUtils.saveCache(context, 3, IpCache.CacheKind.VALID_LIST, "10.0.0.1,10.0.0.2");
        assertEquals("", CommonUtils.getCachedIp(context, 3, IpCache.CacheKind.VALID_LIST));
        assertEquals("", IpCache.getCachedValue(context, 3, IpCache.CacheKind.VALID_LIST));

        IpCache.putCachedValue(context, 4, IpCache.CacheKind.BEST, "10.0.0.1");
        // The value bypassed saveCache, so getCachedIp does not accept it and gives "".
        assertEquals("", CommonUtils.getCachedIp(context, 4, IpCache.CacheKind.BEST));
    }

    @Test
    public void byteHelpersAreBigEndian() {
        assertEquals(0x1234, CommonUtils.bytesToShort(CommonUtils.shortToBytes((short) 0x1234)));
        assertEquals(0x01020304, java.nio.ByteBuffer.wrap(CommonUtils.intToBytes(0x01020304)).getInt());
        assertEquals(10, CommonUtils.ipToBytes("192.168.0.10")[3]);
        assertEquals(16, CommonUtils.md5Half("device").length());
        // md5Half gives 16 characters for text, but an empty string for empty input.
        assertEquals("", CommonUtils.md5Half(""));
        // An unparsable address gives key 0 rather than an exception.
        assertEquals(0, CommonUtils.generateIpKey("not an ip"));
    }
}
