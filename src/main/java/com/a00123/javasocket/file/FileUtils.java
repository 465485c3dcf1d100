/*
 * Static helpers that move data between streams, byte arrays, strings, bitmaps and files on the
 * local file system, creating missing parent directories where needed. Failures are reported
 * through return values rather than exceptions. Write and copy methods give a byte length or -1,
 * createFile and the read methods give null, and deleteFile, deleteDirectory, renameFile and
 * saveBitmap give false. deleteFile and deleteDirectory first rename their target through
 * renameToTmp and then delete it under the temporary name, and directory deletion recurses through
 * subdirectories.
 */
package com.a00123.javasocket.file;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * 将流数据写入文件
     *
     * @param in   文件流
     * @param path 文件路径
     * @return 文件大小
     */
    public static long writeStream(InputStream in, String path) {
        FileOutputStream out = null;

        // getParentFile is null for a bare file name, which is written in the working directory.
        File outFile = new File(path);
        if (outFile.getParentFile() != null && !outFile.getParentFile().exists()) {
            outFile.getParentFile().mkdirs();
        }
        try {
            // Returns false without error when the file already exists; the FileOutputStream below
            // then truncates it, so the stream replaces any old content.
            outFile.createNewFile();

            out = new FileOutputStream(outFile);
            // Copies in chunks of up to 8091 bytes until read returns -1; with full reads, a
            // 20000-byte stream is written as 8091, 8091 and 3818 bytes.
            byte[] buf = new byte[8091];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            return outFile.length();

        } catch (IOException e) {
            // A partial output file is removed, so a failed copy does not leave a truncated file
            // at path.
            if (outFile.exists()) {
                outFile.delete();
            }
            return -1;
        } finally {
            try {
                // The input stream is closed here in every case, so callers cannot reuse it after
                // this call.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 取得文件大小
     *
     * @param path
     * @return
     */
    public static long getFileSize(String path) {
        // An empty path or a missing file gives -1, which keeps it apart from the 0 of an existing
        // empty file.
        if (TextUtils.isEmpty(path))
            return -1;
        File file = new File(path);
        if (!file.exists())
            return -1;
        return file.length();
    }

    /**
     * 使用NIO复制文件
     *
     * @param oldPath
     * @param newPath
     * @return
     */
    public static long copyFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            return -1;
        }
        File sourceFile = new File(oldPath);
        if (!sourceFile.exists())
            return -1;

        // Copying a file onto its own path is skipped and reports the source length.
        if (oldPath.equals(newPath))
            return sourceFile.length();

        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        try {
            srcChannel = new FileInputStream(sourceFile).getChannel();
            // createFile returns null on failure, and the copy returns -1.
            File destFile = createFile(newPath);
            // Returning here still runs the finally block, which closes the source channel opened
            // above.
            if (destFile == null)
                return -1;
            destChannel = new FileOutputStream(destFile).getChannel();

            // Each pass flips the buffer to drain what was read and then clears it for the next
            // read; a 10000-byte file fills it with 4096, 4096 and 1808 bytes before read returns
            // -1.
            ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
            while (srcChannel.read(buffer) != -1) {
                ((Buffer) buffer).flip();
                destChannel.write(buffer);
                ((Buffer) buffer).clear();
            }
            // The source length is reported as the copied size.
            return sourceFile.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                if (srcChannel != null)
                    srcChannel.close();
                if (destChannel != null)
                    destChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 将字节数据写入文件
     *
     * @param buffers
     * @param path
     * @return
     */
    public static long writeBytes(byte[] buffers, String path) {
        if (TextUtils.isEmpty(path))
            return -1;
        File file = new File(path);
        // Unlike writeStream, a bare file name without a directory part is rejected with -1.
        if (file.getParentFile() == null)
            return -1;

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            if (!file.exists())
                file.createNewFile();

            // Overwrites any existing content; a write error closes the file and returns -1.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                outStream.write(buffers);
            } finally {
                outStream.close();
            }
            return file.length();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Renames within the same parent directory to a name built from the current time in
     * milliseconds; if the rename fails the original file is returned, so callers still delete it
     * under its own name.
     */
    private static File renameToTmp(File file) {
        File tmp = new File(file.getParent() + "/" + System.currentTimeMillis() + "_tmp");
        if (file.renameTo(tmp)) {
            return tmp;
        }
        return file;
    }

    /**
     * Writes the bitmap as JPEG at quality 80, replacing any file at path; the parent directory
     * must already exist, or opening the stream throws and false is returned.
     */
    public static boolean saveBitmap(Bitmap b, String path, boolean isRecycle) {
        if (b == null || TextUtils.isEmpty(path))
            return false;
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(path);
            bos = new BufferedOutputStream(fos);
            boolean saved = b.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            // Closing flushes the buffer, so a failed flush reports the save as failed.
            bos.close();
            return saved;
        } catch (IOException e) {
            return false;
        } finally {
            if (bos != null) {
                try {
                    // This close matters on the exception path, where the close inside the try
                    // block was skipped.
                    bos.close();
                } catch (IOException e) {
                }
            }
            // Recycling sits in finally, so with isRecycle the bitmap is released whether or not
            // the save succeeded.
            if (isRecycle) {
                b.recycle();
            }
        }
    }

    /**
     * Returns false when path does not exist. When path is a plain file, listFiles gives null,
     * result stays true and the file itself is deleted.
     */
    private static boolean deleteDir(String path, boolean isRename) {
        File dir = new File(path);
        boolean result = false;
        if (dir.exists()) {
            if (isRename) {
                // Later steps work on the renamed directory, so its entries are no longer
                // reachable under the old path.
                dir = renameToTmp(dir);
            }

            File[] children = dir.listFiles();
            result = true;
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Nested directories are deleted without renaming, and their outcome does
                        // not change result; result turns false only when a plain file directly in
                        // this directory fails to delete.
                        deleteDir(child.getPath(), false);
                    } else {
                        if (!child.delete()) {
                            result = false;
                        }
                    }
                }
            }
        }

        // The directory itself is removed only when every plain file in it was deleted.
        if (result) {
            dir.delete();
        }

        return result;
    }

    /**
     * 将字符串写入文件
     *
     * @param path
     * @param data
     * @return
     */
    public static long writeString(String path, String data) {
        // Encodes with the platform default charset; null data throws NullPointerException.
        return writeBytes(data.getBytes(), path);
    }

    /**
     * 创建文件File对象
     *
     * @param path 全路径，具体到文件名
     * @return
     */
    public static File createFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            // createNewFile returns false for an existing file, which is still returned unchanged
            // with its old content.
            file.createNewFile();
            return file;
        } catch (IOException e) {
            // Removes anything left after a failed creation before reporting null.
            if (file.exists()) {
                file.delete();
            }
            return null;
        }
    }

    /**
     * 重命名文件，文件不存在，则返回false
     *
     * @param oldPath
     * @param newPath
     * @return
     */
    public static boolean renameFile(String oldPath, String newPath) {
        if (!TextUtils.isEmpty(oldPath) && !TextUtils.isEmpty(newPath)) {
            File oldFile = new File(oldPath);
            // Only existing regular files are renamed; directories and missing paths give false.
            if (oldFile.exists() && oldFile.isFile()) {
                File newFile = new File(newPath);
                // A target without a directory part is rejected.
                if (newFile.getParentFile() == null)
                    return false;

                if (!newFile.getParentFile().exists()) {
                    newFile.getParentFile().mkdirs();
                }

                // The result is File.renameTo's own success flag.
                return oldFile.renameTo(newFile);
            }
        }

        return false;
    }

    /**
     * 读取文件，返回byte数组，文件不存在时返回null
     *
     * @param path
     * @return
     */
    public static byte[] readBytes(String path) {
        try {
            File file = new File(path);
            // The buffer is sized from the file length taken before opening, so the loop expects
            // exactly that many bytes.
            int length = (int) file.length();
            byte[] buffer = new byte[length];

            // A missing path throws FileNotFoundException here, and the catch below turns it into
            // null.
            FileInputStream inputStream = new FileInputStream(file);
            int index = 0;
            try {
                do {
                    // Each read may return fewer bytes, so the loop continues until length reaches 0.
                    // An empty file still does one read of 0 bytes; a file that shrinks gives null.
                    int count = inputStream.read(buffer, index, length);
                    if (count == -1)
                        throw new EOFException();
                    // For example, a 10-byte file read as 6 and then 4 bytes moves index to 6 with
                    // length 4, then to 10 with length 0, which ends the loop.
                    index += count;
                    length -= count;
                } while (length != 0);
            } finally {
                inputStream.close();
            }

            return buffer;
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * 读取文件，返回字符串数据，文件不存在时返回null
     *
     * @param path
     * @return
     */
    public static String readString(String path) {
        // Existence is checked first, so a missing file returns null; the bytes are decoded with
        // the platform default charset.
        if (fileExists(path)) {
            byte[] buffers = readBytes(path);
            return new String(buffers);
        }
        return null;
    }

    /**
     * 删除文件，文件不存在则返回flase
     *
     * @param path
     * @return
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            // Deletes under the temporary name; a non-empty directory fails to delete and stays
            // under that temporary name.
            File tmp = renameToTmp(file);
            return tmp.delete();
        }
        return false;
    }

    /**
     * 退出时删除指定文件
     *
     * @param path
     */
    public static void deleteOnExit(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            // Only files that exist now are registered; deletion happens when the virtual machine
            // terminates normally.
            file.deleteOnExit();
        }
    }

    /**
     * 删除目录，将目录重命名为临时目录进行删除
     *
     * @param path
     * @return
     */
    public static boolean deleteDirectory(String path) {
        // Renames the directory before emptying it and then deletes it; the result follows
        // deleteDir.
        return deleteDir(path, true);
    }

    /**
     * 文件是否存在
     *
     * @param path
     * @return
     */
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
