/*
 * Plain stand-in for the HTProtect anti-cheat SDK (a protection service, not rebuilt here): it
 * logs under the tag "HTProtect" the role info it is handed. See README.
 */
package com.netease.htprotect;

import android.content.Context;
import android.util.Log;

public class HTProtect {

    public static void setRoleInfo(Context context, String roleId, String roleName, String account, String server,
            String gameJson) {
        Log.i("HTProtect", "role " + roleId + " " + roleName + " " + account + " " + server + " " + gameJson);
    }
}
