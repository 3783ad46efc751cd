/*
 * Turns the password-recovery screen into registration by changing its title and button label and
 * overriding forgetPass to post only phone and password to the register URL. Status "0" opens the
 * login screen and closes this one. Any other status is reported as an already-registered phone,
 * and a reply that can't be parsed is reported as a failed registration.
 */
package com.rendavik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册：与找回密码相同的输入和验证码，提交时创建帐号
 */
public class RegisterActivity extends ForgetPwd {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_title)).setText("注册");
		// bt_log is the inherited submit button; only its label changes here.
		bt_log.setText("注册");
	}

	@Override
	protected void forgetPass() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn("http://service.example/app/user/register",
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							String status = new JSONObject(response).getString("status");
							if ("0".equals(status)) {
								Toast.makeText(mContext, "注册成功", Toast.LENGTH_SHORT).show();
								startActivity(new Intent(mContext, LoginActivity.class));
								finish();
							} else {
								// Every status other than "0" gets this message, whatever the
								// server's reason was.
								Toast.makeText(mContext, "该手机号已注册", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "注册失败", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new OkHttpClientManager.Param("phone", et_phone.getText().toString()),
				new OkHttpClientManager.Param("password", et_pwd.getText().toString()));
	}
}
