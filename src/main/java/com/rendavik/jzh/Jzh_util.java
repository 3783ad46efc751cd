/*
 * Turns a gold-account API response into a page that a WebView opens. gotoWebView looks up the
 * endpoint URL for the response id and passes it, with the response's form data, to makePostHTML.
 * makePostHTML builds an HTML page holding a hidden-input form and a script that submits the form
 * on load. The page text is then handed to WebViewActivity in an intent extra.
 */
package com.rendavik.jzh;

import android.content.Context;
import android.content.Intent;

import com.rendavik.model.JzhApiResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 金账户接口的公用方法：按接口id打开对应的页面
 */
public class Jzh_util {

    /**
     * 根据接口id调用webview
     * 不同的id url不同
     *
     * @param respId
     * @param apiResp
     */
    public static void gotoWebView(Context context, String respId, JzhApiResp<Map<String, String>> apiResp) throws Exception {
        // Keys are the ids a caller passes as respId, matched exactly; for example "500001"
        // selects the login page.
        Map<String, String> appURLMap = new HashMap<String, String>(5);
        appURLMap.put("appWebReg", "https://jzh.fuiou.com/app/appWebReg.action"); // 富有的用户注册
        appURLMap.put("500001", "https://jzh.fuiou.com/app/500001.action"); // 富有的登录接口
        appURLMap.put("500002", "https://jzh.fuiou.com/app/500002.action"); // 富有的找回密码
        appURLMap.put("500003", "https://jzh.fuiou.com/app/500003.action"); // 富有的修改密码
        appURLMap.put("400101", "https://jzh.fuiou.com/app/400101.action"); // 用户信息补全
        appURLMap.put("appSign", "https://jzh.fuiou.com/app/appSign_card.action");

        String postData = makePostHTML(appURLMap.get(respId), apiResp.getFormData());

        Intent intent = new Intent(context, WebViewActivity.class);
        // The whole generated HTML page travels in this extra, not a URL.
        intent.putExtra("intent_api_data_key_data", postData);
        context.startActivity(intent);
    }

    /**
     * 根据post创建网页
     *
     * @param apiURl
     * @param idForm
     * @return
     */
    private static String makePostHTML(String apiURl, Map<String, String> idForm) {
        // The script submits the form as soon as the page loads, so the WebView performs a POST to
        // apiURl with the hidden fields. The action URL is inserted as given, while names and
        // values are escaped.
        String format = "<!DOCTYPE HTML><html><body><form id='sbform' action='%s' method='post'>%s</form><script type='text/javascript'>document.getElementById('sbform').submit();</script></body></html>";
        // Each map entry becomes one hidden input, in the map's iteration order.
        List<String> list = new ArrayList<String>(idForm.size());
        String inputF = "<input type='hidden' name='%s' value='%s'/>";
        for (Map.Entry<String, String> entry : idForm.entrySet()) {
            list.add(String.format(inputF, escapeAttr(entry.getKey()), escapeAttr(entry.getValue())));
        }
        // The inputs are joined with newlines. An empty map gives an empty form, which still
        // posts.
        return String.format(format, apiURl, StringUtils.join(list, "\n"));
    }

    // 转义HTML属性值中的特殊字符
    private static String escapeAttr(String value) {
        // A null value stays null here, so String.format writes the text "null" into that
        // attribute.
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
