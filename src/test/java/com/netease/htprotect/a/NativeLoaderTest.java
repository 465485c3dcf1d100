/*
 * Checks, on a Linux host with gcc, that a native library present only inside the app's package
 * file ends up on disk and mapped into the process. The test compiles a one-function shared
 * library and zips it under lib/ and the first supported ABI. It sets that zip as the
 * application's sourceDir and calls c.a with the context and library name. It then looks for the
 * file in the app's private lib directory and for its canonical path in /proc/self/maps.
 */
package com.netease.htprotect.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(NativeLoaderTest.Runner.class)
public class NativeLoaderTest {

    /**
     * Leaves the loader uninstrumented, so that System.loadLibrary searches the system path as on
     * a device instead of doing nothing.
     */
    public static class Runner extends RobolectricTestRunner {
        /**
         * JUnit passes the test class to the runner's constructor.
         */
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Keeps the default configuration and only excludes class c from instrumentation.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass(c.class.getName()).build();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void missingLibraryIsExtractedFromTheApkAndLoaded() throws Exception {
        File source = folder.newFile("probe.c");
        // A single exported function is enough, because the library only has to be loadable.
        Files.write(source.toPath(), "int htp_probe(void) { return 42; }\n".getBytes(StandardCharsets.UTF_8));
        File library = new File(folder.getRoot(), "libhtpprobe.so");
        // inheritIO shows compiler output in the test log. A nonzero exit fails the test before
        // any zip is built.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(), source.getPath())
                .inheritIO().start();
        assertEquals(0, gcc.waitFor());

        File apk = folder.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry path uses Build.SUPPORTED_ABIS[0], the first ABI the test environment
            // reports.
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libhtpprobe.so"));
            zip.write(Files.readAllBytes(library.toPath()));
        }
        Context context = RuntimeEnvironment.getApplication();
        // Pointing sourceDir at the zip makes it the application's package file for the call
        // below.
        context.getApplicationInfo().sourceDir = apk.getPath();

        c.a(context, "htpprobe");

        // The expected copy sits in the app's private "lib" directory under the library's full
        // file name.
        File extracted = new File(context.getDir("lib", Context.MODE_PRIVATE), "libhtpprobe.so");
        assertTrue(extracted.exists());
        String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")), StandardCharsets.UTF_8);
        // A file on disk alone would not prove loading, but its path in /proc/self/maps shows the
        // library is in this process's address space.
        assertTrue("the extracted library is mapped", maps.contains(extracted.getCanonicalPath()));
    }
}
