/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here): it takes the
 * payInfo as the app hands it over and always answers unpaid, with no money moved.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
    private static final String VERSION = "stand-in 1.0";

    public PayTask(Activity activity) {
    }

    /** Answers in the SDK's form, resultStatus={...};memo={...};result={...}, never paid. */
    public String pay(String payInfo, boolean isShowPayLoading) {
        Log.i("PayTask", "pay " + payInfo);
        return "resultStatus={6001};memo={unpaid: payment stand-in};result={}";
    }

    public String getVersion() {
        return VERSION;
    }
}
