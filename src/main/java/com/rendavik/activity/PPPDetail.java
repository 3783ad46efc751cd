/*
 * Shows one product's details and lets the user buy it, reserve it, ask about it or add it to
 * favourites. onCreate reads productId from the Intent, binds the views and calls getData.
 * getData's response fills the product fields and the screen, and the other actions read those
 * fields. The buy and reserve dialogs check the typed amount against startMoney before starting
 * ConfirmBuy2 or calling reserveProduct. The favourite button runs two requests in a row:
 * isCollect first checks whether the product is already saved, and only a status of "0" goes on to
 * collect.
 */
package com.rendavik.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.rendavik.util.OkHttpClientManager.Param;
import com.rendavik.util.OkHttpClientManager.ResultCallback;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PPPDetail extends BaseExitActivity implements View.OnClickListener{
	Context mContext = PPPDetail.this;
	/**
	 * These fields keep these defaults until getData's response overwrites them, so actions taken
	 * before the detail loads see empty strings, and an empty tradeType routes to the reserve
	 * dialog.
	 */
	String productId, productName, categoryCode = "", isFavorite = "0",
			startMoney = "", tradeType = "", companyId = "",
			expectedRate = "", investmentDeadline = "";
	TextView tv_name, tv_rate, tv_invest, tv_horizon, tv_startdate, tv_enddate,
			tv_productCode, tv_incomedate, tv_unit;
	ImageView iv_back, iv_collect;
	Button bt_appointment, bt_consult;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pppdetail);
		// productId comes only from the launching Intent and is sent unchanged in every request
		// this screen makes.
		productId = getIntent().getStringExtra("productId");
		initView();
		// getData must run after initView, because its callback writes straight into the views
		// that initView looked up.
		getData();
	}

	void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_collect = (ImageView) findViewById(R.id.iv_collect);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_rate = (TextView) findViewById(R.id.tv_rate);
		tv_invest = (TextView) findViewById(R.id.tv_invest);
		tv_horizon = (TextView) findViewById(R.id.tv_horizon);
		tv_startdate = (TextView) findViewById(R.id.tv_startdate);
		tv_enddate = (TextView) findViewById(R.id.tv_enddate);
		tv_productCode = (TextView) findViewById(R.id.tv_productCode);
		tv_incomedate = (TextView) findViewById(R.id.tv_incomedate);
		bt_appointment = (Button)findViewById(R.id.bt_appointment);
		bt_consult = (Button)findViewById(R.id.bt_consult);
		tv_unit = (TextView)findViewById(R.id.tv_unit);

		// Only the back, favourite, appointment and consult ids have cases in onClick, so taps on
		// these text views reach the default branch and do nothing.
		tv_name.setOnClickListener(this);
		tv_rate.setOnClickListener(this);
		tv_invest.setOnClickListener(this);
		tv_horizon.setOnClickListener(this);
		tv_startdate.setOnClickListener(this);
		tv_enddate.setOnClickListener(this);
		tv_productCode.setOnClickListener(this);
		tv_incomedate.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_collect.setOnClickListener(this);
		bt_appointment.setOnClickListener(this);
		bt_consult.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_collect:
			isCollect();
			break;
		case R.id.bt_appointment:
			// tradeType "0" means the product is bought directly; any other value, including the
			// empty default, opens the reservation dialog instead. getData sets the button label
			// by the same test.
			if("0".equals(tradeType)){
				input_buy(productId, companyId, startMoney, categoryCode, expectedRate, investmentDeadline, productName);
			}else{
				input_Appointment(productId, startMoney, categoryCode);
			}
			break;
		case R.id.bt_consult:
			startActivity(new Intent(mContext, Consult.class).putExtra("productId", productId));
			break;
		default:
			break;
		}
	}
	/**
	 * Builds a modal amount dialog whose confirm button opens ConfirmBuy2 only when the entered
	 * whole number is at least startMoney.
	 */
	private void input_buy(final String productId, final String companyId, final String startMoney, final String categoryCode,final String rate,final String deadline,final String productName){
		final Dialog mDialog = new Dialog(mContext, R.style.input_dialog);
		mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
		// With cancelling disabled, the dialog closes only through its two buttons.
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.recharge_input);
		Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
		Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
		final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
		TextView tv_title = (TextView)mDialog.findViewById(R.id.tv_title);
		tv_title.setText("购买金额");
		bt_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		bt_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// startMoney is parsed inside the try, so an empty value (detail not yet
					// loaded) or a non-integer such as "1000.50" lands in the
					// NumberFormatException toast, the same as bad user input.
					int sMoney = Integer.valueOf(startMoney);
					if (!TextUtils.isEmpty(et.getText().toString())) {
						int inputMoney = Integer.valueOf(et.getText().toString());
						// With startMoney "1000", an entry of 500 shows the minimum-amount toast
						// and keeps the dialog open, while 1500 starts ConfirmBuy2 with payMoney
						// 1500.
						if(inputMoney >= sMoney){
							Intent intent = new Intent(mContext, ConfirmBuy2.class);
							// payMoney goes into the Intent as an int extra, while every other
							// extra is a String.
							intent.putExtra("payMoney", inputMoney);
							intent.putExtra("productId", productId);
							intent.putExtra("companyId", companyId);
							intent.putExtra("categoryCode", categoryCode);
							intent.putExtra("name", productName);
							intent.putExtra("rate", rate);
							intent.putExtra("deadline", deadline);
							mContext.startActivity(intent);
							// The dialog is dismissed only on the success path, so after a
							// validation toast the user can correct the amount in place.
							mDialog.dismiss();
						}else{
							Toast.makeText(mContext, "购买金额不能低于起投金额", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, "购买金额不能为空", Toast.LENGTH_SHORT).show();
					}
				
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mDialog.show();
	}
	/**
	 * Uses the same layout and checks as input_buy, but a valid amount is sent to reserveProduct
	 * instead of opening another screen.
	 */
	private void input_Appointment(final String productId, final String startMoney, final String categoryCode){
		final Dialog mDialog = new Dialog(mContext, R.style.input_dialog);
		mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.recharge_input);
		Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
		Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
		final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
		TextView tv_title = (TextView)mDialog.findViewById(R.id.tv_title);
		tv_title.setText("预约金额");
		bt_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		bt_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int sMoney = Integer.valueOf(startMoney);
					if (!TextUtils.isEmpty(et.getText().toString())) {
						int inputMoney = Integer.valueOf(et.getText().toString());
						if(inputMoney >= sMoney){
							// The raw text is sent rather than the parsed int, so an entry like
							// "0150" passes the check as 150 but reaches the server as "0150".
							reserveProduct(et.getText().toString(), productId, categoryCode);
							mDialog.dismiss();
						}else{
							Toast.makeText(mContext, "预约金额不能低于起投金额", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, "预约金额不能为空", Toast.LENGTH_SHORT).show();
					}
				
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mDialog.show();
	}

	/**
	 * Posts the reservation with the user id run through MyUtils.DesString, then maps the reply's
	 * status to a toast. The loading dialog is opened here and closed in both callbacks.
	 */
	private void reserveProduct(String payMoney,String productId,String categoryCode){
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn("http://api.example/app/tradeRecord/reserveProduct",
				new ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject json = new JSONObject(response);
							String status = json.getString("status");
							// Status "0" is success and "1" is failure; any other value gets a
							// third message.
							if("0".equals(status)){
								Toast.makeText(mContext, "预约成功",Toast.LENGTH_SHORT).show();
								
							}else if("1".equals(status)){
								Toast.makeText(mContext, "预约失败",Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(mContext, "产品异常",Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "预约出错",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
				new Param("payMoney", payMoney),
				new Param("productId", productId),
				new Param("categoryCode", categoryCode));
	}
	
	/**
	 * Posts productId, then copies the reply into the fields that onClick and the dialogs read and
	 * into the text views.
	 */
	private void getData() {
		LoadingDialog.openDialog(PPPDetail.this);
		OkHttpClientManager.postAsyn("http://api.example/app/ppp/detail",
				new ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject j = new JSONObject(response);
							// Product attributes sit inside the nested "fsPhysicalProduct" object,
							// while the four dates are read from the top-level object j.
							JSONObject json = j.getJSONObject("fsPhysicalProduct");
							json.getString("brokerId");
							productName = json.getString("productName");
							expectedRate = json.getString("expectedRate");
							startMoney = json.getString("startMoney");
							investmentDeadline = json.getString("investmentDeadline");
							String productNum = json.getString("productNum");
							// These assignments run in order, so if a later key is missing the
							// JSONException leaves the earlier fields already updated and the
							// views untouched.
							categoryCode = json.getString("categoryCode");
							tradeType = json.getString("tradeType");
							companyId = json.getString("companyId");
							
							String incomeStartDate = j.getString("incomeStartDate");
							String incomeEndDate = j.getString("incomeEndDate");
							String issueStartDate = j.getString("issueStartDate");
							String issueEndDate = j.getString("issueEndDate");
							
							tv_name.setText(productName);
							tv_rate.setText(expectedRate);
							tv_invest.setText(startMoney);
							tv_horizon.setText(investmentDeadline);
							tv_startdate.setText(issueStartDate);
							tv_enddate.setText(issueEndDate);
							tv_productCode.setText(productNum);
							// Income start and end are shown as one string joined by a hyphen.
							tv_incomedate.setText(incomeStartDate+"-"+incomeEndDate);
							
							if ("0".equals(tradeType)) {
								bt_appointment.setText("购买");
							} else {
								bt_appointment.setText("预约");
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "获取详情出错",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}
				}, new Param("productId", productId));
		
	}

	/**
	 * Asks the server whether this product is already in the user's favourites. Status "0" means
	 * it is not, and only then is collect called; any other status shows a toast and stops.
	 */
	private void isCollect() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn("http://api.example/app/collection/isExist",
				new ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject json = new JSONObject(response);
							String status = json.getString("status");
							if("0".equals(status)){
								// isFavorite is set before collect runs, because collect both
								// sends it as a parameter and uses it to choose a message.
								isFavorite = "0";
									collect();
							}else{
								Toast.makeText(mContext, R.string.isCollect, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.return_error, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new Param("productId", productId),
				new Param("categoryCode", categoryCode),
				new Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())));
				
	}

	/**
	 * Posts the favourite request. The product name is taken from tv_name's current text, so it is
	 * whatever getData last displayed.
	 */
	private void collect() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn("http://api.example/app/collection/product",
				new ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject json = new JSONObject(response);
							String status = json.getString("status");
							if("0".equals(status)){
								// The message depends on two things: whether the server's status
								// is "0", and the isFavorite value that was sent. That gives four
								// possible string resources.
								if (isFavorite.equals("0")) {
									Toast.makeText(mContext, R.string.collect1, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext, R.string.collect3, Toast.LENGTH_SHORT).show();
								}
							}else{
								if (isFavorite.equals("0")) {
									Toast.makeText(mContext, R.string.collect2, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext, R.string.collect4, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "收藏出错",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new Param("productId", productId),
				new Param("productName", tv_name.getText().toString()),
				new Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
				new Param("categoryCode", categoryCode),
				new Param("isFavorite", isFavorite));
	}
}
