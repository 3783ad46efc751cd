/*
 * Starts an account top-up. Tapping rl_recharge opens an amount dialog, and a valid whole-number
 * amount is posted through HttpClient, with this activity as the HttpListener. The amount picks
 * one of two endpoints. onResponse parses the reply into a JzhApiResp and either shows its
 * respDesc or hands off to Jzh_util.gotoWebView.
 */
package com.rendavik.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.Constant;
import com.rendavik.R;
import com.rendavik.jzh.Jzh_util;
import com.rendavik.jzh.http.HttpClient;
import com.rendavik.jzh.http.HttpListener;
import com.rendavik.jzh.http.HttpResponse;
import com.rendavik.model.JzhApiResp;
import com.rendavik.util.MyUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class Recharge extends BaseExitActivity implements OnClickListener,
		HttpListener {
	RelativeLayout rl_recharge;
	ImageView iv_back;

	Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		rl_recharge = (RelativeLayout) findViewById(R.id.rl_recharge);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		rl_recharge.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_recharge:
			input_dialog();
			break;

		default:
			break;
		}
	}

	private void input_dialog() {
		// The dialog is not cancelable, so back presses and outside taps do nothing; only bt_no or
		// an accepted amount dismisses it.
		final Dialog mDialog = new Dialog(Recharge.this, R.style.input_dialog);
		mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.recharge_input);
		Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
		Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
		final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
		TextView tv_title = (TextView) mDialog.findViewById(R.id.tv_title);
		tv_title.setText("账户充值");
		bt_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		bt_yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!TextUtils.isEmpty(et.getText().toString())) {
					int payMoney;
					try {
						// Integer.valueOf rejects decimals, letters and values beyond the int
						// range, such as "12.5" or "99999999999"; these show the toast while the
						// dialog stays open.
						payMoney = Integer.valueOf(et.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(mContext, "请输入正确的金额", Toast.LENGTH_SHORT).show();
						return;
					}
					mDialog.dismiss();
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("mobilePhone", MyUtils
							.DesString(MyUtils.get_currentUserInfo(mContext)
									.getPhone()));
					// String concatenation appends two zeros, so an entry of 25 is sent as "2500".
					data.put("payMoney", payMoney+"00");
					// Amounts above 3400 go to the 500001 endpoint and all others to 500002; for
					// example 3401 goes to 500001 and 3400 to 500002.
					if (payMoney > 3400) {
						HttpClient.post(mContext, "500001",
								"http://service.shop.example/jzh/api500001",
								data, Recharge.this);
					} else {
						HttpClient.post(mContext, "500002",
								"http://service.shop.example/jzh/api500002",
								data, Recharge.this);
					}
				} else {
					Toast.makeText(mContext, "金额不能为空", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		mDialog.show();
	}
	@Override
	public void onResponse(HttpResponse response) {
		try {
			// A response with any other status is ignored and no message is shown.
			if (response.getStatus() == Constant.HTTP_STATUS_OK) {
				Log.d("http", response.getId());
				Log.d("http", response.getData().toString());
				ObjectMapper objectMapper = new ObjectMapper();
				// The reply data is converted to a string and read by Jackson; any parse failure
				// lands in the catch below and shows a generic toast.
				JzhApiResp apiResp = objectMapper.readerFor(JzhApiResp.class)
						.readValue(response.getData().toString());
				// A respCode other than "0000" shows the server's respDesc; only "0000" continues
				// to gotoWebView with the response id.
				if (!"0000".equals(apiResp.getRespCode())) {
					Toast.makeText(mContext, apiResp.getRespDesc(),
							Toast.LENGTH_SHORT).show();
				} else {
					Jzh_util.gotoWebView(mContext, response.getId(), apiResp);
				}
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
