/*
 * Shows the logged-in user's favorites in a pull-to-refresh list, loaded one page at a time from
 * the server. onResume and pull-down reset the page to 1 and clear the list before fetching, while
 * pull-up moves to the next page and appends. getCollection posts userId and pageNum
 * asynchronously, and its callback turns the "result" array into Product objects, appends them to
 * the shared list and refreshes the adapter. A user who is not logged in is sent to LoginActivity
 * instead, and this screen closes.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.adapter.CollectionAdapter;
import com.rendavik.model.Product;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollection extends BaseExitActivity {

	private Context mContext;
	private ImageView iv_collection_back;
	private PullToRefreshListView pullToRefresh;
	private CollectionAdapter adapter;
	/**
	 * The adapter holds this same list, so clear() and add() here change what is shown once
	 * notifyDataSetChanged runs.
	 */
	private List<Product> clctList = new ArrayList<Product>();
	ListView lv;
	/**
	 * Page number sent as pageNum, starting at 1. It is reset to 1 on resume and pull-down, and
	 * incremented on pull-up.
	 */
	int page = 1;
	
	// 纪录离开页面时的位置
	int scrolledX = 0, scrolledY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_collection);
		mContext = this;
		// pullToRefresh must be assigned here, because onResume calls getCollection right after
		// onCreate.
		initView();
		
		iv_collection_back = (ImageView) findViewById(R.id.iv_collection_back);
		iv_collection_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void getCollection() {
		if (MyUtils.getLoginState(mContext)) {
			// A pull gesture already shows the header spinner, so the dialog is opened only for
			// loads the user did not start by pulling.
			if (!pullToRefresh.isRefreshing()) {
				LoadingDialog.openDialog(mContext);
			}
			OkHttpClientManager.postAsyn("http://service.app.example/app//user/myfavorites", new OkHttpClientManager.ResultCallback<String>() {

						@Override
						public void onError(Request request, Exception e) {
							e.printStackTrace();
							LoadingDialog.closeDialog();
							// Both callbacks end the pull animation, so a failed request does not
							// leave the header spinning.
							pullToRefresh.onRefreshComplete();
						}

						@Override
						public void onResponse(String response) {
							LoadingDialog.closeDialog();
							pullToRefresh.onRefreshComplete();
							try {

								JSONObject root = new JSONObject(response);
								JSONArray jsonArray = root.getJSONArray("result");
								// An empty page after the first means there is no more data, so
								// pull-up is turned off. Example: page 3 returns [] and the mode
								// becomes pull-from-start only. An empty first page goes to the
								// else branch and leaves the list empty.
								if (jsonArray.length() == 0 && page > 1) {
									Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
									pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								} else {
									// Turns pull-up back on after a non-empty page or a pull-down
									// reload.
									pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
									for (int i = 0; i < jsonArray.length(); i++) {

										JSONObject obj = (JSONObject) jsonArray.opt(i);
										Product pdt = new Product();
										pdt.setId(obj.getString("id")); // id
										pdt.setProductId(obj.getString("product_id")); // 产品id
										pdt.setCategoryCode(obj.getString("category_code")); //产品编号
										pdt.setProductName(obj.getString("product_name")); // 投资产品名称
										pdt.setpPrice(obj.getString("product_price"));// 投资金额
										pdt.setStartMoney(obj.getString("start_money")); // 起投金额
										pdt.setInvestmentDeadline(obj.getString("investment_deadline")); // 投资期限
										pdt.setExpectedRate(obj.getString("expected_rate")); // 预计收益
										// Filled from the same product_price field as pPrice.
										pdt.setSumHoldMoney(obj.getString("product_price"));
										clctList.add(pdt);

								}
}
								// The adapter is created on the first response and bound to
								// clctList; later responses only notify it.
								if (adapter == null) {
									adapter = new CollectionAdapter(mContext, clctList);
									pullToRefresh.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())), 
					new OkHttpClientManager.Param("pageNum", String.valueOf(page)));
		} else {
			Toast.makeText(mContext, "您还未登录，请登录后再进行操作", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(mContext, LoginActivity.class));
			// Closes this screen so that returning from login does not show an empty list.
			finish();
		}

	}

	private void initView() {
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		lv = pullToRefresh.getRefreshableView();
		
		//纪录离开页面时listview的位置
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Stores the offsets only once scrolling has stopped.
				if(scrollState == SCROLL_STATE_IDLE){
					scrolledX = lv.getScrollX();
					scrolledY = lv.getScrollY();
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
		
		pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				// Clearing before the fetch makes page 1 replace the list rather than append to
				// it.
				clctList.clear();
				getCollection();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				getCollection();
			}
		});

	}
	
	@Override
	protected void onResume() {
		// Runs on every return to the screen, and also on first start after onCreate, so the list
		// is always rebuilt from page 1.
		page = 1;
		clctList.clear();
		getCollection();
		super.onResume();
	}

}
