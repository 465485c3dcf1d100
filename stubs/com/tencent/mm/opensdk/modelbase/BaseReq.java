/*
 * Plain stand-in for the WeChat OpenSDK (a sign-in service, not rebuilt here). See README.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
