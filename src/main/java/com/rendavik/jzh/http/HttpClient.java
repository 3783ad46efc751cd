/*
 * Packs an id, URL, form fields and listener into an HttpRequest and hands it to HttpTask.
 */
package com.rendavik.jzh.http;

import android.content.Context;

import java.util.Map;

public class HttpClient {

    /**
     * 发请求
     *
     * @param context
     * @param reqId
     * @param url
     * @param data
     * @param listener
     */
    public static void post(Context context, String reqId, String url, Map<String, String> data, HttpListener listener) {

        // The method is stored as "post", but HttpTask sends a POST whatever it says and only logs
        // this value.
        HttpRequest request = new HttpRequest();
        request.setData(data);
        request.setUrl(url);
        request.setListener(listener);
        request.setId(reqId);
        request.setMethod("post");
        HttpTask.execute(context, request);
    }

}
