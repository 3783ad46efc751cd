/*
 * Lets the user write and send a consultation message, with today's date shown above the editor.
 * initView fills the date and seeds the editor with a tab. onClick validates the text and calls
 * consult, which posts the user id and text and closes the screen when the reply status is "0".
 */
package com.rendavik.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要咨询
 */
public class Consult extends BaseExitActivity implements View.OnClickListener {
	Context mContext = this;
	ImageView iv_back;
	TextView tv_reset,tv_date;
	EditText et_content;
	Button bt_send;
	String productId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult);
		
		productId = getIntent().getStringExtra("productId");
		
		initView();
	}

	void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_reset = (TextView) findViewById(R.id.tv_reset);
		et_content = (EditText) findViewById(R.id.et_content);
		bt_send = (Button) findViewById(R.id.bt_send);
		tv_date = (TextView) findViewById(R.id.tv_date);
		
		// The date is built by hand from Calendar fields; MONTH is zero-based, hence +1, and no
		// zero padding is added, so month 3 prints as 3.
		Calendar c = Calendar.getInstance(Locale.getDefault());
        String date = new StringBuilder().append(c.get(Calendar.YEAR)).append("-")
        .append(c.get(Calendar.MONTH) + 1).append("-").append(c.get(Calendar.DAY_OF_MONTH)).toString();
        tv_date.setText(date);

		// Seeds the editor with a tab as an indent; reset restores the same tab.
		et_content.setText("\t");
		
		iv_back.setOnClickListener(this);
		tv_reset.setOnClickListener(this);
		et_content.setOnClickListener(this);
		bt_send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_reset:
			et_content.setText("\t");
			break;
		case R.id.bt_send:
			// trim() strips the seeded tab, so a message that is only the tab or whitespace is
			// rejected as empty.
			if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
				Toast.makeText(mContext, R.string.not_empty, Toast.LENGTH_SHORT).show();
			} else {
				consult();
			}
			break;
		}
	}
	
	/**
	 * The text is sent untrimmed, so the leading tab and any trailing spaces reach the server.
	 */
	private void consult() {
		LoadingDialog.openDialog(mContext);
		String url = "http://service.shop.example/app/user/consult";
		// The dialog closes in both callbacks; network errors, statuses other than "0" and
		// unparsable replies all show the same consult2 message.
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				Toast.makeText(mContext, R.string.consult2, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				try {
					JSONObject object = new JSONObject(response);
					String status = object.getString("status");
					if ("0".equals(status)) {
						finish();
						Toast.makeText(mContext, R.string.consult1, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.consult2, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, R.string.consult2, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
		new OkHttpClientManager.Param("content", et_content.getText().toString()));
	}
}
