/*
 * Receives WeChat Open SDK callbacks and forwards their results to Lua global functions through
 * LuaJavaBridge. onCreate and onNewIntent both pass the current intent to the SDK, which then
 * calls onResp or onReq on this activity. Each of those two finishes the activity, so one launch
 * serves one callback.
 */
package com.lorvenix.sanrenchuanqi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvenix.sanrenchuanqi.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaJavaBridge;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public native static void WxAuthCode(final String code);
	public native static void WxAuthCancel();
	public native static void WxShareReward(final int code);
	private IWXAPI api;
	/**
	 * APP_ID and Secret are read while the instance is built, so AppActivity.instance must already
	 * be set when the SDK starts this activity, or construction fails.
	 */
	private String APP_ID = AppActivity.instance.getString(R.string.WxKey);
	private String Secret = AppActivity.instance.getString(R.string.WxSecret);

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.handleIntent(getIntent(), this);   
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent, not the one that first
		// created the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		int errCode  = resp.errCode;
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
		{
			if(errCode == BaseResp.ErrCode.ERR_OK)
			{
				String code = ((SendAuth.Resp)resp).code;
				// A successful login sends Lua-table text such as {code = 'abc' ,appid =
				// '...',secret = '...'} to WxAuthInfo; auth error codes other than cancel send
				// nothing.
				String wxInfo = String.format("{code = '%s' ,appid = '%s',secret = '%s'}",code,APP_ID,Secret);
				LuaJavaBridge.CallLuaGlobalFunctionWithString("WxAuthInfo",wxInfo);
			}
			else if(errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
			{
				LuaJavaBridge.CallLuaGlobalFunctionWithString("WxAuthCancel","");
			}
		}
		if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
		{
			// Share results pass the SDK error code through unchanged, as decimal text.
			LuaJavaBridge.CallLuaGlobalFunctionWithString("WxShareReward",Integer.toString(errCode));
		}

		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}
}
