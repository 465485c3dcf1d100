/*
 * Part of the plain stand-ins for the SDK's servers (see README): reads the SDK's packets, a
 * 16-byte header (body length in bytes 0-3, command in bytes 8-9, both big-endian) and a body.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

final class Packets {
    static final short LOGIN = 1000;
    static final short INFO = 1004;
    static final short IP_LIST = 1005;
    static final short SPECIAL_LIST = 1012;

    private Packets() {
    }

    /**
     * Reads one packet from the stream and returns its command.
     */
    static short readCommand(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[16];
        data.readFully(header);
        data.readFully(new byte[ByteBuffer.wrap(header).getInt(0)]);
        return ByteBuffer.wrap(header).getShort(8);
    }

    /**
     * The command of a packet that came whole in one datagram, or -1 if it is not one.
     */
    static short command(byte[] datagram, int length) {
        if (length < 16 || ByteBuffer.wrap(datagram).getInt(0) != length - 16) {
            return -1;
        }
        return ByteBuffer.wrap(datagram).getShort(8);
    }
}
