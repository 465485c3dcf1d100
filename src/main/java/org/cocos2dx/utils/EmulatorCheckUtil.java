/*
 * Decides between emulator and device from static Build strings alone, and a single match among
 * the markers is enough.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator from a device by the build properties that emulator images carry.
 */
public class EmulatorCheckUtil {

    public static boolean isSimulator(Context context) {
        // The tests are joined by OR, so the first match returns true. Only the last test needs
        // two fields, brand and device, and both must start with generic.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("vbox")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
