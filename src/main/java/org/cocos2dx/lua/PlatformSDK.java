/*
 * Platform-side handlers that LuaJavaBridge.callPlatformFunc dispatches to. Several of them are
 * empty hooks. initToLua builds a pipe-separated "onInit" message and pushes it to Lua; other
 * handlers push messages to Lua or store role data in static fields. showExit uses a static flag
 * so only one exit dialog is open at a time.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lorvenix.sanrenchuanqi.R;

import org.cocos2dx.utils.ActivityUtils;

public class PlatformSDK {
	private static boolean mShowExit = false;

	// 角色信息
	private static String mRoleId;
	private static String mRoleName;
	private static String mRoleLevel;
	private static String mZoneId;
	private static String mZoneName;

	private static String TAG = "Legend";

	public static void testLogin(Activity context, String account) {

	}

	public static void initToLua(Activity context) {
		Log.e(TAG, "Lua初始化完成");
		String vAppSKU = context.getString(R.string.app_sku);
		String platformName = context.getString(R.string.platform_name);
		String platformID = context.getString(R.string.platform_id);
		// Integer.parseInt throws NumberFormatException if the platform_id resource is not
		// numeric.
		int nPlatformID = Integer.parseInt(platformID);
		// The value 9999 means the real id is read from the manifest meta-data "platform_id",
		// which may hold a number or text; without it the resource value stays.
		if (nPlatformID == 9999) {
			ApplicationInfo appInfo = null;
			try {
				appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
				// Meta-data may be absent, or may not contain the key. In both cases platformID
				// keeps its resource value.
				Object metaID = appInfo.metaData == null ? null : appInfo.metaData.get("platform_id");
				if (metaID != null)
					platformID = String.valueOf(metaID);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Lua reads these fields by position: onInit, name, id, sku, OS release, manufacturer,
		// UUID, model, then the login URL.
		String strData = "onInit|" + platformName + "|" + platformID + "|"
				+ vAppSKU + "|" + android.os.Build.VERSION.RELEASE + "|"
				+ android.os.Build.MANUFACTURER +  "|" + YileUtil.getUUID(AppActivity.instance) + "|"
				+ android.os.Build.MODEL + "|"+context.getString(R.string.userlogin_url);

		LuaJavaBridge.pushPlatformFunc(strData);

		// initSDK runs only after Lua has been given the init data.
		initSDK(context);
	}

	public static void initSDK(Activity context) {

	}

	public static void loginSDK(Activity context) {

	}

	public static void reloginSDK(Activity context) {
		// Tells Lua that the account should be switched.
		LuaJavaBridge.pushPlatformFunc("onChangeAccount|true");
	}

	public static void switchToolBar(Activity context, boolean enabled) {

	}

	public static void submitExtendData(final Activity context,
			String strType, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName, String roleGender, String roleJob,
			String roleVip) {
		// Each call overwrites the cached role data. strType, gender, job and VIP level are not
		// kept.
		mRoleId = roleId;
		mRoleName = roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneName = zoneName;

	}

	public static void onLogin(final String name, String roleId) {
	}

	public static void showAlert(Activity context, String msg, int iTime) {
		YileUtil.showToast(context, msg, iTime);
	}

	/**
	 * mShowExit is set while the dialog is shown, so one dialog opens at a time.
	 */
	public static void showExit(Activity context, boolean isForced) {
		if (mShowExit)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("退出游戏");
		builder.setMessage("真的要狠心退出游戏吗？");
		// This button only closes the dialog. The dismiss listener then clears mShowExit.
		builder.setPositiveButton("再玩一会", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton("狠心退出", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mShowExit = false;

				// All tracked activities are finished before the process exits with status 0.
				ActivityUtils.getInstance().finishAllActivity();
				System.exit(0);
			}
		});

		builder.setCancelable(true);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mShowExit = false;
			}
		});
		// The flag is set before show so that a second call while the dialog is open returns at
		// the top.
		mShowExit = true;
		builder.show();
	}
}
