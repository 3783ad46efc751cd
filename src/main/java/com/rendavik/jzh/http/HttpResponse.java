/*
 * Mutable holder for the outcome of one request. data is an untyped Object, so readers must cast
 * it according to status.
 */
package com.rendavik.jzh.http;

/**
 * 请求结果：status 200 时 data 为返回的文本，500 表示没有读到内容
 */
public class HttpResponse {
    private String id;
    private int status;
    private Object data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
