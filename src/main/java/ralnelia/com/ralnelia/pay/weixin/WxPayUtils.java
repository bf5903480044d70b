/*
 * Starts a WeChat payment for an order and later signals the web page. getOrders stores the
 * context and WebView in static fields and posts the order number with type weixinpay to the
 * GET_CODE endpoint. On a status 200 reply it builds a WXOrderModel from the returned data and
 * hands it to WXPay.pay. reponse then runs showAndroid('1') in the stored WebView, so it depends
 * on getOrders having run first.
 */
package ralnelia.com.ralnelia.pay.weixin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.dortetor.wxpay.WXPay;
import com.dortetor.wxpay.model.WXOrderModel;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ralnelia.com.ralnelia.utils.AsyncHttpUtils;
import ralnelia.com.ralnelia.utils.Const;

public class WxPayUtils {

    private static final int SDK_PAY_FLAG = 1;

    private static String PARTNER;
    private static String SELLER;

    private static String Sign;
    private static String subject;
    private static String body;
    private static String price;
    private static String notify_url;
    private static String extra_common_param;
    private static String OutTradeNo;
    private static int position;
    private static Context context;
    private static WebView webview;
    private static Activity activity;

    public static void getOrders(String user_order_sn, final Context mcontext, Activity mactivity, WebView wV) {
        AsyncHttpUtils asyncHttpUtils = new AsyncHttpUtils() {
            @Override
            public void getSuccessData(JSONObject jsonObject) throws JSONException {
                // An empty data string means no payment info, so nothing happens. A missing data
                // field throws JSONException, which AsyncHttpUtils turns into getPostFailure.
                if (!jsonObject.getString("data").equals("")) {
                    JSONObject js = jsonObject.getJSONObject("data");
                    WXOrderModel wxOrderModel = new WXOrderModel();
                    wxOrderModel.setAppId(js.getString("appid"));
                    wxOrderModel.setPartnerId(js.getString("mch_id"));
                    wxOrderModel.setPrepayId(js.getString("prepay_id"));
                    wxOrderModel.setPackageValue("Sign=WXPay");
                    wxOrderModel.setNonceStr(js.getString("nonce_str"));
                    // Keeps the first ten digits of the millisecond clock, which is whole seconds;
                    // for example 1234567890123 becomes 1234567890.
                    wxOrderModel.setTimeStamp((new Date().getTime()+"").substring(0,10));
                    WXPay.pay(mcontext, wxOrderModel);
                }
            }

            @Override
            public void getOtherData(String message) {
                Toast.makeText(WxPayUtils.context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void getPostFailure() {
                Toast.makeText(WxPayUtils.context, "请求错误,请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        };
        // Set before the request is sent, so the toast callbacks, which read WxPayUtils.context
        // rather than mcontext, find it.
        context=mcontext;
        webview=wV;
        RequestParams params = new RequestParams();
        params.add( "out_trade_no", user_order_sn);
        params.add( "type", "weixinpay");
        Log.d("weixin", "getOrders: "+user_order_sn);
        asyncHttpUtils.HttpPost(Const.GET_CODE, params, "WxpayUtils", "获取支付信息");
    }

    public static void reponse() {
        // post runs the JavaScript call on the WebView's UI thread. webview is null unless
        // getOrders ran earlier.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl("javascript:showAndroid('1');");
            }
        });
    }
}
