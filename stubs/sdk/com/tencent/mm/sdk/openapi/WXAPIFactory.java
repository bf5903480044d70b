/*
 * Stand-in for the WeChat SDK's factory (WeChat is a host app and a billing service, not rebuilt
 * here). WeChat counts as installed only when its package com.tencent.mm is on the phone; a request
 * goes out only then and once an app id is registered, and nothing ever comes back paid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String TAG = "WXAPI";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                Log.i(TAG, "registerApp " + id);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(PayReq req) {
                if (!isWXAppInstalled() || registeredAppId == null) {
                    return false;
                }
                Log.i(TAG, "sendReq appId=" + req.appId + " partnerId=" + req.partnerId + " prepayId="
                        + req.prepayId + " nonceStr=" + req.nonceStr + " timeStamp=" + req.timeStamp
                        + " package=" + req.packageValue + " sign=" + req.sign);
                return true;
            }
        };
    }
}
