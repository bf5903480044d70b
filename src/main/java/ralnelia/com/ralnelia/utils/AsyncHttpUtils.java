/*
 * Wraps a shared asynchronous HTTP client for JSON APIs under Const.BASE_URL and routes each reply
 * to three abstract callbacks that a subclass supplies. A reply that parses as JSON with status
 * "200" goes to getSuccessData, and other statuses pass their message to getOtherData. Transport
 * failures and unparseable bodies go to getPostFailure. POST accepts either parallel key and value
 * lists, turned into parameters by getSign, or ready RequestParams; GET sends no parameters.
 */
package ralnelia.com.ralnelia.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncHttpUtils:异步Http请求.
 */
public abstract class AsyncHttpUtils {

    /**
     * Static, so every subclass instance sends through this one client.
     */
    static AsyncHttpClient client = new AsyncHttpClient();

    public void HttpPost(String path, ArrayList<String> Key, ArrayList<String> Value, final String Tag, final String postName) {

        RequestParams params = getSign(Key, Value);


        // The path is appended directly and must begin with '/', since BASE_URL has no slash at
        // its end; "/Pay/getCode" gives BASE_URL followed by "/Pay/getCode".
        client.post(Const.BASE_URL + path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    Log.i(Tag, postName + jsonObject);
                    //状态码200为成功
                    if (jsonObject.getString("status").equals("200")) {
                        // A JSONException thrown inside getSuccessData, or a missing message field
                        // in the else branch, also lands in the catch and becomes getPostFailure.
                        getSuccessData(jsonObject);
                    } else {
                        getOtherData(jsonObject.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    getPostFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Called for connection errors and non-2xx responses, so the subclass gets no body
                // in this case.
                getPostFailure();
            }
        });

    }

    /**
     * Same handling as the list overload, but sends the caller's parameters unchanged, with no
     * getSign step.
     */
    public void HttpPost(String path, RequestParams Params, final String Tag, final String postName) {
        client.post(Const.BASE_URL + path, Params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    Log.i(Tag, postName + jsonObject);
                    //状态码200为成功
                    if (jsonObject.getString("status").equals("200")) {
                        getSuccessData(jsonObject);
                    } else {
                        getOtherData(jsonObject.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    getPostFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                getPostFailure();
            }
        });
    }

    /**
     * Sends no query parameters; url is appended to BASE_URL as is, and unlike the POST handlers
     * the reply is not logged.
     */
    public void  HttpGet(String url, final String Tag, final String postName) {

        getSign(null, null);

        client.get(Const.BASE_URL + url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    JSONObject jsonObject = new JSONObject(new String(responseBody));

                    //状态码200为成功
                    if (jsonObject.getString("status").equals("200")) {
                        getSuccessData(jsonObject);
                    } else {
                        getOtherData(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getPostFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                getPostFailure();
            }
        });
    }
    /**
     * 组装请求参数,并记录按键排序后的签名串
     *
     * @param Key
     * @param Value
     * @return
     */
    private RequestParams getSign(ArrayList<String> Key, ArrayList<String> Value) {
        // A null Key list means no parameters; Value is replaced too, so both lists stay empty
        // together. Otherwise Value must have at least as many entries as Key, paired by index.
        if (Key == null) {
            Key = new ArrayList<>();
            Value = new ArrayList<>();
        }
        RequestParams params = new RequestParams();
        HashMap<String, String> posts = new HashMap<>();
        String sign = "";
        for (int i = 0; i < Key.size(); i++) {
            // A repeated key keeps only its last value in posts but is added twice to params.
            posts.put(Key.get(i), Value.get(i));
            params.add(Key.get(i), Value.get(i));
        }
        Collection<String> keyset = posts.keySet();
        List list = new ArrayList<String>(keyset);
        //对key键值按字典升序排序
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            sign += list.get(i) + "=" + posts.get(list.get(i));
            if (i != (list.size() - 1)) {
                sign += "&";
            }
        }
        Log.i("签名", sign);
        // Only params, in the caller's order, is returned; the sorted string is just written to
        // the log.
        return params;
    }

    /**
     * 请求成功,返回正常数据
     *
     * @param jsonObject 返回的json字符串
     * @throws JSONException
     */
    public abstract void getSuccessData(JSONObject jsonObject) throws JSONException;


    /**
     * 请求成功,但返回其他错误信息
     *
     * @param message
     */
    public abstract void getOtherData(String message);

    /**
     * 请求时失败,即无法访问或返回无法解析
     */
    public abstract void getPostFailure();
}
