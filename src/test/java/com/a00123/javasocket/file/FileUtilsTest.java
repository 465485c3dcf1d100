/*
 * Exercises FileUtils inside a temporary folder. The first test writes, reads, copies, renames and
 * deletes files under parent directories that do not exist yet, checking byte counts and
 * existence. The second test checks the failure values: null for unreadable text, -1 for sizes,
 * copies and writes that cannot proceed, and false for a rename from an empty path.
 */
package com.a00123.javasocket.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeReadCopyRenameAndDelete() throws Exception {
        // Directories a and b do not exist yet, and the write must create them and return the 5
        // bytes of "trace".
        String path = folder.getRoot() + "/a/b/trace.txt";
        assertEquals(5, FileUtils.writeString(path, "trace"));
        assertEquals("trace", FileUtils.readString(path));
        assertEquals(5, FileUtils.getFileSize(path));

        String copy = folder.getRoot() + "/c/copy.txt";
        assertEquals(5, FileUtils.copyFile(path, copy));
        assertEquals("trace", FileUtils.readString(copy));

        String moved = folder.getRoot() + "/d/moved.txt";
        assertTrue(FileUtils.renameFile(copy, moved));
        assertFalse(FileUtils.fileExists(copy));

        // writeStream returns the number of bytes taken from the stream, 3 for "abc", and again
        // creates the missing directory e.
        assertEquals(3, FileUtils.writeStream(new ByteArrayInputStream("abc".getBytes()), folder.getRoot() + "/e/s.bin"));

        assertTrue(FileUtils.deleteFile(moved));
        // A second delete of the same file reports false because nothing is left to remove.
        assertFalse(FileUtils.deleteFile(moved));
        assertTrue(FileUtils.deleteDirectory(folder.getRoot() + "/a"));
        assertFalse(new File(folder.getRoot(), "a").exists());
    }

    @Test
    public void missingOrBarePathsAreRefused() {
        assertNull(FileUtils.readString(folder.getRoot() + "/none"));
        assertEquals(-1, FileUtils.getFileSize(folder.getRoot() + "/none"));
        assertEquals(-1, FileUtils.copyFile(folder.getRoot() + "/none", folder.getRoot() + "/x"));
        // A path with no directory part is refused with -1, while the same single byte under the
        // temporary root is written and counted.
        assertEquals(-1, FileUtils.writeBytes(new byte[1], "bare"));
        assertEquals(1, FileUtils.writeBytes(new byte[1], folder.getRoot() + "/file"));
        // The target sits under a regular file, so its parent cannot be a directory and the copy
        // gives -1.
        assertEquals(-1, FileUtils.copyFile(folder.getRoot() + "/file", folder.getRoot() + "/file/copy"));
        assertFalse(FileUtils.renameFile("", "x"));
    }
}
