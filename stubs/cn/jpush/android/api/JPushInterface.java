/*
 * Plain stand-in for the JPush push-notification SDK (a push service, not rebuilt here): it logs
 * under the tag "JPush" what it is handed. See README.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";

    public static void setChannel(Context context, String channel) {
        Log.i(TAG, "channel " + channel);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        Log.i(TAG, "alias #" + sequence + " " + alias);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        Log.i(TAG, "tags #" + sequence + " " + tags);
    }
}
