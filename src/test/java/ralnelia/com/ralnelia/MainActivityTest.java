/*
 * Robolectric tests of the activity through its "android" interface: the start page, placing an
 * order, and both payment paths. They cover what reaches the shop server, the WeChat log and the
 * WebView, and the toasts raised on server messages and lost connections.
 */
package ralnelia.com.ralnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ralnelia.com.ralnelia.pay.weixin.WxPayUtils;
import ralnelia.com.ralnelia.utils.Const;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ShopPageTest {

    @Test
    public void startLoadsShopPageWithPayInterface() {
        assertEquals("http://app.shopsite.example/Index/startPage?d=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A non-null interface means onCreate registered the object under "android".
        assertNotNull(page);
    }

    @Test
    public void buyPlacesOrderOrToastsWithoutConnection() throws Exception {
        String order = buy("1");
        // One buy creates exactly one server order, and the app logs its number under
        // "AlipayUtils".
        assertEquals(1, server.orders().size());
        assertTrue(log("AlipayUtils").contains(order));

        Const.BASE_URL = NO_CONNECTION;
        page.buy("1");
        assertEquals("网络连接出错", toast());
    }

    @Test
    public void alipayIsUnpaidOnTheStandIn() throws Exception {
        page.alipay(buy("2"));
        // Without AliPayUtilsTest's shadow, PayTask answers status 6001, and the app is expected
        // to toast a failure.
        assertEquals("支付失败", toast());
    }

    @Test
    public void wxpayNeedsWeChatThenSendsSignedRequest() throws Exception {
        String order = buy("1");
        page.wxpay(order);
        // Without the "com.tencent.mm" package, WXAPIFactory reports WeChat as missing and the app
        // toasts instead of sending.
        assertEquals("不支持微信支付", toast());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // The toast is cleared so the later null check proves the second wxpay call raised no
        // toast.
        ShadowToast.reset();
        page.wxpay(order);
        waitFor(() -> log("WXAPI").contains("sendReq"));
        // The request must carry the server's ids, a 32-character nonce, a ten-digit timestamp,
        // "Sign=WXPay" as package and a 32-character upper-case hex sign.
        assertTrue(log("WXAPI").matches("(?s).*sendReq appId=WX_APP_ID_PLACEHOLDER partnerId=1900000001 prepayId=wx\\w+"
                + " nonceStr=\\w{32} timeStamp=\\d{10} package=Sign=WXPay sign=[0-9A-F]{32}\n.*"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Calling reponse directly is expected to make the app tell the page "showAndroid('1')".
        WxPayUtils.reponse();
        waitFor(() -> "javascript:showAndroid('1');".equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void wxpayToastsServerMessageAndLostConnection() throws Exception {
        page.wxpay("no-such-order");
        assertEquals("订单不存在", toast());

        Const.BASE_URL = NO_CONNECTION;
        page.wxpay("no-such-order");
        waitFor(() -> "请求错误,请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
    }
}
