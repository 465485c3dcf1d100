/*
 * Static bridge that Lua scripts call for platform actions, device and config queries, network and
 * battery state, and third-party SDK calls. Many methods return early when the shared static
 * activity mContext is null. Requests from Lua go through callPlatformFunc, which reads the JSON
 * "func" key and dispatches to PlatformSDK on the UI thread. Replies go back through
 * pushPlatformFunc, which posts to the GL thread and calls the Lua function registered by
 * setPlatfromListener. Until that registration happens, platformListener is 0 and pushed messages
 * are dropped. getUniqueID joins IMEI, Android ID, local IPv4, escaped user agent and an
 * API-level-dependent MAC into one pipe-separated string.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.aliyun.security.yunceng.android.sdk.YunCeng;
import com.lorvenix.sanrenchuanqi.R;
import com.lorvenix.sanrenchuanqi.jpushapi.TagAliasOperatorHelper;
import com.netease.htprotect.HTProtect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.EmulatorCheckUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaJavaBridge {
    /**
     * Set once when the class loads, from AppActivity.getContext(). setContext replaces it, and
     * every static method shares this one activity.
     */
    private static Cocos2dxActivity mContext = (Cocos2dxActivity)AppActivity.getContext();
    /**
     * Lua function handle that pushPlatformFunc calls. 0 means none is registered, so pushed
     * messages are discarded.
     */
    private static int platformListener = 0;
    private static String TAG = "Legend";

    public static void setContext(Cocos2dxActivity context) {
        mContext = context;
    }

    public static  void callPlatformFunc(String values) {
        Log.e(TAG, "---callPlatformFunc--");
        if (mContext == null) {
            return;
        }

        try {
            // Parsing happens on the caller's thread. Malformed JSON or a missing "func" key is
            // caught below, and nothing is dispatched.
            final JSONObject jsonObject = new JSONObject(values);
            final String func = jsonObject.getString("func");

            // The branches run on the UI thread. An unknown func value matches no branch and does
            // nothing.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e(TAG, "---callPlatformFunc is:--->" + func);
                        if (func.equals("login")) {
                            PlatformSDK.loginSDK(mContext);
                        } else if (func.equals("testlogin")) {
                            // optString gives an empty string when "account" is absent, so
                            // testLogin still runs.
                            String account = jsonObject.optString("account");
                            PlatformSDK.testLogin(mContext, account);
                        } else if (func.equals("relogin")) {
                            PlatformSDK.reloginSDK(mContext);
                        } else if (func.equals("showExit")) {
                            PlatformSDK.showExit(mContext, true);
                        } else if (func.equals("pay")) {
                            String goodsName = jsonObject.optString("goodsname");
                            int goodsPrice = jsonObject.optInt("goodsprice");
                            int goodsNumber = jsonObject.optInt("goodsnumber");
                        } else if (func.equals("submitExtendData")) {
                            // This inner catch means a missing role field only logs and skips
                            // submitExtendData, without reaching the outer handler.
                            try {
                                String subType = jsonObject.getString("subType");
                                String roleId = jsonObject.getString("roleId");
                                String roleName = jsonObject.getString("roleName");
                                String roleLevel = jsonObject.getString("roleLevel");
                                String zoneId = jsonObject.getString("zoneId");
                                String zoneName = jsonObject.getString("zoneName");
                                String roleGender = jsonObject.getString("roleGender");
                                String roleJob = jsonObject.getString("roleJob");
                                String roleVip = jsonObject.getString("roleVip");
                                PlatformSDK.submitExtendData(mContext, subType, roleId, roleName, roleLevel, zoneId, zoneName, roleGender, roleJob, roleVip);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (func.equals("alert")) {
                            // getString and getInt throw when "msg" or "time" is absent. The
                            // generic catch of run handles that, and no alert is shown.
                            String msg = jsonObject.getString("msg");
                            int iTime = jsonObject.getInt("time");
                            PlatformSDK.showAlert(mContext, msg, iTime);
                        } else if (func.equals("showToolBar")) {
                            PlatformSDK.switchToolBar(mContext, true);
                        } else if (func.equals("hideToolBar")) {
                            PlatformSDK.switchToolBar(mContext, false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "\u95b8\u621e\u693d\u93c1\u5a43\u798d\u951f\ufffd");
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Json\u941f\u6b19\u7d7e\u940e\u4ecb\u67e8\u5a06\u639d\u5696");
            e.printStackTrace();
        }
    }

    public static void setPlatfromListener(int curListener) {
        Log.e(TAG, "----setPlatfromListener---");
        // The listener must be stored before initToLua runs, because initToLua pushes the onInit
        // message straight away and that message needs a registered handler to reach Lua.
        platformListener = curListener;
        PlatformSDK.initToLua(AppActivity.instance);
    }

    private static int promotionCID = 0;

    public static void pushPlatformFunc(final String dict) {
        if (mContext == null) {
            return;
        }
        // Lua is called on the GL thread. platformListener is read when the runnable runs, not
        // when it is posted.
        mContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (platformListener != 0) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(platformListener, dict);
                }
            }
        });
    }

    /**
     * 判断网络是否连接
     */
    public static int isNetworkConnected() {
        // Returns 1 only when the active network is Wi-Fi or Ethernet. For example, an active
        // mobile-data connection has a type not in networkTypes, so the result is 0.
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
            List<Integer> networkTypes = new ArrayList<Integer>();
            // WiFi
            networkTypes.add(ConnectivityManager.TYPE_WIFI);
            try {
                // 通过反射取得以太网类型 ConnectivityManager.TYPE_ETHERNET，加入判断的网络类型中
                Field ethernetField = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
                int ethernetType = ethernetField.getInt(null);
                networkTypes.add(ethernetType);
            } catch (NoSuchFieldException e) {
                //ignore
            } catch (IllegalAccessException e) {
                // An access failure is rethrown unchecked, so the method does not return in that
                // case.
                throw new RuntimeException(e);
            }
            if (mNetworkInfo != null && networkTypes.contains(mNetworkInfo.getType())) {
                connected = true;
            }
        }


        if (connected) {
            return 1;

        } else {
            return 0;
        }
    }


    public static int getStatusBarHeight(){
        int result = 0;
        // getIdentifier returns 0 when the resource is not found, which leaves the result at 0
        // pixels.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height","dimen", "android");
        if(resourceId > 0){
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static void openURL(String url) {
        if (mContext == null) {
            return;
        }
        YileUtil.openURL(mContext, url);
    }

    public static void showToast(String message, int islong) {
        if (mContext == null) {
            return;
        }
        YileUtil.showToast(mContext, message, islong);
    }

    public static String getConfigString(String config_param) {
        if (mContext == null) {
            return "";
        }

        // Keys that match no branch fall through and return this empty string.
        String ret = "";
        if (config_param.equals("system_code")) {
            // system_code is the UUID from YileUtil. It is the same value that initToLua sends to
            // Lua.
            ret = YileUtil.getUUID(mContext);
            return ret;
        }

        if (config_param.equals("system_name")) {
            ret = YileUtil.getSystemName();
            return ret;
        }

        // 平台名称
        if (config_param.equals("platform_name")) {
            return mContext.getString(R.string.platform_name);
        }

        // 平台标签
        if (config_param.equals("platform_tag")) {
            return mContext.getString(R.string.platform_tag);
        }

        // 平台ID
        if (config_param.equals("platform_id")) {
            return mContext.getString(R.string.platform_id);
        }

        // 业务渠道
        if (config_param.equals("app_sku")) {
            return mContext.getString(R.string.app_sku);
        }

        // 游戏版本
        if (config_param.equals("version")) {
            return mContext.getString(R.string.game_version);
        }

        if (config_param.equals("version_code")) {
            return mContext.getString(R.string.game_version_code);
        }

        if (config_param.equals("assets_code")) {
            // assets_code always answers with an empty string.
            return "";
        }

        if (config_param.equals("device_size")) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Width and height in pixels joined by a bar, for example "1080|1920".
            return dm.widthPixels + "|" + dm.heightPixels;
        }

        return ret;
    }

    public static int getNetState() {
        if (mContext == null) {
            return 0;
        }

        return YileUtil.getNetState(mContext);
    }

    public static int getBatteryState() {
        if (mContext == null) {
            return 0;
        }

        return YileUtil.getBatteryState(mContext);
    }

    public static void exitGame() {
        if (mContext == null) {
            return;
        }

        YileUtil.exitGame(mContext);
    }

    public static void showActivityIndicator(String message) {
        if (mContext == null) {
            return;
        }

        YileUtil.showActivityIndicator(mContext, message);
    }

    public static void hideActivityIndicator() {
        if (mContext == null) {
            return;
        }

        YileUtil.hideActivityIndicator(mContext);
    }

    public static void restartApp() {
        if (mContext == null) {
            return;
        }

        YileUtil.restartApp(mContext);
    }

    public static void installApk(String apkpath) {
        if (mContext == null) {
            return;
        }

        YileUtil.installApk(mContext, apkpath);
    }

    public static boolean existSDCard() {
        return YileUtil.existSDCard();
    }

    public static String getSDCardPath() {
        return YileUtil.getSDCardPath();
    }

    public static void CallLuaGlobalFunctionWithString(final String functionName, final String parameter) {
        if (mContext == null) {
            return;
        }
        
        // Calls the global Lua function with this name, passing the string parameter, on the GL
        // thread.
        mContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, parameter);
            }
        });
    }

    private static String getIMEI()
    {
        String ret = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the method returns "". A null device id or any exception
            // also leaves "".
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            ret = telephonyManager.getDeviceId();
            if (ret == null) {
                ret = "";
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }

    private static String getAndroidID() {
        // A null result is turned into "", so callers always receive a string.
        String android_id = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            android_id = "";
        }

        return android_id;
    }

    private static String getLocalIp() {
        try {
            // Walks every interface and its addresses, returning the first non-loopback IPv4
            // address. It returns "" when there is none or on SocketException.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr =
                     intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress =
                            enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        // 返回第一个非回环的IPv4地址
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * 获取设备 unicode User-Agent
     * 
     */
    private static String getUserAgent() {
        String source = System.getProperty("http.agent");

        StringBuffer userAgent = new StringBuffer();
        for (int i = 0, len = source.length(); i < len; i++) {
            char charAt = source.charAt(i);
            if (charAt > 31 && charAt < 127) {
                userAgent.append(charAt);
            } else {
                userAgent.append(String.format("\\u%04x", (int)charAt));
            }
        }

        return userAgent.toString();
    }

    private static String getMacDefault(Context context) {
        // This fixed default is returned when the context, the WifiManager or the connection info
        // is unavailable. Exceptions from getConnectionInfo are swallowed.
        String mac = "02:00:00:00:00:00";
        if (context == null) {
            return mac;
        }

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return mac;
        }

        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
        }
        if (info == null) {
            return mac;
        }
        mac = info.getMacAddress();
        // A non-empty address is upper-cased with an English locale so the hex letters come out
        // the same on every device.
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }

    private static String getMacFromFile() {
        String WifiAddress = "02:00:00:00:00:00";
        // Takes the first line of the sysfs file. On IOException the default address stays.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
            WifiAddress = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return WifiAddress;
    }

    /**
     * android 7.0 以后通过读取硬件地址获取MAC
     */
    private static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is used. If it is absent the loop ends and the
                // default address is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface with no hardware address gives "", not the default.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder address = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon, and the trailing
                    // colon is then removed. For example, bytes 0x0A and 0x1B give "0A:1B".
                    address.append(String.format("%02X:", b));
                }

                if (address.length() > 0) {
                    address.deleteCharAt(address.length() - 1);
                }
                return address.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "02:00:00:00:00:00";
    }

    public static String getMacAddress(Context context) {
        // 如果是6.0以下，直接通过wifimanager获取
        String mac = "02:00:00:00:00:00";
        // The source depends on the API level: WifiManager below 23, the sysfs file at exactly 23,
        // and the wlan0 interface from 24 onward.
        if (Build.VERSION.SDK_INT < 23) {
            mac = getMacDefault(context);
        } else if (android.os.Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
            mac = getMacFromFile();
        } else if (android.os.Build.VERSION.SDK_INT >= 24) {
            mac = getMacFromHardware();
        }
        return mac;
    }

    public static String getUniqueID() {
        String retVal = "";
        String IMEI = getIMEI();
        Log.d("unique id", "IMEI" + IMEI);
        String AndroidId = getAndroidID();
        Log.d("unique id", "Android ID" + AndroidId);
        retVal = IMEI + "|" + AndroidId;

        String localIp = getLocalIp();
        Log.d("unique id", "IP" + localIp);
        String agent = getUserAgent();
        Log.d("unique id", "UserAgent" + agent);
        retVal = retVal + "|" + localIp + agent;

        Log.d("unique id", localIp + agent);

        String Mac = getMacAddress(mContext);
        Log.d("unique id", "MAC" + Mac);

        retVal = retVal + "|" + Mac;

        Log.d("unique id", retVal);
        return retVal;
    }

    public static boolean checkIsRunningInEmulator()
    {
        return EmulatorCheckUtil.isSimulator(AppActivity.getContext());
    }

    public static boolean hasSimCard() {
        boolean ret = true;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_ABSENT and SIM_STATE_UNKNOWN count as no SIM. Every other state,
        // including locked ones, returns true.
        int simState = telephonyManager.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                ret = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                ret = false;
                break;
        }
        String simStr = ret ? "有SIM卡":"无SIM卡";
        Log.d("try", simStr);
        return ret;
    }

    private static boolean isPad() {
        // True when the screen-size bucket is LARGE or XLARGE.
        return (mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isPadBySize() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int screenWidth  = display.getWidth();
        int screenHeight = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // The diagonal in inches is the hypotenuse of width and height, each divided by its dpi.
        // For example, 1200 px at 300 dpi and 1600 px at 300 dpi give 4 and 5.33 inches, so
        // sqrt(16 + 28.44) ≈ 6.67, which is below 7.
        double x = Math.pow(dm.widthPixels / dm.xdpi,2);
        double y = Math.pow(dm.heightPixels / dm.ydpi,2);

        double screenInches = Math.sqrt(x + y);// 屏幕尺寸

        if (screenInches >= 7.0) {
            return true;
        }
        return false;
    }

    public static boolean checkIsPad() {
        // The size-bucket check runs first, and the physical-diagonal check is the fallback.
        if (isPad()) {
            return true;
        }

        if (isPadBySize()) {
            return true;
        }

        return false;
    }

    public static int getProvidersName(String strNames) {
        Log.v("initArg", strNames);
        int ret = 0;
        // strNames is a pipe-separated list of operator codes. For example, with "46000|46002" and
        // a current operator of "46002", the method returns 1.
        String[] strlist = strNames.split("\\|");
        int listSize = strlist.length;

        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the MCC+MNC string of the registered network. It is compared
        // exactly with each entry.
        String NetworkOperator = telephonyManager.getNetworkOperator();

        System.out.println("NetworkOperator:" + NetworkOperator);

        for (int i = 0; i < listSize; i ++) {
            String strTmp = strlist[i];
            if (NetworkOperator.equals(strTmp)) {
                ret = 1;
                break;
            }
        }

        return ret;
    }

    public static String getChannelID() {
        return mContext.getString(R.string.platform_id);
    }

    public static String getChannelName() {
        return mContext.getString(R.string.platform_name);
    }

    public static String getVersion() {
        // Hard-coded value, not read from the game_version resource that getConfigString uses.
        return "1.17.8";
    }

    public static int getVersionCode() {
        return 1170;
    }

    public static void reportHTPUserInfo(String rid, String rname, String ua, String server, String json) {
        Log.d("HTP", "roleId:" + rid + " roleName:" + rname + " roleAccount:" + ua + " roleServer:" + server + " gameJson:" + json);

        HTProtect.setRoleInfo(AppActivity.instance, rid, rname, ua, server, json);
    }

    public static void JGSetChannel(String channel) {
        JPushInterface.setChannel(AppActivity.instance, channel);
    }

    public static void JGSetAliasAndTags(String alias, String tags) {
        // The alias and the tags each take a fresh number from the shared sequence counter, so the
        // two requests have different sequence numbers.
        TagAliasOperatorHelper.sequence++;

        Log.d("JIGUANG", alias);
        JPushInterface.setAlias(AppActivity.instance, TagAliasOperatorHelper.sequence, alias);

        String[] strArray = tags.split(",");
        // Tags are split on commas, and the set collapses duplicates. For example, "a,b,a" becomes
        // {a, b}.
        Set<String> lstTag = new HashSet<String>(Arrays.asList(strArray));
        Log.d("JIGUANG", lstTag.toString());
        TagAliasOperatorHelper.sequence++;
        JPushInterface.setTags(AppActivity.instance, TagAliasOperatorHelper.sequence, lstTag);
    }

    public static boolean YunCengInit(String login_domain, String report_domain) {
        Log.d("yunceng", "YunCengInit");
        Log.d("yunceng", login_domain);
        Log.d("yunceng", report_domain);
        int ret = YunCeng.initEx(login_domain, report_domain);
        // Only a return code of 0 counts as success. Any other code is logged and reported as
        // false.
        if (ret != 0) {
            Log.d("yunceng", "sdk init failed " + Integer.toString(ret));
            return false;
        } else {
            Log.d("yunceng", "sdk init success");
            return true;
        }
    }

    public static String YunCengGetProxy(String login_domain, String login_ip, String report_domain, String report_ip) {
        int ret = 0;
        Log.d("yunceng", "YunCengGetProxy");
        Log.d("yunceng", login_domain);
        Log.d("yunceng", login_ip);
        Log.d("yunceng", report_domain);
        Log.d("yunceng", report_ip);

        StringBuffer proxy_host = new StringBuffer();
        StringBuffer proxy_port = new StringBuffer();

        // The host and port are written into the two buffers. Only the port is returned, and the
        // host is only logged.
        ret = YunCeng.getProxyTcpByDomain(login_domain, login_ip, report_domain, report_ip, proxy_host, proxy_port);
        if (ret != 0) {
            Log.d("yunceng", "sdk GetProxy failed " + Integer.toString(ret));
            return "";
        } else {
            Log.d("yunceng", "sdk GetProxy success " + proxy_host + ":" + proxy_port);
            return proxy_port.toString();
        }
    }
}
