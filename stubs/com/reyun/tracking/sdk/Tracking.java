/*
 * Plain stand-in for the Reyun Tracking analytics SDK (an analytics service, not rebuilt here): it
 * logs under the tag "Tracking" each event it is handed. See README.
 */
package com.reyun.tracking.sdk;

import android.util.Log;

public class Tracking {
    private static final String TAG = "Tracking";

    public static void setRegisterWithAccountID(String accountId) {
        Log.i(TAG, "register " + accountId);
    }

    public static void setLoginSuccessBusiness(String userId) {
        Log.i(TAG, "login " + userId);
    }

    public static void setEvent(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public static void setPayment(String orderId, String paymentType, String currencyType, float amount) {
        Log.i(TAG, "payment " + orderId + " " + paymentType + " " + currencyType + " " + amount);
    }

    public static void setOrder(String orderId, String currencyType, float amount) {
        Log.i(TAG, "order " + orderId + " " + currencyType + " " + amount);
    }
}
