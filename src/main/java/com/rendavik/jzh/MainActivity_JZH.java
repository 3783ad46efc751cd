package com.rendavik.jzh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.jzh.http.HttpListener;
import com.rendavik.jzh.http.HttpResponse;
import com.rendavik.model.JzhApiResp;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives the results of HttpClient.post. On success it opens WebViewActivity with a page that
 * posts the returned form to the jzh page chosen by the response id.
 */
public class MainActivity_JZH extends Activity implements HttpListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_jzh);
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            // Only status 200, which means a body was read, is handled. Status 500 (no body) ends
            // here without a message.
            if (response.getStatus() == 200) {
                Log.d("http", response.getId());
                Log.d("http", response.getData().toString());

                ObjectMapper objectMapper = new ObjectMapper();
                // Any parse error, or any error later in the chain, goes to the catch and shows
                // the generic "请求失败" toast.
                JzhApiResp<Map<String, String>> apiResp = objectMapper.readerFor(JzhApiResp.class).readValue(response.getData().toString());

                // "0000" is the only code treated as success. Any other code shows respDesc.
                if (!"0000".equals(apiResp.getRespCode())) {
                    Toast.makeText(this, apiResp.getRespDesc(), Toast.LENGTH_SHORT).show();
                } else {
                    //  接口正常, 成功的跳转
                    gotoWebView(response.getId(), apiResp);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 根据接口id调用webview
     * 不同的id url不同
     *
     * @param respId
     * @param apiResp
     */
    private void gotoWebView(String respId, JzhApiResp<Map<String, String>> apiResp) throws Exception {
        // The keys are the request ids given to HttpClient.post. An id that is not listed gives a
        // null URL, which String.format writes as "null" in the form action.
        Map<String, String> appURLMap = new HashMap<String, String>(5);
        appURLMap.put("appWebReg", "https://jzh.fuiou.com/app/appWebReg.action"); // 富有的用户注册
        appURLMap.put("500001", "https://jzh.fuiou.com/app/500001.action"); // 富有的登录接口
        appURLMap.put("500002", "https://jzh.fuiou.com/app/500002.action"); // 富有的找回密码
        appURLMap.put("500003", "https://jzh.fuiou.com/app/500003.action"); // 富有的修改密码
        appURLMap.put("400101", "https://jzh.fuiou.com/app/400101.action"); // 用户信息补全
        appURLMap.put("appSign", "https://jzh.fuiou.com/app/appSign_card.action");

        String postData = makePostHTML(appURLMap.get(respId), apiResp.getFormData());

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("intent_api_data_key_data", postData);
        startActivity(intent);
    }

    /**
     * 根据post创建网页
     *
     * @param apiURl
     * @param idForm
     * @return
     */
    private String makePostHTML(String apiURl, Map<String, String> idForm) {
        // The script submits the form as soon as the page loads, so the WebView goes straight to
        // the target page with a POST.
        String format = "<!DOCTYPE HTML><html><body><form id='sbform' action='%s' method='post'>%s</form><script type='text/javascript'>document.getElementById('sbform').submit();</script></body></html>";
        List<String> list = new ArrayList<String>(idForm.size());
        String inputF = "<input type='hidden' name='%s' value='%s'/>";
        for (Map.Entry<String, String> entry : idForm.entrySet()) {
            // Keys and values are escaped because they sit inside value='...'. A quote or an & in
            // the data would otherwise end or change the attribute.
            list.add(String.format(inputF, escapeAttr(entry.getKey()), escapeAttr(entry.getValue())));
        }
        return String.format(format, apiURl, StringUtils.join(list, "\n"));
    }

    // 转义HTML属性值中的特殊字符
    private String escapeAttr(String value) {
        // null is returned unchanged, and String.format later writes it as "null".
        if (value == null) {
            return null;
        }
        // replaceEach does not replace its own output again. So "<" becomes "&lt;", not
        // "&amp;lt;".
        return StringUtils.replaceEach(value,
                new String[]{"&", "<", ">", "\"", "'"},
                new String[]{"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"});
    }
}
