/*
 * Loads a native library by name, first through the system loader and, if that fails, from a copy
 * kept in a private app directory that is extracted from the installed APK. a is the entry point:
 * libFile gives the copy's path, and extract opens the APK as a zip, finds the entry for a
 * supported ABI and writes it to that path using copy and closeQuietly. The copy is rewritten
 * whenever the APK file is newer than it. When no matching entry exists, extraction throws an
 * unchecked LibraryNotFoundException that reaches the caller of a.
 */
package com.netease.htprotect.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class c {
    private static final String LIB_DIR = "lib";
    /**
     * Caps both the attempts to open the APK and the extraction passes.
     */
    private static final int MAX_TRIES = 5;
    private static final int BUFFER_SIZE = 4096;

    private static class LibraryNotFoundException extends RuntimeException {
        public LibraryNotFoundException(String message) {
            super(message);
        }
    }

    private c() {
    }

    /**
     * Context.getDir creates the directory if it does not exist yet.
     */
    private static File libDir(Context context) {
        return context.getDir(LIB_DIR, Context.MODE_PRIVATE);
    }

    // Loads the native library, falling back to a copy extracted from the APK.
    public static void a(Context context, String libName) {
        // A null context or empty name returns silently without loading anything.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(libName)) {
            return;
        }

        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            File libFile = libFile(context, libName);
            // A previously extracted file is reused unless the APK is newer. If extraction returns
            // without writing one, the load below throws.
            if (!libFile.exists() || libFile.lastModified() < new File(context.getApplicationInfo().sourceDir).lastModified()) {
                extract(context, libName);
            }
            System.load(libFile.getAbsolutePath());
        }
    }

    /**
     * Close failures are ignored so cleanup in a finally block does not replace the copy's own
     * outcome.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int readCount;
        while ((readCount = input.read(bytes)) != -1) {
            output.write(bytes, 0, readCount);
        }
    }

    private static File libFile(Context context, String libName) {
        // For example "foo" maps to "libfoo.so" on Android, the same file name the APK uses under
        // lib/<abi>/.
        String mappedLibName = System.mapLibraryName(libName);
        File libFile = new File(libDir(context), mappedLibName);
        return libFile;
    }

    // Copies the library for a supported ABI out of the APK, retrying on I/O failures.
    private static void extract(Context context, String libName) {
        ZipFile zipFile = null;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // If all five opens fail, zipFile stays null and nothing is written, so the load in a
            // then throws.
            for (int i = 0; i < MAX_TRIES; ++i) {
                try {
                    zipFile = new ZipFile(new File(applicationInfo.sourceDir), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                }
            }

            if (zipFile == null) {
                return;
            }

            // A pass is repeated only when creating or copying the file fails; a missing entry
            // throws at once instead.
            for (int idx = 0; idx < MAX_TRIES; ++idx) {
                String name = null;
                ZipEntry entry = null;
                // ABIs are tried in the device's preference order and the first match wins; if
                // none matches, name keeps the last path tried, which becomes the exception
                // message.
                if (Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS.length > 0) {
                    for (String abi : Build.SUPPORTED_ABIS) {
                        name = "lib/" + abi + "/" + System.mapLibraryName(libName);
                        entry = zipFile.getEntry(name);
                        if (entry != null) {
                            break;
                        }
                    }
                } else {
                    name = "lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(libName);
                    entry = zipFile.getEntry(name);
                }

                if (entry != null) {
                    File outFile = libFile(context, libName);
                    // Deleting first lets createNewFile make a fresh empty file; a false result
                    // starts another pass.
                    outFile.delete();
                    try {
                        if (!outFile.createNewFile()) {
                            continue;
                        }
                    } catch (IOException ignored) {
                        continue;
                    }
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = zipFile.getInputStream(entry);
                        outputStream = new FileOutputStream(outFile);
                        copy(inputStream, outputStream);
                    } catch (FileNotFoundException ignored) {
                        // Both failures start another pass, and the finally block still closes the
                        // streams before that happens.
                        continue;
                    } catch (IOException ignored) {
                        continue;
                    } finally {
                        closeQuietly(inputStream);
                        closeQuietly(outputStream);
                    }

                    // Readable and executable by everyone, but setWritable(true) grants write
                    // access to the owner only.
                    outFile.setReadable(true, false);
                    outFile.setExecutable(true, false);
                    outFile.setWritable(true);

                    return;
                } else {
                    if (name != null) {
                        throw new LibraryNotFoundException(name);
                    } else {
                        throw new LibraryNotFoundException(libName);
                    }
                }
            }
        } finally {
            // This outer finally closes the zip on every exit, including the return after a copy
            // and a thrown LibraryNotFoundException.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
