/*
 * Shows a purchase confirmation screen for a product whose details arrive as Intent extras,
 * preloads a delivery address and submits the purchase. onCreate reads the extras, initView fills
 * the labels, and getAddress fetches the user's first saved address into tv_address. The text of
 * tv_address shows that an address is chosen, and its tag holds the address id. Tapping the
 * address opens AddressManager, and onActivityResult replaces both. The buy button calls
 * buyProduct, and a status "3" reply starts an account-opening request whose answer comes back
 * through onResponse(HttpResponse).
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认购买
 */
public class ConfirmBuy extends BaseExitActivity implements View.OnClickListener, HttpListener {
	Context mContext = this;
	TextView tv_address;
	ImageView iv_back;
	TextView tv_name, tv_price,tv_phone,tv_consignee;
	Button bt_buy;
	/**
	 * These fields are filled from the launching Intent in onCreate; payMoney stays a string,
	 * shown with 元 and sent with "00" appended.
	 */
	String payMoney = "";
	String productId = "";
	String companyId = "";
	String categoryCode = "";
	String name = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_buy);
		
		Intent intent = getIntent();
		payMoney = intent.getStringExtra("payMoney");
		productId = intent.getStringExtra("productId");
		companyId = intent.getStringExtra("companyId");
		categoryCode = intent.getStringExtra("categoryCode");
		name = intent.getStringExtra("name");
		
		initView();
		// Runs after initView because its callback writes into tv_address, which must already be
		// bound.
		getAddress();
	}
	
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_consignee = (TextView) findViewById(R.id.tv_consignee);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_address = (TextView) findViewById(R.id.tv_address);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		
		iv_back.setOnClickListener(this);
		bt_buy.setOnClickListener(this);
		tv_address.setOnClickListener(this);
		
		tv_name.setText(name);
		tv_price.setText(payMoney + "元");
		tv_consignee.setText(MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserName()));
		tv_phone.setText(MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getPhone()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_address:
			// The request code 1 is not checked on return; onActivityResult accepts any result
			// whose result code is 1.
			startActivityForResult(new Intent(mContext, AddressManager.class).putExtra("request_flag", "confirmBuy"), 1);
			break;
		case R.id.bt_buy:
			// The address text is the only guard here: it is always set together with its id tag,
			// so non-empty text means buyProduct has an addressId to send.
			if(TextUtils.isEmpty(tv_address.getText().toString())){
				Toast.makeText(mContext, "请选择收货地址", Toast.LENGTH_SHORT).show();
			}else{
				// Disabling and greying the button before the request blocks repeat taps while it
				// is in flight; both buyProduct callbacks restore it.
				bt_buy.setEnabled(false);
				bt_buy.setBackgroundColor(getResources().getColor(R.color.gray_tran));
				// Appending "00" multiplies the amount by 100 as text, e.g. payMoney "150" is sent
				// as "15000".
				buyProduct(payMoney + "00", productId, companyId, categoryCode);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of 1 counts as a chosen address; on any other code the current
		// address and id are kept.
		if(resultCode == 1){
			tv_address.setText(data.getStringExtra("address"));
			tv_address.setTag(data.getStringExtra("addressId"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void getAddress() {
		// The dialog is closed in both callbacks, so it stays up until the address list answers or
		// fails.
		LoadingDialog.openDialog(mContext);
		String url = "http://service.shop.example/app/user/addressList";
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				try {
					JSONObject object = new JSONObject(response);
					JSONArray array = object.getJSONArray("fsReceiveAddress");
					// The request asks for page 1 with page size 1, so at most one entry is
					// expected; if several came, each would overwrite the previous one and the
					// last would stay. An empty array leaves tv_address blank, which blocks buying
					// until an address is picked.
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = (JSONObject) array.opt(i);
						String addressId = obj.getString("id");
						String province = obj.getString("province");
						String city = obj.getString("city");
						String area = obj.getString("area");
						String detailedAddress = obj.getString("detailedAddress");
						tv_address.setTag(addressId);
						tv_address.setText(province + city + area + detailedAddress);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())), 
		new OkHttpClientManager.Param("pageNumber", String.valueOf(1)), 
		new OkHttpClientManager.Param("pageSize", String.valueOf(1)));
	}
	
	/**
	 * 购买
	 */
	private void buyProduct(String payMoney, String productId, String companyId, String categoryCode) {
		LoadingDialog.openDialog(mContext);
		String url = "http://service.shop.example/jzh/buyProduct";
		Log.i("TAG", "url = " + url);
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				bt_buy.setEnabled(true);
				bt_buy.setBackgroundColor(getResources().getColor(R.color.orange));
				e.printStackTrace();
				// A timeout does not prove the order failed, so the user is asked to check instead
				// of being told it failed.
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
					// Status codes are matched as strings; a code outside 0 to 7 shows nothing,
					// and a missing status key falls into the JSONException branch.
					if ("0".equals(status)) {
						startActivity(new Intent(mContext, PurchaseActivity.class));
						finish();
						Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();
					} else if ("1".equals(status)) {
						Toast.makeText(mContext, "购买失败", Toast.LENGTH_SHORT).show();
					} else if ("2".equals(status)) {
						Toast.makeText(mContext, "余额不足", Toast.LENGTH_SHORT).show();
						// Shows the balance message and opens Recharge on top, leaving this screen
						// open underneath.
						startActivity(new Intent(mContext, Recharge.class));
					} else if ("3".equals(status)) {
						Toast.makeText(mContext, "付款账户为空，请先开户", Toast.LENGTH_SHORT).show();
						HashMap<String, String> parametersMap = new HashMap<String, String>();
						parametersMap.put("mobilePhone", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getPhone()));
						// Requests account opening for the user's phone with id "appWebReg"; this
						// activity is the listener, so the answer arrives in
						// onResponse(HttpResponse) below.
						HttpClient.post(mContext, "appWebReg", "http://service.shop.example/jzh/appWebReg", parametersMap, ConfirmBuy.this);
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
		}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())), 
		new OkHttpClientManager.Param("payMoney", payMoney), 
		new OkHttpClientManager.Param("productId", productId), 
		new OkHttpClientManager.Param("companyId", companyId), 
		new OkHttpClientManager.Param("categoryCode", categoryCode),
		new OkHttpClientManager.Param("addressId", tv_address.getTag().toString()));
	}

	@Override
	public void onResponse(HttpResponse response) {
		try {
			// Only replies with Constant.HTTP_STATUS_OK are handled; others are ignored without a
			// message.
			if (response.getStatus() == Constant.HTTP_STATUS_OK) {
				Log.d("http", response.getId());
				Log.d("http", response.getData().toString());
				ObjectMapper objectMapper = new ObjectMapper();
				// The reply body is parsed into JzhApiResp; a parse failure or any other exception
				// here lands in the catch and shows a generic failure toast.
				JzhApiResp r = objectMapper.readerFor(JzhApiResp.class).readValue(
						response.getData().toString());
				// Any respCode other than "0000" shows the server's description; on "0000" the
				// response id and parsed reply go to Jzh_util.gotoWebView.
				if (!"0000".equals(r.getRespCode())) {
					Toast.makeText(mContext, r.getRespDesc(), Toast.LENGTH_SHORT).show();
				} else {
					Jzh_util.gotoWebView(mContext, response.getId(), r);
				}
			}
		} catch (Exception e) {
			Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

}
