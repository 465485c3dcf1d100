/*
 * Stores per-id cache values and their shelf life in the app's private GameSdk SharedPreferences
 * file, under keys of the form id:name, such as 7:best_ip or 7:ShelfLifeKEY.
 */
package com.a00123.javasocket.util;

import android.content.Context;
import android.content.SharedPreferences;

public class IpCache {

    private static final String SHELF_LIFE_KEY = "ShelfLifeKEY";

    /**
     * Falls back to 3,600,000 ms, one hour, when no shelf life was set for this id.
     */
    public static long getShelfLife(Context context,Integer id) {
        // 获取设置生命周期时间，若没有设置生命周期，则默认一个小时
        return getPreferences(context).getLong(buildShelfLifeKey(id), 1000 * 60 * 60);
    }

    public enum CacheKind {
        BEST("best_ip"), VALID_LIST("valid_list"), VALID("valid");
        String value;
        private CacheKind(String value) {
            this.value = value;
        }
        public final String getValue() {
            return value;
        }
    }
    public static SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("GameSdk", 0);
    }
    public static String getCachedValue(Context context,Integer id,CacheKind kind) {
        return getPreferences(context).getString(buildCacheKey(id,kind), null);
    }
    private static String buildShelfLifeKey(Integer id) {
        return id+":"+SHELF_LIFE_KEY;
    }
    private static String buildCacheKey(Integer id,CacheKind kind) {
        return id+":"+kind.getValue();
    }

    /**
     * commit writes synchronously and blocks the calling thread until the file is saved.
     */
    public static void setShelfLife(Context context,Integer id,long timeMills) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(buildShelfLifeKey(id), timeMills);
        editor.commit();
    }
    /**
     * A null value removes the key, which clearCache relies on.
     */
    public static void putCachedValue(Context context,Integer id,CacheKind kind,String value) {
        String  key = buildCacheKey(id,kind);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }
}
