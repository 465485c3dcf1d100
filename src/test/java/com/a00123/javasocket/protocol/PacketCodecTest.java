/*
 * Checks PacketCodec's 16-byte header by building packets and reading fields back with ByteBuffer,
 * which is big-endian. The body length sits at offset 0, the app ID at 4, command and status are
 * read through the codec getters, one byte sits at 12 and a short at 13, and the body starts at
 * 16. It also checks checkHeader's result classes, the login and info bodies, and the prefix
 * wrapWithLength adds.
 */
package com.a00123.javasocket.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.util.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    @Test
    public void builtPacketsReadBack() {
        // Set before building, so the header then carries 1234 at offset 4.
        SDKConfig.setAppID(1234);
        byte[] packet = PacketCodec.buildPacketWithCommandAndStatus("body".getBytes(), (short) 1005, (short) 7);
        ByteBuffer header = ByteBuffer.wrap(packet);
        assertEquals(4, header.getInt(0));
        assertEquals(1234, header.getInt(4));
        assertEquals(1005, PacketCodec.getCommand(packet));
        assertEquals(7, PacketCodec.getStatus(packet));
        assertEquals(1, packet[12]);
        // The 4-byte body follows the 16 header bytes unchanged.
        assertEquals("body", new String(packet, 16, 4));

        // A response header is the 16 header bytes alone, and for command 1005 it carries command
        // 1007.
        byte[] response = PacketCodec.buildResponseHeader(packet);
        assertEquals(16, response.length);
        assertEquals(1007, PacketCodec.getCommand(response));
        // A buffer shorter than 16 bytes gives command -1 rather than an exception.
        assertEquals(-1, PacketCodec.getCommand(new byte[15]));
    }

    @Test
    public void checkHeaderSortsTheCodes() {
        // A 1002 packet with a 2-byte body and a 1003 packet with none both give RESULT_RETRY. A
        // 1009 packet gives RESULT_LIMITED, and a plain data packet gives RESULT_ERROR.
        assertEquals(PacketCodec.RESULT_RETRY, PacketCodec.checkHeader(PacketCodec.buildPacketWithCommand(new byte[2], (short) 1002)));
        assertEquals(PacketCodec.RESULT_RETRY, PacketCodec.checkHeader(PacketCodec.buildPacketWithCommand(new byte[0], (short) 1003)));
        assertEquals(PacketCodec.RESULT_LIMITED, PacketCodec.checkHeader(PacketCodec.buildPacketWithCommand(new byte[0], (short) 1009)));
        assertEquals(PacketCodec.RESULT_ERROR, PacketCodec.checkHeader(PacketCodec.buildPacket(new byte[3])));
        byte[] truncated = PacketCodec.buildPacket(new byte[3]);
        // Cutting a 19-byte packet to 18 leaves a body shorter than the length 3 in its header,
        // which is invalid. A 10-byte buffer without a full header is invalid too.
        assertEquals(PacketCodec.RESULT_INVALID, PacketCodec.checkHeader(Arrays.copyOf(truncated, 18)));
        assertEquals(PacketCodec.RESULT_INVALID, PacketCodec.checkHeader(new byte[10]));
    }

    @Test
    public void loginAndInfoPacketsCarryThePortAndTheDevice() throws Exception {
        // The SDK is initialised with the application context, and ANDROID_ID is set so both
        // bodies carry a known device value.
        GYSocket.init(RuntimeEnvironment.getApplication(), 1234);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        for (short command : new short[]{1000, 1004}) {
            byte[] packet = command == 1000 ? PacketCodec.buildLoginPacket((short) 8080) : PacketCodec.buildInfoPacket((short) 8080);
            assertEquals(command, PacketCodec.getCommand(packet));
            // The port is a short at offset 13, and the length at offset 0 must equal the JSON
            // body's byte count.
            assertEquals(8080, ByteBuffer.wrap(packet).getShort(13));
            JSONObject body = new JSONObject(new String(packet, 16, packet.length - 16));
            assertEquals(packet.length - 16, ByteBuffer.wrap(packet).getInt(0));
            assertEquals("device-1", body.getString("IMEI"));
            // client_id is md5Half of the same Android ID that IMEI carries.
            assertEquals(CommonUtils.md5Half("device-1"), body.getString("client_id"));
            assertEquals("Android 3.3.4", body.getString("version"));
        }
    }

    @Test
    public void wrapWithLengthPrefixesTheFrameLengthAndType() {
        byte[] frame = PacketCodec.wrapWithLength("trace".getBytes());
        // The first short, 9, is the whole frame length: 4 prefix bytes plus the 5 bytes of
        // "trace". The second short holds the fixed type 0xa2.
        assertEquals(9, ByteBuffer.wrap(frame).getShort(0));
        assertEquals(0xa2, ByteBuffer.wrap(frame).getShort(2));
        assertArrayEquals("trace".getBytes(), Arrays.copyOfRange(frame, 4, 9));
    }
}
