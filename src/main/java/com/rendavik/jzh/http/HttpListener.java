/*
 * Callback through which HttpTask hands each request's outcome to its caller on the main thread.
 */
package com.rendavik.jzh.http;

public interface HttpListener {

    public void onResponse(HttpResponse response);

}
