/*
 * Shows a read-only view of one adviser order: onCreate reads the "id" extra, binds the views and
 * posts tradeId to the detail endpoint. The response fills the product name, user name and
 * purchase amount; there is no upload flow, and the only click handled is the back arrow.
 */
package com.rendavik.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顾问订单详情
 */
public class OrderDetails2 extends BaseExitActivity implements View.OnClickListener {

	private Context mContext;
	private String tradeId;
	private String transactionAmount;// 产品购买金额

	private ImageView iv_back;
	private TextView tv_order_detail_name;
	private TextView tv_order_detail_username;
	private TextView tv_order_detail_account;// 产品购买金额
	private TextView tv_order_state;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details2);
		mContext = this;
		// The launching intent must carry an "id" extra; getExtras() returns null when there are
		// none and this line would then throw.
		Bundle extras = getIntent().getExtras();
		tradeId = extras.getString("id");

		initView();

		// Runs after initView so the callback finds the views bound.
		getOrderDetail();

	}

	private void getOrderDetail() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager
				.postAsyn("http://service.example/app/tradeRecord/detailOfAdviser",
						new OkHttpClientManager.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								e.printStackTrace();
								LoadingDialog.closeDialog();
							}

							@Override
							public void onResponse(String response) {
								LoadingDialog.closeDialog();

								// An empty body leaves the layout's default texts in place.
								if (!(TextUtils.isEmpty(response))) {
									try {
										JSONObject object = new JSONObject(response);
										JSONObject detailOfAdviser = object.getJSONObject("detailOfAdviser");
										// These values are read and discarded, yet getString still
										// throws on a missing key, which skips all three setText
										// calls below.
										detailOfAdviser.getString("id");
										transactionAmount=detailOfAdviser.getString("transactionAmount");
										detailOfAdviser.getString("isValidate");
										String userName = detailOfAdviser.getString("userName");
										detailOfAdviser.getString("orderStatus");
										String productName = detailOfAdviser.getString("productName");
										detailOfAdviser.getString("productId");
										tv_order_detail_name.setText(productName);
										tv_order_detail_username.setText(userName);
										// Amount shown with a yuan suffix, e.g. "1000" becomes
										// "1000元".
										tv_order_detail_account.setText(transactionAmount+ "元");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						}, new OkHttpClientManager.Param("tradeId", tradeId)
						);

	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_order_detail_name = (TextView) findViewById(R.id.tv_order_detail_name);
		tv_order_detail_username = (TextView) findViewById(R.id.tv_order_detail_username);
		tv_order_detail_account = (TextView) findViewById(R.id.tv_order_detail_account);
		tv_order_state = (TextView) findViewById(R.id.tv_order_state);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow has this listener, so no other id reaches the switch.
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		}
	}


}
