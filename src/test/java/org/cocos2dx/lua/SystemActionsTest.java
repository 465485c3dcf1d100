/*
 * Calls LuaJavaBridge's system actions against a Robolectric-built AppActivity and checks their
 * effects through shadows. These are started intents, toasts and dialogs after the main looper is
 * idled, finishing and process kill, and external-storage state. getNextStartedActivity takes
 * intents off a queue in start order, so each check must follow the order of the calls.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * System actions Lua asks for through LuaJavaBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemActionsTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void openUrlAndInstallApkStartTheirViewers() {
        LuaJavaBridge.openURL("https://example.com/notice");
        // getNextStartedActivity removes the intent it returns, so the next call yields the
        // install intent and not this one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/notice"), view.getData());

        LuaJavaBridge.installApk("/sdcard/game.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file:///sdcard/game.apk", install.getDataString());
    }

    @Test
    public void toastAndActivityIndicatorShowOnTheUiThread() {
        // The duration argument 1 must come out as Toast.LENGTH_LONG.
        LuaJavaBridge.showToast("saved", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The looper is idled before the dialog is read, so work queued for the UI thread has run.
        // The same ProgressDialog object must stop showing after hideActivityIndicator.
        LuaJavaBridge.showActivityIndicator("loading");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator instanceof ProgressDialog);
        assertTrue(indicator.isShowing());
        LuaJavaBridge.hideActivityIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(indicator.isShowing());
    }

    @Test
    public void restartAndExitFinishTheGame() {
        // restartApp must start AppActivity with FLAG_ACTIVITY_CLEAR_TASK set and finish the
        // current activity. The bit mask ignores any other flags.
        LuaJavaBridge.restartApp();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());

        // A fresh activity is built so exitGame has a running one to finish. ShadowProcess records
        // the kill of this process instead of performing it.
        AppActivity next = Robolectric.buildActivity(AppActivity.class).setup().get();
        LuaJavaBridge.exitGame();
        assertTrue(next.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sdCardPathOnlyWhenMounted() {
        // ShadowEnvironment sets the state Environment reports. When mounted, the path must equal
        // the external storage directory. When removed, existSDCard must be false and the path an
        // empty string.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(LuaJavaBridge.existSDCard());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), LuaJavaBridge.getSDCardPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(LuaJavaBridge.existSDCard());
        assertEquals("", LuaJavaBridge.getSDCardPath());
    }
}
