/*
 * Static stream and file helpers: copying between streams through NIO channels, reading a stream
 * or file fully into bytes or a String, writing a String to a file, draining a stream, and closing
 * resources while ignoring IOException. Strings are converted with the platform default charset in
 * both directions.
 */
package com.example.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class IoUtils {
    public IoUtils() {
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        ReadableByteChannel inputChannel = Channels.newChannel(input);
        WritableByteChannel outputChannel = Channels.newChannel(output);
        copyChannel(inputChannel, outputChannel);
    }

    public static void copyChannel(ReadableByteChannel inputChannel, WritableByteChannel outputChannel) throws IOException {
        // Uses a 16 KiB direct buffer. Compacting after each write keeps any bytes the channel did
        // not take, so partial writes lose nothing, and after end of input the final flip and loop
        // flush the rest. Neither stream is closed.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
        while (inputChannel.read(buffer) != -1) {
            ((Buffer) buffer).flip();
            outputChannel.write(buffer);
            buffer.compact();
        }
        ((Buffer) buffer).flip();
        while (buffer.hasRemaining()) {
            outputChannel.write(buffer);
        }
    }

    /**
     * A null array and null elements are skipped. Only IOException is ignored, so a
     * RuntimeException from close still propagates and stops the loop.
     */
    public static void closeQuietly(Closeable... coses) {
        if (coses == null) {
            return;
        }
        for (Closeable c : coses) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 读取流内容为字节
     * 会close流,无需担心关闭流问题.
     *
     * @param inputStream inputStream to read data.
     * @return 读取到的字节数组
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int len;
        // Reads until end of stream in 1 KiB chunks, then closes the wrapper, which also closes
        // the given stream.
        while ((len = dataInputStream.read(buffer)) != -1) {
            byteStream.write(buffer, 0, len);
        }
        dataInputStream.close();
        return byteStream.toByteArray();
    }

    public static String readString(InputStream inputStream) throws IOException {
        return new String(readBytes(inputStream));
    }

    public static String readFileToString(String filePath) throws IOException {
        return readFileToString(new File(filePath));
    }

    public static String readFileToString(File file) throws IOException {
        // The array is sized once from file.length(), and readFully throws EOFException if the
        // file has become shorter by the time it is read. A missing file reports length 0, and
        // then FileInputStream throws.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new FileInputStream(file));
            dataInputStream.readFully(bytes);
        } finally {
            closeQuietly(dataInputStream);
        }
        return new String(bytes);
    }

    /**
     * Returns null on any IOException, so callers cannot tell a missing file from an unreadable
     * one.
     */
    public static String readFileQuietly(String path) {
        try {
            return readFileToString(new File(path));
        } catch (IOException ignored) {}
        return null;
    }

    public static void writeStringToFile(String filePath, String data) throws IOException {
        writeStringToFile(new File(filePath), data);
    }

    public static void writeStringToFile(File file, String data) throws IOException {
        // Creates any missing parent directories first, then truncates and overwrites the file.
        // The result of mkdirs is not checked, so a failure there surfaces when FileOutputStream
        // opens.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
        try {
            dataOutputStream.write(data.getBytes());
        } finally {
            dataOutputStream.close();
        }
    }

    /**
     * Reads and discards until end of stream; the stream is not closed.
     */
    public static void drain(InputStream inputStream) throws IOException {
        byte[] bytes = new byte[1024];
        while (true) {
            if (inputStream.read(bytes) == -1) break;
        }
    }
}
