/*
 * Checks IoUtils stream and file helpers, the close helper that swallows failures, and two small
 * holders. ObjectStore is a keyed store with a default on a miss. In ValueList, setValueIfAbsent
 * sets a value only when none is held, and setValue overwrites.
 */
package com.example.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IoUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void streamsAndFilesRoundTrip() throws IOException {
        // The marker in the final byte of 40000 shows that copy reached the end of the stream.
        byte[] big = new byte[40000];
        big[39999] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copy(new ByteArrayInputStream(big), out);
        assertEquals(7, out.toByteArray()[39999]);
        assertEquals("text", IoUtils.readString(new ByteArrayInputStream("text".getBytes())));

        // Directories a and b do not exist, so writeStringToFile must create them.
        File file = new File(folder.getRoot(), "a/b/c.txt");
        IoUtils.writeStringToFile(file, "saved");
        assertEquals("saved", IoUtils.readFileToString(file.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(IoUtils.readFileQuietly(folder.getRoot() + "/missing"));

        ByteArrayInputStream rest = new ByteArrayInputStream(big);
        // drain reads the stream to its end, so the next read returns -1.
        IoUtils.drain(rest);
        assertEquals(-1, rest.read());
    }

    @Test
    public void closeQuietlyClosesEveryOneDespiteFailures() {
        final int[] closed = new int[1];
        Closeable failing = new Closeable() {
            @Override
            public void close() throws IOException {
                closed[0]++;
                throw new IOException("fails");
            }
        };
        // The null entry is skipped and both failing closes still run. Their IOExceptions are
        // swallowed, so the call returns normally.
        IoUtils.closeQuietly(failing, null, failing);
        // A null array is accepted without error and closes nothing.
        IoUtils.closeQuietly((Closeable[]) null);
        assertEquals(2, closed[0]);
    }

    @Test
    public void storeAndListKeepTheirValues() {
        ObjectStore store = new ObjectStore();
        store.put("level", 3);
        assertEquals(Integer.valueOf(3), store.get("level"));
        assertEquals("none", store.getOrDefault("name", "none"));
        store.remove("level");
        assertNull(store.get("level"));

        ValueList<String> list = new ValueList<>();
        list.setValueIfAbsent("first");
        list.setValueIfAbsent("second");
        // The second setValueIfAbsent leaves "first" in place.
        assertEquals("first", list.getValue());
        list.setValue("third");
        assertEquals("third", list.getValue());
    }
}
