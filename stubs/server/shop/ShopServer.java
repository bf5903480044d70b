/*
 * Stand-in for the shop's server, the API under Const.BASE_URL, which can't be had here: a small
 * working HTTP server on 127.0.0.1 with a product table and the orders made through it. It answers
 * in the app's envelope, {"status":"200","data":{...}}, or another status with a message. Nothing
 * pays here, so every order stays unpaid.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    private static final String PARTNER = "2088000000000001";
    private static final String SELLER_ID = "shop@app.shopsite.example";
    private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
    private static final String MCH_ID = "1900000001";
    private static final String SIGN_SECRET = "shop-stand-in-secret";

    /** Products by id: name, description, price. */
    private static final Map<String, String[]> PRODUCTS = new HashMap<>();

    static {
        PRODUCTS.put("1", new String[]{"会员月卡", "一个月会员", "0.01"});
        PRODUCTS.put("2", new String[]{"会员年卡", "一年会员", "0.10"});
    }

    /** Orders by order number: the product id and whether it is paid. */
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private final HttpServer server;

    public ShopServer() throws IOException {
        // Binding to port 0 lets the system choose a free port on each start, so unlike the fixed
        // Const.BASE_URL, clients must read the address from baseUrl() after the server is
        // created.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/User/buy", handler(new Api() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return buy(form.get("id"));
            }
        }));
        server.createContext("/api/Pay/getCode", handler(new Api() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return getCode(form.get("out_trade_no"), form.get("type"));
            }
        }));
        server.createContext("/api/Order/checkOrderPayStatus", handler(new Api() {
            public JSONObject answer(Map<String, String> form) throws JSONException {
                return payStatus(form.get("out_trade_no"));
            }
        }));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String[]> orders() {
        return orders;
    }

    private JSONObject buy(String productId) throws JSONException {
        if (productId == null || !PRODUCTS.containsKey(productId)) {
            return message("404", "商品不存在");
        }
        String orderSn = System.currentTimeMillis() + String.format("%04d", sequence.incrementAndGet());
        orders.put(orderSn, new String[]{productId, "0"});
        return success(new JSONObject().put("order_sn", orderSn));
    }

    private JSONObject getCode(String orderSn, String type) throws JSONException {
        String[] order = orderSn == null ? null : orders.get(orderSn);
        if (order == null) {
            return message("404", "订单不存在");
        }
        String[] product = PRODUCTS.get(order[0]);
        if ("alipay".equals(type)) {
            JSONObject data = new JSONObject().put("partner", PARTNER).put("seller_id", SELLER_ID)
                    .put("subject", product[0]).put("body", product[1]).put("total_fee", product[2])
                    .put("notify_url", "http://app.shopsite.example/api/Pay/notify");
            String signed = "partner=" + PARTNER + "&seller_id=" + SELLER_ID + "&out_trade_no=" + orderSn
                    + "&subject=" + product[0] + "&body=" + product[1] + "&total_fee=" + product[2]
                    + "&notify_url=" + data.getString("notify_url");
            return success(data.put("sign", digest(signed + SIGN_SECRET)));
        }
        if ("weixinpay".equals(type)) {
            return success(new JSONObject().put("appid", WX_APP_ID).put("mch_id", MCH_ID)
                    .put("prepay_id", "wx" + digest(orderSn + UUID.randomUUID()).substring(0, 30))
                    .put("nonce_str", UUID.randomUUID().toString().replace("-", "")));
        }
        return message("400", "不支持的支付方式");
    }

    private JSONObject payStatus(String orderSn) throws JSONException {
        String[] order = orderSn == null ? null : orders.get(orderSn);
        if (order == null) {
            return message("404", "订单不存在");
        }
        return success(new JSONObject().put("out_trade_no", orderSn).put("pay_status", order[1]));
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "200").put("data", data);
    }

    private static JSONObject message(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Api {
        JSONObject answer(Map<String, String> form) throws JSONException;
    }

    /** Reads the query and the url-encoded form body into one map and writes the answer as JSON. */
    private static HttpHandler handler(final Api api) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<>();
                String query = exchange.getRequestURI().getRawQuery();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pairs : new String[]{query, body}) {
                    if (pairs == null || pairs.isEmpty()) {
                        continue;
                    }
                    for (String pair : pairs.split("&")) {
                        String[] kv = pair.split("=", 2);
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
                byte[] answer;
                try {
                    answer = api.answer(form).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        };
    }
}
