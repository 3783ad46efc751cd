/*
 * Receives the results of HttpTask requests through HttpListener. When the status is OK, the body
 * is parsed with Jackson into a JzhApiResp. Code "0000" passes the request id and the parsed
 * response to Jzh_util.gotoWebView; any other code shows respDesc.
 */
package com.rendavik.jzh;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rendavik.Constant;
import com.rendavik.R;
import com.rendavik.jzh.http.HttpListener;
import com.rendavik.jzh.http.HttpResponse;
import com.rendavik.model.JzhApiResp;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;


public class MainActivity_JZH extends Activity implements HttpListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_jzh);
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            // Any other status, such as the 500 HttpTask sets when no body was read, is ignored
            // without a message.
            if (response.getStatus() == Constant.HTTP_STATUS_OK) {
                Log.d("http", response.getId());
                Log.d("http", response.getData().toString());

                ObjectMapper objectMapper = new ObjectMapper();
                // The target type is the raw JzhApiResp class, so the map type argument is
                // unchecked.
                JzhApiResp<Map<String, String>> apiResp = objectMapper.readerFor(JzhApiResp.class).readValue(response.getData().toString());

                // Written as "0000".equals so a null respCode counts as failure without throwing.
                if (!"0000".equals(apiResp.getRespCode())) {
                    Toast.makeText(this, apiResp.getRespDesc(), Toast.LENGTH_SHORT).show();
                } else {
                    //  接口正常, 成功的跳转
                    Jzh_util.gotoWebView(this, response.getId(), apiResp);
                }
            }
        } catch (Exception e) {
            // A parse error or a failure inside gotoWebView ends up here.
            Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
