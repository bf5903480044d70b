/*
 * Drives the page's alipay call against the local shop server, with PayTask's pay method shadowed.
 * The shadow answers with the status a test picks and records the payInfo string the app built.
 * This lets the tests check what the app sends and how it reacts to each status.
 */
package ralnelia.com.ralnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import ralnelia.com.ralnelia.pay.alipay.AliPayUtils;
import ralnelia.com.ralnelia.utils.Const;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AliPayUtilsTest.ShadowPayTask.class)
public class AliPayUtilsTest extends ShopPageTest {

    /** Alipay answering with a chosen status, keeping the payInfo it got. */
    @Implements(PayTask.class)
    public static class ShadowPayTask {
        /**
         * Volatile so that a value written on one thread is seen on whichever thread calls pay,
         * and so the test thread sees the recorded payInfo.
         */
        static volatile String status;
        static volatile String payInfo;

        @Implementation
        protected String pay(String info, boolean isShowPayLoading) {
            payInfo = info;
            // Built in the form PayResult parses; status "9000" gives
            // "resultStatus={9000};memo={};result={success=\"true\"}".
            return "resultStatus={" + status + "};memo={};result={success=\"true\"}";
        }
    }

    @Test
    public void paidOrderTellsThePage() throws Exception {
        ShadowPayTask.status = "9000";
        String order = buy("2");
        page.alipay(order);
        // The app answers asynchronously, so the test polls until the page is told
        // "showAndroid('1')".
        waitFor(() -> "javascript:showAndroid('1');".equals(shadowOf(webView).getLastLoadedUrl()));
        // Expects the server's fields in a fixed order, each value in double quotes, with the
        // order number as out_trade_no. The sign must be 64 lower-case hex characters, matching
        // ShopServer's SHA-256 digest. The ".*" lets extra fields appear after notify_url.
        assertTrue(ShadowPayTask.payInfo, ShadowPayTask.payInfo.matches("partner=\"2088000000000001\""
                + "&seller_id=\"shop@app.shopsite.example\"&out_trade_no=\"" + order + "\"&subject=\"会员年卡\""
                + "&body=\"一年会员\"&total_fee=\"0.10\"&notify_url=\"[^\"]+\".*&sign=\"[0-9a-f]{64}\"&sign_type=\"RSA\""));
    }

    @Test
    public void pendingPaymentToastsConfirming() throws Exception {
        ShadowPayTask.status = "8000";
        page.alipay(buy("1"));
        assertEquals("支付结果确认中", toast());
    }

    @Test
    public void serverMessageAndLostConnectionToast() throws Exception {
        // An unknown order number makes the server answer with a message, which the app is
        // expected to show as a toast.
        page.alipay("no-such-order");
        assertEquals("订单不存在", toast());

        // Nothing listens on port 1, so the request fails and the network-error toast appears. The
        // @Before setup resets BASE_URL for the next test.
        Const.BASE_URL = NO_CONNECTION;
        page.alipay("no-such-order");
        waitFor(() -> "请求错误,请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sdkVersionToasts() throws Exception {
        buy("1");
        new AliPayUtils().getSDKVersion();
        // The shadow overrides only pay, so getVersion still comes from PayTask itself.
        assertEquals(new PayTask(activity).getVersion(), toast());
    }
}
