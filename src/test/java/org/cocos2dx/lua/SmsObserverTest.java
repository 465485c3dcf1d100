package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsObserverTest {

    /**
     * An SMS inbox holding two messages, the newest first.
     */
    public static class Inbox extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"body", "date"});
            cursor.addRow(new Object[]{"Your code is 482913, valid for 5 minutes", 2L});
            cursor.addRow(new Object[]{"Your code is 111111", 1L});
            return cursor;
        }

        /**
         * The remaining operations are required by ContentProvider and do nothing here.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newestInboxCodeReachesTheHandlerOnlyWithTheSmsPermission() {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // The observer gets the application, whose permissions the shadow grants further down.
        SmsObserver observer = new SmsObserver(RuntimeEnvironment.getApplication(), handler);

        observer.onChange(false, Uri.parse("content://sms/inbox"));
        // Idling delivers anything the observer sent to the handler before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        observer.onChange(false, Uri.parse("content://sms/raw"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());

        observer.onChange(false, Uri.parse("content://sms/inbox"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        // what must be 1 and obj the string "482913", taken from the first row.
        assertEquals(1, messages.get(0).what);
        assertEquals("482913", messages.get(0).obj);
    }
}
