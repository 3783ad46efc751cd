/*
 * Plain mutable holder for the settings of one request, filled through setters and read through
 * getters. It does no validation, so a field that is never set reads as null, apart from showHud,
 * which starts true.
 */
package com.rendavik.jzh.http;

import java.util.Map;

/**
 * 一次请求：id 用于区分回调，data 为表单数据
 */
public class HttpRequest {
    private String id;
    private String url;
    private String method;
    /**
     * The map is kept by reference, so later changes by the caller are seen through getData.
     */
    private Map<String, String> data;
    private HttpListener listener;
    private boolean showHud = true;
    private String hudMsg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public HttpListener getListener() {
        return listener;
    }

    public void setListener(HttpListener listener) {
        this.listener = listener;
    }

    public boolean isShowHud() {
        return showHud;
    }

    public String getHudMsg() {
        return hudMsg;
    }
}
