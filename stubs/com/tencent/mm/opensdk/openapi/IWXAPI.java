/*
 * Plain stand-in for the WeChat OpenSDK (a sign-in service, not rebuilt here). See README.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /**
     * Reads the result carried in the intent and hands it to the handler; false when the intent
     * carries none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
