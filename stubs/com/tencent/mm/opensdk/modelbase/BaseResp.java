/*
 * Plain stand-in for the WeChat OpenSDK (a sign-in service, not rebuilt here). See README.
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * A result WeChat hands back to the app: the command it answers and an error code.
 */
public class BaseResp {
    public int errCode;
    private final int type;

    /**
     * In the OpenSDK, BaseResp is abstract and each subclass supplies getType.
     */
    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}
