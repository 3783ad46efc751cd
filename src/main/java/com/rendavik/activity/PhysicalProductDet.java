/*
 * Shows one physical product's details, fetched by the productId extra, and lets the user buy it
 * or add it to favorites. onCreate binds the views and then starts getDetail. Its response fills
 * the name, price, companyId and categoryCode fields, which the buy button forwards to ConfirmBuy
 * and the favorite requests send back to the server. Favoriting is two chained posts: isCollect
 * asks whether the product is already collected, and collect runs only when that answer is status
 * "0". All three requests run asynchronously through OkHttpClientManager behind a loading dialog
 * that each of their callbacks closes.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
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

public class PhysicalProductDet extends BaseExitActivity implements
		OnClickListener {
	ImageView iv_back, iv_indexImage;
	TextView tv_name, tv_price,tv_collect;
	Button bt_buy;
	/**
	 * isFavorite is sent to the collection endpoint and also selects which toast collect shows;
	 * isCollect sets it to "0" just before calling collect.
	 */
	String productId, isFavorite = "0";
	/**
	 * These start empty and are filled only when the detail response parses, so a buy tap before
	 * that passes empty strings to ConfirmBuy.
	 */
	String categoryCode = "";
	Context mContext = this;
	String productPrice = "";
	String CompanyId = "";
	String productName="";
	WebView webview_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_physical_product_det);
		// Read once here and reused as the productId parameter of all three requests.
		productId = getIntent().getStringExtra("productId");

		initView();
		getDetail();
	}

	void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_indexImage = (ImageView) findViewById(R.id.iv_indexImage);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_collect = (TextView) findViewById(R.id.tv_collect);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		iv_back.setOnClickListener(this);
		bt_buy.setOnClickListener(this);
		tv_collect.setOnClickListener(this);
		webview_iv = (WebView) findViewById(R.id.webview_iv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.bt_buy:
			// Carries the loaded detail values on to the purchase screen under its own keys;
			// productPrice travels as payMoney.
			Intent it = new Intent(mContext, ConfirmBuy.class);
			it.putExtra("payMoney", productPrice);
			it.putExtra("productId", productId);
			it.putExtra("companyId", CompanyId);
			it.putExtra("categoryCode", categoryCode);
			it.putExtra("name", productName);
			startActivity(it);
			break;
		case R.id.tv_collect:
			isCollect();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取详情开始
	 */
	private void getDetail() {
		// The dialog is closed in both callbacks, so it is dismissed on failure as well as on
		// success.
		LoadingDialog.openDialog(PhysicalProductDet.this);

		OkHttpClientManager
				.postAsyn(
						"http://service.shop.example/app/physicalProduct/detail",
						new ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								// A network failure only closes the dialog and prints the trace;
								// no message is shown and the fields keep their previous values.
								LoadingDialog.closeDialog();
								e.printStackTrace();
							}

							@Override
							public void onResponse(String response) {
								LoadingDialog.closeDialog();
								try {
									// Every field is read with getString, so a missing
									// fsPhysicalProduct object or any missing key throws
									// JSONException and shows the toast below; fields assigned
									// before the failing key keep their new values.
									JSONObject json= new JSONObject(response).getJSONObject("fsPhysicalProduct");
									productName = json.getString("productName");
									productPrice = json.getString("productPrice");
									String indexImage = json.getString("indexImage");
									String detailImage= json.getString("detailImage");
									CompanyId = json.getString("companyId");
									categoryCode = json.getString("categoryCode");
									tv_name.setText(productName);
									// For example a productPrice of "99" is displayed as "￥99元".
									tv_price.setText("￥"+productPrice+"元");
									OkHttpClientManager.displayImage(iv_indexImage, "http://image.shop.example/product/"+indexImage);
									// detailImage is a comma-separated list of image names:
									// "a.jpg,b.jpg" yields two img tags, each set to full width
									// and separated by newlines, rendered in the WebView as one
									// page. An empty string splits into one empty name, which
									// gives a single img tag pointing at the bare image path.
									String[] imgList = detailImage.split(",");
									String html="";
									for(int i=0;i<imgList.length;i++){
										html=html+"<img src='http://image.shop.example/product/"+imgList[i]+"'" + "width='100%'/>"+"\n";
									}
									// Every image source is an absolute URL, so the empty base URL
									// does not affect how they load.
									webview_iv.loadDataWithBaseURL("", html,"text/html", "utf-8",null);
								} catch (JSONException e) {
									Toast.makeText(mContext, "获取详情出错",
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						}, new Param("productId", productId));

	}

	/**
	 * 收藏状态判定
	 */

	private void isCollect() {
		// Runs on each tap of tv_collect. categoryCode is still empty if the detail has not loaded
		// yet, and userId is the stored current user's id passed through MyUtils.DesString.
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn(
				"http://service.shop.example/app/collection/isExist",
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
							String status = new JSONObject(response)
									.getString("status");
							// Only status "0" leads on to collect, after isFavorite is reset; any
							// other status shows the isCollect string and stops there.
							if ("0".equals(status)) {
								isFavorite = "0";
								collect();
							} else {
								Toast.makeText(mContext, R.string.isCollect,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, R.string.return_error,
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new Param("productId", productId), new Param("categoryCode",
						categoryCode), new Param("userId", MyUtils.DesString(MyUtils
						.get_currentUserInfo(mContext).getUserId())));
	}

	/**
	 * 收藏功能
	 */

	private void collect() {
		// The productName parameter is read from tv_name's text, which holds the name shown after
		// getDetail succeeded.
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn(
				"http://service.shop.example/app/collection/product",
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
							String status = new JSONObject(response)
									.getString("status");
							// Four outcomes, each with its own string resource: status "0" versus
							// anything else, crossed with isFavorite "0" versus anything else.
							if ("0".equals(status)) {
								if (isFavorite.equals("0")) {
									Toast.makeText(mContext,
											R.string.collect1,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext,
											R.string.collect3,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								if (isFavorite.equals("0")) {
									Toast.makeText(mContext,
											R.string.collect2,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext,
											R.string.collect4,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "请求出错",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new Param("productId", productId), new Param("productName", tv_name.getText().toString()), new Param("userId",
						MyUtils.DesString(MyUtils.get_currentUserInfo(mContext)
								.getUserId())), new Param("categoryCode",
								categoryCode), new Param("isFavorite", isFavorite));

	}

}
