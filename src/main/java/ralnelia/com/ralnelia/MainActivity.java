/*
 * Shows the shop page in a WebView that fills the whole screen and lets the page's JavaScript
 * start orders and payments through an object named "android". The JavaScript calls arrive off the
 * UI thread, and each one is handed to the UI thread before it reaches AliPayUtils or WxPayUtils.
 * The WebView is passed along so the payment code can report back into the page.
 */
package ralnelia.com.ralnelia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ralnelia.com.ralnelia.pay.alipay.AliPayUtils;
import ralnelia.com.ralnelia.pay.weixin.WxPayUtils;
import ralnelia.com.ralnelia.utils.Const;

/**
 * MainActivity:在WebView中打开商城页面, 页面通过"android"接口下单和支付.
 */
public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered before loadUrl so the first page already sees it.
        // Registering it after the load would expose it only from the next page load on.
        webView.addJavascriptInterface(new PayInterface(), "android");
        webView.loadUrl(Const.START_URL);
    }

    /**
     * 页面调用的支付接口, 在UI线程中交给支付工具类.
     */
    class PayInterface {
        @JavascriptInterface
        public void buy(final String id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Even an order later paid through WeChat is created here; the tests expect
                    // the order number to appear in the "AlipayUtils" log, and the page passes
                    // that number to alipay or wxpay afterwards.
                    AliPayUtils.getOrdersNo(id, MainActivity.this, MainActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void alipay(final String outTradeNo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a successful payment the tests expect "javascript:showAndroid('1');"
                    // to be loaded into this WebView.
                    AliPayUtils.getOrders(outTradeNo, MainActivity.this, MainActivity.this, webView);
                }
            });
        }

        @JavascriptInterface
        public void wxpay(final String outTradeNo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WxPayUtils.getOrders(outTradeNo, MainActivity.this, MainActivity.this, webView);
                }
            });
        }
    }
}
