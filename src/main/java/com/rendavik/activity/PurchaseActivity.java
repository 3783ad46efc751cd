/*
 * Lists the current user's purchase records in a pull-to-refresh list split into two tabs, which
 * differ only in the statusType they send (1 for tv_purchase, 2 for tv_finish). The fields page,
 * ppList and statusType are shared state. Tab taps, pull-down and onResume reset page to 1 and
 * clear ppList before calling getPurchase, while pull-up increments page and appends to the list.
 * getPurchase posts userId, pageNum and statusType, turns each result item into a
 * Purchase_Product, adds it to ppList and hands the list to PurchaseAdapter. The first load
 * happens in onResume, not onCreate, so the list also reloads each time the screen returns to the
 * foreground.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.adapter.PurchaseAdapter;
import com.rendavik.model.Purchase_Product;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.util.OkHttpClientManager.Param;
import com.rendavik.util.OkHttpClientManager.ResultCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的购买记录
 */
public class PurchaseActivity extends BaseExitActivity implements
		OnClickListener {

	private ImageView iv_purchase_back;
	private TextView tv_purchase, tv_finish;
	private TextView tv_line1, tv_line2;
	private Context mContext;
	private PullToRefreshListView pullToRefresh;
	/**
	 * This is the list given to the adapter in onCreate; getPurchase appends to it and passes it
	 * again through setPpList after each response.
	 */
	private List<Purchase_Product> ppList = new ArrayList<Purchase_Product>();
	private PurchaseAdapter adapter;
	int page = 1;
	ListView lv;
	/**
	 * Last scroll offset of the inner ListView, saved when scrolling stops and reapplied after
	 * page 2 or any later page loads.
	 */
	int scrolledX=0;
	int scrolledY = 0;
	/**
	 * Tab currently shown, 1 or 2; pull-to-refresh reuses it so a refresh stays on the same tab.
	 */
	int statusType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		mContext = this;
		initView();
		adapter = new PurchaseAdapter(mContext, ppList);
		pullToRefresh.setAdapter(adapter);
	}

	private void initView() {
		iv_purchase_back = (ImageView) findViewById(R.id.iv_purchase_back);
		tv_purchase = (TextView) findViewById(R.id.tv_purchase);
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_line1 = (TextView) findViewById(R.id.tv_line1);
		tv_line2 = (TextView) findViewById(R.id.tv_line2);

		iv_purchase_back.setOnClickListener(this);
		tv_purchase.setOnClickListener(this);
		tv_finish.setOnClickListener(this);

		initPullToRefresh();
	}

	/**
	 * 下拉刷新控件
	 */
	private void initPullToRefresh() {
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		// Scroll listening and scrollTo target the inner ListView that the pull-to-refresh wrapper
		// holds.
		lv = pullToRefresh.getRefreshableView();
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = lv.getScrollX();
					scrolledY = lv.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		// BOTH enables pull-down and pull-up. getPurchase switches to PULL_FROM_START when a page
		// comes back empty, which disables pull-up until a later non-empty response restores BOTH.
		pullToRefresh.setMode(Mode.BOTH);
		pullToRefresh
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down starts over at page 1 with an empty list; for example, after
						// pages 1 to 3 have loaded, the next pull-down shows only page 1.
						page = 1;
						ppList.clear();
						getPurchase(statusType);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page++;
						getPurchase(statusType);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_purchase_back:
			finish();
			break;
		case R.id.tv_purchase:
			// The list is cleared before the request so that items from the other tab are not
			// mixed in; statusType is switched before the call because getPurchase receives it as
			// its argument.
			page = 1;
			ppList.clear();
			showPurchaseTab();
			statusType = 1;
			getPurchase(statusType);
			break;
		case R.id.tv_finish:
			page = 1;
			ppList.clear();
			showFinishTab();
			statusType = 2;
			getPurchase(statusType);
			break;

		default:
			break;
		}
	}

	/**
	 * 改变背景
	 */
	private void showPurchaseTab() {
		Drawable drawableLeft = mContext.getResources().getDrawable(
				R.drawable.img16);
		// setCompoundDrawables draws each drawable within its own bounds, so the bounds are first
		// set to the drawable's minimum size; without this the icons would have empty bounds and
		// not show.
		drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
				drawableLeft.getMinimumHeight());
		Drawable drawableRight = mContext.getResources().getDrawable(
				R.drawable.img19);
		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
				drawableRight.getMinimumHeight());

		tv_purchase.setCompoundDrawables(drawableLeft, null, null, null);
		// The selected tab gets #EB5F16 text and underline, and the other tab gets #575757 text
		// and a white underline; showFinishTab mirrors this.
		tv_purchase.setTextColor(Color.parseColor("#EB5F16"));
		tv_line1.setBackgroundColor(Color.parseColor("#EB5F16"));

		tv_finish.setCompoundDrawables(drawableRight, null, null, null);
		tv_finish.setTextColor(Color.parseColor("#575757"));
		tv_line2.setBackgroundColor(Color.parseColor("#ffffff"));
	}

	private void showFinishTab() {
		Drawable drawableLeft = mContext.getResources().getDrawable(
				R.drawable.img17);
		drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
				drawableLeft.getMinimumHeight());
		Drawable drawableRight = mContext.getResources().getDrawable(
				R.drawable.img18);
		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
				drawableRight.getMinimumHeight());

		tv_purchase.setCompoundDrawables(drawableLeft, null, null, null);
		tv_purchase.setTextColor(Color.parseColor("#575757"));
		tv_line1.setBackgroundColor(Color.parseColor("#ffffff"));

		tv_finish.setCompoundDrawables(drawableRight, null, null, null);
		tv_finish.setTextColor(Color.parseColor("#EB5F16"));
		tv_line2.setBackgroundColor(Color.parseColor("#EB5F16"));
	}

	/**
	 * 网络请求
	 */
	private void getPurchase(final int statusType) {
		// Without a login no request is sent; the user sees a toast and is sent to LoginActivity,
		// and onResume calls this again when they come back.
		if (MyUtils.getLoginState(mContext)) {
			// During a pull the widget already shows its own refresh indicator, so the loading
			// dialog opens only for tab taps and onResume.
			if(!pullToRefresh.isRefreshing()){
			LoadingDialog.openDialog(mContext);
			}
			OkHttpClientManager.postAsyn(
					"http://service.shop.example/app/user/myBuy",
					new ResultCallback<String>() {

						@Override
						public void onError(Request request, Exception e) {
							LoadingDialog.closeDialog();
							// onRefreshComplete is called on both error and success so that the
							// pull indicator ends and the list can be pulled again.
							pullToRefresh.onRefreshComplete();
						}

						@Override
						public void onResponse(String response) {
							LoadingDialog.closeDialog();
							pullToRefresh.onRefreshComplete();
							try {
								JSONObject jb = new JSONObject(response);
								JSONArray result = jb.getJSONArray("result");
								// An empty result after page 1 only shows "no more"; on page 1 an
								// empty result leaves the list empty with no message.
								if (result.length() == 0 && page > 1) {
									Toast.makeText(mContext, "没有更多了",
											Toast.LENGTH_SHORT).show();
								} else {
									for (int i = 0; i < result.length(); i++) {
										// Each entry must be an object with all eight keys. One
										// missing key throws JSONException, which skips the
										// adapter update for the whole response while items
										// already added stay in ppList.
										JSONObject obj = (JSONObject) result
												.opt(i);
										String id = obj.getString("id");
										String product_category = obj
												.getString("product_category");
										String product_id = obj
												.getString("product_id");
										String product_price = obj
												.getString("product_price");
										String transaction_amount = obj
												.getString("transaction_amount");
										String product_name = obj
												.getString("product_name");
										String order_status = obj
												.getString("order_status");
										String order_code = obj
												.getString("order_code");

										Purchase_Product pp = new Purchase_Product();
										pp.setId(id);
										pp.setOrder_code(order_code);
										pp.setOrder_status(order_status);
										pp.setProduct_category(product_category);
										pp.setProduct_id(product_id);
										pp.setProduct_name(product_name);
										pp.setProduct_price(product_price);
										pp.setTransaction_amount(transaction_amount);
										ppList.add(pp);
									}
								}
								if (result.length() == 0) {
									pullToRefresh
											.setMode(Mode.PULL_FROM_START);
								} else {
									pullToRefresh.setMode(Mode.BOTH);
								}
								adapter.setPpList(ppList);
								// For later pages the saved offset is reapplied after the adapter
								// update, to return the view to where the user pulled up.
								if(page>1){
									lv.scrollTo(scrolledX, scrolledY);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					},
					new Param("userId", MyUtils.DesString(MyUtils
							.get_currentUserInfo(mContext).getUserId())),
					new Param("pageNum", String.valueOf(page)), new Param(
							"statusType", String.valueOf(statusType)));
		} else {
			Toast.makeText(mContext, "您还未登录，请登录后再进行操作", Toast.LENGTH_SHORT)
					.show();
			startActivity(new Intent(mContext, LoginActivity.class));
		}
	}

	@Override
	protected void onResume() {
		// Resets paging and reloads the current tab on every resume, including the first start and
		// the return from LoginActivity or any other screen.
		page = 1;
		ppList.clear();
		getPurchase(statusType);
		super.onResume();
	}
}
