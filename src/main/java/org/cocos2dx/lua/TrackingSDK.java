/*
 * Static wrappers that Lua calls to forward registration, login, custom-event, order and payment
 * events to the tracking SDK's Tracking class. Each wrapper passes its arguments straight through,
 * without checking or transforming them.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.reyun.tracking.sdk.Tracking;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TrackingSDK {
    private static Cocos2dxActivity mContext = (Cocos2dxActivity)AppActivity.getContext();
    private static String TrackingTag = "TrackingSDK";

    // 注册统计
    public static void Register(String accountId) {
        Log.d(TrackingTag, "Register");

        // 用户注册
        Tracking.setRegisterWithAccountID(accountId);
    }

    // 登录
    public static void Login(String userId) {
        Log.d(TrackingTag, "Login");

        // The user id goes to the SDK as given, with no checks.
        Tracking.setLoginSuccessBusiness(userId);
    }

    // 自定义
    public static void CustomEvent(String eventName) {
        Log.d(TrackingTag, "Login");

        // The event name is forwarded unchanged.
        Tracking.setEvent(eventName);
    }

    // 充值成功
    public static void Pay(String vOrderId, String vPaymentType, String vCurrencyType, float amount) {
        // The currency type and the float amount are passed as given, with no rounding or unit
        // conversion.
        Tracking.setPayment(vOrderId, vPaymentType, vCurrencyType, amount);
    }

    // 下单
    public static void PayOrder(String vOrderId, String vCurrencyType, float amount) {
        // Records an order before payment. It takes the same order id, currency and amount as Pay,
        // but no payment type.
        Tracking.setOrder(vOrderId, vCurrencyType, amount);
    }
}
