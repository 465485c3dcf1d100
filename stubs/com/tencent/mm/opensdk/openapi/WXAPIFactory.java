/*
 * Plain stand-in for the WeChat OpenSDK (a sign-in service, not rebuilt here). A result reaches
 * the app as an intent with the extras wx_command_type (ConstantsAPI), wx_errcode and, for a
 * sign-in, wx_code. See README.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    /**
     * Ignores checkSignature, which the OpenSDK uses to check the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int type = intent == null ? 0 : intent.getIntExtra("wx_command_type", 0);
                if (type == 0) {
                    return false;
                }
                BaseResp resp;
                if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("wx_code");
                    resp = auth;
                } else {
                    resp = new BaseResp(type);
                }
                resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_OK);
                Log.i("WXAPI", appId + " result " + type + "/" + resp.errCode);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
