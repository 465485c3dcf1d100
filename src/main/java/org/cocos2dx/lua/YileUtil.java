package org.cocos2dx.lua;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import org.cocos2dx.utils.ActivityUtils;

import java.io.File;
import java.util.UUID;

/**
 * Device queries and system actions that Lua asks for through LuaJavaBridge. Whatever shows on
 * screen is posted to the UI thread, since Lua calls from the GL thread.
 */
public class YileUtil {
    /**
     * Handed to Lua as plain ints.
     */
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_MOBILE = 2;

    /**
     * Main-looper handler; every change to the screen below is posted through it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside runnables posted to the main thread, so it needs no lock.
     */
    private static ProgressDialog sIndicator;

    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * islong 0 shows a short toast, anything else a long one.
     */
    public static void showToast(final Context context, final String message, final int islong) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, islong == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static synchronized String getUUID(Context context) {
        // Synchronized so that two first calls cannot each store a different id.
        SharedPreferences preferences = context.getSharedPreferences("yile", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes before returning, so the id is stored before it is handed out.
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static String getSystemName() {
        return "Android";
    }

    /**
     * {@link #NET_NONE}, {@link #NET_WIFI} or {@link #NET_MOBILE} for any other connected network.
     */
    public static int getNetState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        // Every connected type other than Wi-Fi, Ethernet included, reports as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
    }

    /**
     * The battery charge in percent, or 0 when the system has not reported it.
     */
    public static int getBatteryState(Context context) {
        // A null receiver reads the sticky broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent rounded down: level 45 of scale 50 gives 90. A scale of 0 or less
        // returns 0 instead of dividing by it.
        return level < 0 || scale <= 0 ? 0 : level * 100 / scale;
    }

    public static void exitGame(Context context) {
        // finish only asks each activity to close; the process is killed right after.
        ActivityUtils.getInstance().finishAllActivity();
        Process.killProcess(Process.myPid());
    }

    public static void showActivityIndicator(final Context context, final String message) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An earlier dialog is dismissed first, so only one shows and none is left without
                // a reference.
                if (sIndicator != null) {
                    sIndicator.dismiss();
                }
                // Indeterminate and not cancellable, so it stays until hideActivityIndicator.
                sIndicator = ProgressDialog.show(context, null, message, true, false);
            }
        });
    }

    public static void hideActivityIndicator(Context context) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after any show posted before it, so a show followed by a hide leaves
                // nothing on screen.
                if (sIndicator != null) {
                    sIndicator.dismiss();
                    sIndicator = null;
                }
            }
        });
    }

    /**
     * Starts the launcher activity in a new task and finishes the running ones.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With NEW_TASK, CLEAR_TASK removes the old task's activities before the launcher starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The process keeps running, unlike exitGame.
        ActivityUtils.getInstance().finishAllActivity();
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean existSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The external storage path, or "" when none is mounted.
     */
    public static String getSDCardPath() {
        // An empty string rather than null, so the caller always gets a string.
        return existSDCard() ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
    }
}
