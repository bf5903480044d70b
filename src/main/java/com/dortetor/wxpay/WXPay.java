/*
 * Starts a WeChat in-app payment from an order model. pay copies the order fields into a PayReq,
 * signs them with getNewSign, and sends the request only when isWXPaySupport finds WeChat
 * installed and supporting the API. getNewSign sorts the non-empty parameters by key, joins them
 * as key=value pairs, appends the API key, hashes the result with md5 and uppercases it. pay and
 * isWXPaySupport each create and register their own IWXAPI instance. The class keeps no fields, so
 * calls share no state.
 */
package com.dortetor.wxpay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dortetor.wxpay.model.WXOrderModel;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

public class WXPay {
    static public void pay(Context context, WXOrderModel wxOrder) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER");
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        
        PayReq req = new PayReq();
        req.appId           = wxOrder.getAppId();
        req.partnerId       = wxOrder.getPartnerId();
        req.prepayId        = wxOrder.getPrepayId();
        req.nonceStr        = wxOrder.getNonceStr();
        req.timeStamp       = wxOrder.getTimeStamp();
        req.packageValue    = wxOrder.getPackageValue();
        // The sign is computed locally from the same seven order fields copied above, so the
        // request fields and getNewSign must stay in step.
        req.sign            = getNewSign(wxOrder);
        req.extData         = wxOrder.getExtData();
        // Logs every request field, including the computed sign, under the tag ContentValues.
        Log.d("ContentValues", "weixinpay: appId" + req.appId);
        Log.d("ContentValues", "weixinpay: partnerId" + req.partnerId);
        Log.d("ContentValues", "weixinpay: prepayId" + req.prepayId);
        Log.d("ContentValues", "weixinpay: nonceStr" + req.nonceStr);
        Log.d("ContentValues", "weixinpay: timeStamp" + req.timeStamp);
        Log.d("ContentValues", "weixinpay: packageValue" + req.packageValue);
        Log.d("ContentValues", "weixinpay: sign" + req.sign);
        Log.d("ContentValues", "weixinpay: extData" + req.extData);
        // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
        if (isWXPaySupport(context)) {
            // The Boolean returned by sendReq is only logged; this method returns nothing about
            // the outcome.
            Boolean b = api.sendReq(req);
            Log.d("ContentValues", "weixin aaa: "+b);
        } else {
            // When WeChat is missing or cannot handle the API, the user sees a long toast and no
            // request is sent.
            Toast.makeText(context, "不支持微信支付", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when both isWXAppInstalled and isWXAppSupportAPI report true; for example,
     * installed but not supporting the API gives false.
     */
    static public boolean isWXPaySupport(Context context) {
        boolean isPaySupported = false;
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);
        wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
        boolean isWXAppInstalled = wxApi.isWXAppInstalled();
        boolean isWXAppSupportAPI = wxApi.isWXAppSupportAPI();
        if (isWXAppInstalled && isWXAppSupportAPI) {
            isPaySupported = true;
        }

        return isPaySupported;
    }

    static public String getNewSign(WXOrderModel wxOrder){
        String appId = wxOrder.getAppId();
        String partnerId = wxOrder.getPartnerId();
        String prepayId = wxOrder.getPrepayId();
        String nonceStr = wxOrder.getNonceStr();
        String timeStamp = wxOrder.getTimeStamp();
        String packageValue = wxOrder.getPackageValue();
        String extData = wxOrder.getExtData();

        // Keys are the lower-case parameter names used in the signed string, not the getter names,
        // and extdata is included as well.
        HashMap<String, String> signParams = new HashMap<String, String>();
        signParams.put("appid", appId);
        signParams.put("partnerid", partnerId);
        signParams.put("prepayid", prepayId);
        signParams.put("noncestr", nonceStr);
        signParams.put("timestamp", timeStamp);
        signParams.put("package", packageValue);
        signParams.put("extdata", extData);

        // 根据key排序params，这里要注意，key为partnerid而不是partnerId
        String[] keys = signParams.keySet().toArray(new String[0]);
        // Sorts the keys in String natural order, giving appid, extdata, noncestr, package,
        // partnerid, prepayid, timestamp.
        Arrays.sort(keys);

        // 把非空参数拼接成字符串
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            String v = signParams.get(k);
            // A null or empty value drops its key as well, so absent fields leave no trace in the
            // signed string.
            if(!TextUtils.isEmpty(v)&&v!=null){
                sb.append(k).append("=").append(signParams.get(k)).append("&");
            }
        }
        String pingjie = sb.toString();
        // Drops the final '&' left after the last pair; for example, with only appid=A and
        // noncestr=N non-empty, 'appid=A&noncestr=N&' becomes 'appid=A&noncestr=N'.
        pingjie = pingjie.substring(0,pingjie.length()-1);
        System.out.println("pingjie:"+pingjie);
        // The API key is appended after the sorted pairs as key=..., outside the sort, so it
        // always comes last.
        String bizString = pingjie + "&key=" + "WX_API_KEY_PLACEHOLDER";
        // 把strBuilder转换成MD5字符串
        String md5String = md5(bizString).toUpperCase();

        System.out.println("weixinsign:"+md5String);
        return md5String;
    }

    // 将参数拼接成的字符串转换成MD5
    static public String md5(String str) {
        String tempStr = null;
        try {
            // Hashes str.getBytes(), which uses the platform default charset, so the digest of
            // non-ASCII text depends on that charset.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] b = md5.digest();
            int i = 0;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so negative values are shifted into 0..255: byte -1
                // becomes 255 and prints 'ff', while byte 10 prints '0a' because of the leading
                // zero, keeping every byte at two hex digits.
                if (i < 0) i += 256;
                if (i < 16) buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            tempStr = buf.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // The catch block leaves tempStr unset, so the result is null if MD5 is unavailable.
        return tempStr;
    }
}
