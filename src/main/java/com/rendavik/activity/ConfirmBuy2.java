/*
 * Shows a confirmation screen for an investment product with its expected return and due date, and
 * submits the purchase. onCreate reads the amount, rate, term and ids from the Intent, and
 * initView computes and displays the derived figures. The buy button sends the order through
 * buyProduct, and the reply's status picks the message shown. Status "3" starts an account-opening
 * request that is answered in onResponse(HttpResponse). No delivery address is sent with this
 * order.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认购买
 */
public class ConfirmBuy2 extends BaseExitActivity implements View.OnClickListener, HttpListener {
	Context mContext = this;
	ImageView iv_back;
	TextView tv_name, tv_investP, tv_money, tv_rate, tv_deadline, tv_return, tv_date;
	Button bt_buy;
	/**
	 * Whole amount taken from an int extra; it is 0 when the extra is missing.
	 */
	int payMoney;
	String productId = "";
	String companyId = "";
	String categoryCode = "";
	String name = "";
	String rate = "";
	String deadline = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_buy2);
		
		Intent intent = getIntent();
		payMoney = intent.getIntExtra("payMoney", 0);
		productId = intent.getStringExtra("productId");
		companyId = intent.getStringExtra("companyId");
		categoryCode = intent.getStringExtra("categoryCode");
		// rate and deadline must be numeric strings, and deadline must be a whole number, because
		// initView parses them with Double.valueOf and Integer.valueOf.
		rate = intent.getStringExtra("rate");
		deadline = intent.getStringExtra("deadline");
		name = intent.getStringExtra("name");
		
		initView();
	}
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_investP = (TextView) findViewById(R.id.tv_investP);
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_rate = (TextView) findViewById(R.id.tv_rate);
		tv_deadline = (TextView) findViewById(R.id.tv_deadline);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		tv_return = (TextView) findViewById(R.id.tv_return);
		tv_date = (TextView) findViewById(R.id.tv_date);
		
		iv_back.setOnClickListener(this);
		bt_buy.setOnClickListener(this);
		
		tv_name.setText(name);
		tv_investP.setText(MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserName()));
		tv_money.setText(payMoney + "元");
		tv_rate.setText(Double.valueOf(rate) + "%");
		tv_deadline.setText(deadline + "天");
		// Simple interest on a 365-day year: amount × rate% × days/365. For 10000 at rate "7.2"
		// over "90" days: 10000 × 7.2 / 100 = 720, times 90/365 gives about 177.53, printed with
		// the double's full digits.
		double return_money = (payMoney * Double.valueOf(rate) / 100.00) * (Double.valueOf(deadline) / 365);
		tv_return.setText(return_money + "元");
		
		Calendar ca = Calendar.getInstance();
		// The due date is today plus the term in days; Calendar rolls over months and years as
		// needed.
		ca.add(Calendar.DATE, Integer.valueOf(deadline));// Integer.valueOf(deadline)增加或减少的天数
		Date resultDate = ca.getTime(); // 结果
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		tv_date.setText(sdf.format(resultDate));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_buy:
			// The button stays greyed and disabled until a callback re-enables it, so one tap
			// sends one order.
			bt_buy.setEnabled(false);
			bt_buy.setBackgroundColor(getResources().getColor(R.color.gray_tran));
			// The int amount gets "00" appended, so 500 is sent as "50000", which is 100 times the
			// shown value.
			buyProduct(payMoney + "00", productId, companyId, categoryCode);
			break;
		}
	}
	
	/**
	 * 购买
	 */
	private void buyProduct(String payMoney, String productId, String companyId, String categoryCode) {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager
				.postAsyn("http://service.shop.example/jzh/buyProduct", new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						bt_buy.setEnabled(true);
						bt_buy.setBackgroundColor(getResources().getColor(R.color.orange));
						e.printStackTrace();
						// A timeout leaves the outcome unknown, so the user is asked to check
						// rather than told it failed.
						if(e instanceof SocketTimeoutException){
							Toast.makeText(mContext, "连接超时，请检查是否购买成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, "购买出错", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						bt_buy.setEnabled(true);
						bt_buy.setBackgroundColor(getResources().getColor(R.color.orange));
						try {
							JSONObject object = new JSONObject(response);
							String status = object.getString("status");
							// Same status codes as the address-based flow, but status 2 only shows
							// the balance message and opens no recharge screen; unknown codes show
							// nothing.
							if ("0".equals(status)) {
								startActivity(new Intent(mContext, PurchaseActivity.class));
								finish();
								Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();
							} else if ("1".equals(status)) {
								Toast.makeText(mContext, "购买失败", Toast.LENGTH_SHORT).show();
							} else if ("2".equals(status)) {
								Toast.makeText(mContext, "余额不足", Toast.LENGTH_SHORT).show();
							} else if ("3".equals(status)) {
								Toast.makeText(mContext, "付款账户为空，请先开户", Toast.LENGTH_SHORT).show();
								HashMap<String, String> parametersMap = new HashMap<String, String>();
								parametersMap.put("mobilePhone", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getPhone()));
								// This activity receives the account-opening reply in
								// onResponse(HttpResponse).
								HttpClient.post(mContext, "appWebReg", "http://service.shop.example/jzh/appWebReg", parametersMap, ConfirmBuy2.this);
							} else if ("4".equals(status)) {
								Toast.makeText(mContext, "收款账户为空", Toast.LENGTH_SHORT).show();
							} else if ("5".equals(status)) {
								Toast.makeText(mContext, "用户不存在", Toast.LENGTH_SHORT).show();
							} else if ("6".equals(status)) {
								Toast.makeText(mContext, "机构不存在", Toast.LENGTH_SHORT).show();
							} else if ("7".equals(status)) {
								Toast.makeText(mContext, "用户未签约", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "购买出错", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext)
						.getUserId())), new OkHttpClientManager.Param("payMoney", payMoney), new OkHttpClientManager.Param("productId",
						productId), new OkHttpClientManager.Param("companyId", companyId), new OkHttpClientManager.Param("categoryCode",
						categoryCode));
	}

	@Override
	public void onResponse(HttpResponse response) {
		try {
			// Replies that are not OK are dropped silently; a Jackson parse error or other
			// exception is caught and shown as a request error.
			if (response.getStatus() == Constant.HTTP_STATUS_OK) {
				Log.d("http", response.getId());
				Log.d("http", response.getData().toString());
				ObjectMapper objectMapper = new ObjectMapper();
				JzhApiResp r = objectMapper.readerFor(JzhApiResp.class).readValue(
						response.getData().toString());
				// Only respCode "0000" opens the web view through Jzh_util with the response id;
				// any other code shows the server's description.
				if (!"0000".equals(r.getRespCode())) {
					Toast.makeText(mContext, r.getRespDesc(), Toast.LENGTH_SHORT).show();
				} else {
					Jzh_util.gotoWebView(mContext, response.getId(), r);
				}
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "请求出错", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

}
