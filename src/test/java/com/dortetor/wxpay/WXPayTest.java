/*
 * Robolectric tests for the WeChat side. One checks the signature WXPay.getNewSign computes for a
 * filled WXOrderModel. The other checks that the WeChat refresh broadcast leads to a registerApp
 * call, seen in the "WXAPI" log.
 */
package com.dortetor.wxpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dortetor.wxpay.model.WXOrderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXPayTest {

    @Test
    public void signIsUpperMd5OfSortedNonEmptyFieldsAndKey() {
        WXOrderModel order = new WXOrderModel();
        order.setAppId("wx0000000000000001");
        order.setPartnerId("1900000001");
        order.setPrepayId("wx201412101630");
        order.setNonceStr("5K8264ILTKCH16CQ2502SI8ZNMTM67VS");
        order.setTimeStamp("1412000000");
        order.setPackageValue("Sign=WXPay");
        // md5 of appid=…&noncestr=…&package=Sign=WXPay&partnerid=…&prepayid=…&timestamp=…&key=WX_API_KEY_PLACEHOLDER
        assertEquals("761FD09EDDD45FEDE85E6914D0D58F2A", WXPay.getNewSign(order));
    }

    @Test
    public void weChatRefreshBroadcastRegistersTheApp() {
        // Runs main-thread work left pending from startup before the broadcast is sent.
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Robolectric delivers the broadcast on the main looper, so it must be idled again before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("registerApp WX_APP_ID_PLACEHOLDER", ShadowLog.getLogsForTag("WXAPI").get(0).msg);
    }
}
