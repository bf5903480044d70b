/*
 * Runs an Alipay payment for a page shown in a WebView. getOrders posts the trade number to the
 * server, stores the returned partner, seller, goods, price, notify URL and signature in static
 * fields, and then calls pay. pay builds the quoted order string, adds the server's sign and the
 * RSA sign type, and runs PayTask on a new thread. The result comes back to mHandler, which tells
 * the page through JavaScript on status 9000 and shows a toast otherwise. getOrdersNo separately
 * fetches an order number into OutTradeNo. All state is static, so the last caller's context,
 * activity and WebView are the ones used.
 */
package ralnelia.com.ralnelia.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import ralnelia.com.ralnelia.pay.PayResult;
import ralnelia.com.ralnelia.utils.AsyncHttpUtils;

public class AliPayUtils {
    /**
     * Marks a payment result sent from payThread; mHandler acts only on this value.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Set by getOrders or getOrdersNo and read later by the toasts and PayTask, so one of those
     * calls must run before pay or getSDKVersion.
     */
    private static Context context;
    private static Activity activity;
    private static int position;

    /**
     * Reads the static order fields filled by getOrders; if it is called before they are set,
     * string concatenation puts "null" into the order string.
     */
    public static void pay() {
        String orderInfo = getOrderInfo(subject, body, price, OutTradeNo);
        // Builds, for example, partner="P"&...&_input_charset="utf-8"&sign="S"&sign_type="RSA",
        // with Sign used exactly as received from the server.
        final String payInfo = orderInfo + "&sign=\"" + Sign + "\"&" + getSignType();

        Log.i(AliPayUtils.class.getSimpleName(), "pay payInfo = " + payInfo);

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);
                // The raw result string goes to mHandler instead of being handled on the payment
                // thread, so the toasts and WebView calls run on the handler's thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 显示支付宝SDK版本
     */
    public void getSDKVersion() {
        // An instance method, unlike the rest, but it reads only the static activity and context.
        PayTask payTask = new PayTask(activity);
        String version = payTask.getVersion();
        Toast.makeText(context, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * 创建订单信息
     *
     * @param subject      参数：商品名称
     * @param body         参数：描述
     * @param price        参数：价格
     * @param OutTradeNo   参数：交易号
     */
    private static String getOrderInfo(String subject, String body, String price,String OutTradeNo) {

        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + OutTradeNo + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + notify_url + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // Every value is wrapped in double quotes and joined with '&' in the fixed order above;
        // the last three fields are constants.
        return orderInfo;
    }

    /**
     * get the sign type we use.
     */
    private static String getSignType() {
        // Appended after the sign in pay, so sign_type is the last parameter of payInfo.
        return "sign_type=\"RSA\"";
    }


    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // PayResult parses the raw string that PayTask.pay returned.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    Log.i(AliPayUtils.class.getSimpleName(), "payResult = " + payResult);
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // loadUrl is posted to the WebView's own thread, and the page must define
                        // a JavaScript function showAndroid, which receives '1' on success.
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                webview.loadUrl("javascript:showAndroid('1');");
                            }
                        });
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // Status 8000 only informs the user and leaves the page untouched.
                            Toast.makeText(context, "支付结果确认中", Toast.LENGTH_SHORT)
                                    .show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /*从服务器获得订单的一些信息*/
    private static String PARTNER,SELLER,OutTradeNo,subject,body,price,notify_url,Sign;
    /**
     * Set by getOrders and needed by mHandler on a 9000 result, so getOrders must have run before
     * that result arrives.
     */
    private static WebView webview;

    /**
     * Posts id to /User/buy and keeps only data.order_sn in OutTradeNo; it does not call getOrders
     * or pay itself.
     */
    public static void getOrdersNo(String id, final Context mcontext, final Activity mactivity) {
        context = mcontext;
        activity = mactivity;
        AsyncHttpUtils asyncHttpUtils = new AsyncHttpUtils() {
            @Override
            public void getSuccessData(JSONObject jsonObject) throws JSONException {
                if (!jsonObject.getJSONObject("data").equals("")) {
                    OutTradeNo = jsonObject.getJSONObject("data").getString("order_sn");
                    // A null or empty order_sn ends the callback with no further action.
                    if (OutTradeNo == null || OutTradeNo.equals("")) {
                        return;
                    }
                }
                else {
                    return;
                }
            }

            @Override
            public void getOtherData(String message) {
            }

            @Override
            public void getPostFailure() {
                Toast.makeText(context, "网络连接出错", Toast.LENGTH_SHORT).show();
            }
        };
        RequestParams params = new RequestParams();
        params.add("id", id);
        asyncHttpUtils.HttpPost("/User/buy", params, "AlipayUtils", "获取订单号：");
    }

    /**
     * Records the context, the activity and the WebView, then posts out_trade_no with type alipay
     * to /Pay/getCode, whose response starts the payment.
     */
    public static void getOrders(final String outTradeNo, final Context mcontext, final Activity mactivity, WebView wV) {
        context = mcontext;
        activity = mactivity;
        AsyncHttpUtils asyncHttpUtils = new AsyncHttpUtils() {
            @Override
            public void getSuccessData(JSONObject jsonObject) throws JSONException {
                // Only a non-empty data field leads to payment; an empty one leaves the stored
                // fields unchanged and shows nothing.
                if (!jsonObject.getString("data").equals("")) {
                    JSONObject js = jsonObject.getJSONObject("data");
                    PARTNER = js.getString("partner");
                    SELLER = js.getString("seller_id");
                    // OutTradeNo comes from the argument, not the response, so the order string
                    // carries the number the caller sent.
                    OutTradeNo = outTradeNo;
                    subject = js.getString("subject");
                    body = js.getString("body");
                    price = js.getString("total_fee");
                    notify_url = js.getString("notify_url");
                    Sign = js.getString("sign");
                    // pay runs only after every field above has been read; a missing key throws
                    // JSONException before pay is reached.
                    pay();
                }
            }

            @Override
            public void getOtherData(String message) {
                // Server messages outside the success case are shown to the user unchanged.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void getPostFailure() {
                Toast.makeText(context, "请求错误,请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        };
        // Stored before the request is sent, so it is in place by the time the success callback
        // and mHandler use it.
        webview = wV;
        RequestParams params = new RequestParams();
        params.add("out_trade_no", outTradeNo);
        params.add("type", "alipay");
        asyncHttpUtils.HttpPost("/Pay/getCode", params, "AlipayUtils", "获取支付信息");
    }
}
