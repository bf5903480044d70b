/*
 * Checks which of AsyncHttpUtils's three callbacks a request ends in. Answer records the callback
 * that fired and its argument as one string. Requests go to the shop server, to a base with no
 * listener, and to a server that answers in HTML. A 200 envelope should reach getSuccessData,
 * another status getOtherData, and an unreachable or unreadable answer getPostFailure.
 */
package ralnelia.com.ralnelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralnelia.com.ralnelia.ShopPageTest;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpUtilsTest extends ShopPageTest {

    /** Keeps which of the three answers came, and with what. */
    static class Answer extends AsyncHttpUtils {
        /**
         * Volatile because a callback writes it while the test thread polls it in await.
         */
        volatile String text;

        @Override
        public void getSuccessData(JSONObject jsonObject) {
            // optJSONObject gives null when "data" is missing, so that case records "data null".
            text = "data " + jsonObject.optJSONObject("data");
        }

        @Override
        public void getOtherData(String message) {
            text = "message " + message;
        }

        @Override
        public void getPostFailure() {
            text = "failure";
        }

        String await() throws InterruptedException {
            waitFor(() -> text != null);
            return text;
        }
    }

    private static String post(String id) throws InterruptedException {
        Answer answer = new Answer();
        // Parameter names and values go in as two lists matched by index; here "id" maps to the
        // given product id.
        answer.HttpPost(Const.BUY_URL, new ArrayList<>(Arrays.asList("id")), new ArrayList<>(Arrays.asList(id)), "test", "buy");
        return answer.await();
    }

    private static String get(String path) throws InterruptedException {
        Answer answer = new Answer();
        answer.HttpGet(path, "test", "status");
        return answer.await();
    }

    @Test
    public void postAndGetReachDataMessageOrFailure() throws Exception {
        String bought = post("1");
        assertTrue(bought, bought.startsWith("data {\"order_sn\":"));
        // substring(5) drops the "data " prefix so the recorded JSON can be parsed back for
        // order_sn.
        String order = new JSONObject(bought.substring(5)).getString("order_sn");
        // Product 99 is not in the server's table, so the answer carries a message instead of
        // data.
        assertEquals("message 商品不存在", post("99"));

        // A new order exists on the server with pay_status "0".
        assertEquals("data {\"out_trade_no\":\"" + order + "\",\"pay_status\":\"0\"}",
                get(Const.BUY_RESULT_URL + "?out_trade_no=" + order));
        assertEquals("message 订单不存在", get(Const.BUY_RESULT_URL + "?out_trade_no=none"));

        Const.BASE_URL = NO_CONNECTION;
        assertEquals("failure", post("1"));
        assertEquals("failure", get(Const.BUY_RESULT_URL));
    }

    @Test
    public void unreadableAnswerReachesFailure() throws Exception {
        // Port 0 lets the system pick a free port. A 200 answer whose body is HTML, not JSON, must
        // still end in getPostFailure.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html>维护中</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        try {
            Const.BASE_URL = "http://127.0.0.1:" + html.getAddress().getPort() + "/api";
            assertEquals("failure", post("1"));
            Answer answer = new Answer();
            // Uses the overload that takes RequestParams instead of two lists.
            answer.HttpPost(Const.GET_CODE, new RequestParams("out_trade_no", "1"), "test", "code");
            assertEquals("failure", answer.await());
            assertEquals("failure", get(Const.BUY_RESULT_URL));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            html.stop(0);
        }
    }
}
