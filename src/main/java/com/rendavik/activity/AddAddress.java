/*
 * Collects a delivery address from six text fields and a checkbox and posts it to the server.
 * onClick sends the save button to save with the current user's id, and save builds the form
 * parameters, shows the loading dialog and closes it in either callback. Subclasses reuse save
 * with another URL and key parameter. On status 0 the screen closes; any other status only shows a
 * failure toast, and a reply without an int status is only logged.
 */
package com.rendavik.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.util.OkHttpClientManager.Param;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增收货地址
 */
public class AddAddress extends BaseExitActivity implements View.OnClickListener {
	Context mContext = this;
	EditText et_name, et_phone, et_province, et_city, et_area, et_detail;
	CheckBox cb_isdefault;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_address);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_province = (EditText) findViewById(R.id.et_province);
		et_city = (EditText) findViewById(R.id.et_city);
		et_area = (EditText) findViewById(R.id.et_area);
		et_detail = (EditText) findViewById(R.id.et_detail);
		cb_isdefault = (CheckBox) findViewById(R.id.cb_isdefault);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.bt_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_save:
			// The stored user id is encrypted in the local database, so DesString decrypts it
			// before it is sent.
			save("http://service.app.example/app/user/addAddress",
					new Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())));
			break;
		}
	}

	/** 提交地址，key 为 userId（新增）或 addressId（修改） */
	protected void save(String url, Param key) {
		LoadingDialog.openDialog(mContext);
		// The field values are read when save is called, not when the reply arrives.
		// OkHttpClientManager posts both callbacks to the main thread, so they may show toasts and
		// finish the activity.
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// Network failures and non-2xx replies end here with only a stack trace, and the
				// form stays open for another try.
				LoadingDialog.closeDialog();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				try {
					// getInt throws JSONException when status is missing or not numeric, which
					// lands in the catch below without any toast.
					if (new JSONObject(response).getInt("status") == 0) {
						Toast.makeText(mContext, "保存地址成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(mContext, "保存地址失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, key, new Param("userName", et_name.getText().toString()),
				new Param("telephone", et_phone.getText().toString()),
				new Param("province", et_province.getText().toString()),
				new Param("city", et_city.getText().toString()),
				new Param("area", et_area.getText().toString()),
				new Param("detailedAddress", et_detail.getText().toString()),
				new Param("isDefault", cb_isdefault.isChecked() ? "0" : "1"));
	}
}
