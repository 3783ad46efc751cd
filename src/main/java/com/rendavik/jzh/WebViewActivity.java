/*
 * Shows the HTML string from the intent_api_data_key_data extra in a full-screen WebView.
 * JavaScript is enabled because that page submits its form by script.
 */
package com.rendavik.jzh;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 显示金账户页面：加载自动提交表单的网页
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String html = getIntent().getStringExtra("intent_api_data_key_data");
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
