/*
 * Each test gets a fresh shop server on a free local port, with Const.BASE_URL pointed at it.
 * MainActivity is then started, and its WebView and the object registered as "android" are fetched
 * back out. The helpers poll the main looper until an asynchronous answer, a toast or a log line
 * shows up, and fail after 10 seconds.
 */
package ralnelia.com.ralnelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ralnelia.com.ralnelia.utils.Const;
import shop.ShopServer;

/** Starts MainActivity against the stubs/ shop server, with the page's "android" interface at hand. */
public abstract class ShopPageTest {
    /**
     * Nothing listens on port 1 of the loopback address, so requests to this base fail and tests
     * use it to reach the connection-error path.
     */
    protected static final String NO_CONNECTION = "http://127.0.0.1:1/api";
    protected ShopServer server;
    protected MainActivity activity;
    protected WebView webView;
    protected MainActivity.PayInterface page;

    @Before
    public void startShop() throws IOException {
        server = new ShopServer();
        // BASE_URL is a static field, so this also undoes a NO_CONNECTION left by an earlier test.
        Const.BASE_URL = server.baseUrl();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity sets the WebView as its whole content view, so it is the first child of
        // android.R.id.content.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.PayInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    @After
    public void stopShop() {
        server.stop();
    }

    /** Places an order through the page and returns the number the server gave it. */
    protected String buy(String productId) throws InterruptedException {
        page.buy(productId);
        // Waits for the app's log line as well as the stored order, so the app has handled the
        // server's answer before the test goes on.
        waitFor(() -> !server.orders().isEmpty() && !ShadowLog.getLogsForTag("AlipayUtils").isEmpty());
        // Returns whichever key comes first, so it names the new order only while the server holds
        // a single order.
        return server.orders().keySet().iterator().next();
    }

    protected static String toast() throws InterruptedException {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each turn runs posted main-thread callbacks, then sleeps 10 ms so HTTP threads can
        // progress. The final assert checks once more, so a condition met right at the deadline
        // still passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in 10 s", done.getAsBoolean());
    }

    /**
     * Each message ends with '\n', which is why the regex checks elsewhere use "(?s)".
     */
    protected static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
