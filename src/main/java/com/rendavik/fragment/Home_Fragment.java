/*
 * Shows the home list, mixing physical products and PPP products in one pull-to-refresh ListView
 * under a HomeHeaderView. A load always runs the physical-product request first, and its response
 * starts the PPP request. Only the PPP response hands the accumulated list to the adapter. Both
 * requests send the same pageNum, and the Complete counter ends the refresh animation once both
 * responses have arrived.
 */
package com.rendavik.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.activity.LoginActivity;
import com.rendavik.adapter.HomeAdapter;
import com.rendavik.model.BaseItem;
import com.rendavik.model.PPP_Product;
import com.rendavik.model.PhysicalProduct;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.view.HomeHeaderView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**首页*/
public class Home_Fragment extends Fragment {
	PullToRefreshListView pull_lv;
	HomeAdapter ad;
	/**
	 * Shared by both callbacks: physical items are appended first, then PPP items. The list is
	 * cleared only on pull-down.
	 */
	List<BaseItem> list;

	int pageNum = 1;
	/** 两个列表请求都返回后才结束下拉刷新 */
	int Complete = 0;
	/**
	 * This flag belongs to the fragment instance, so getList runs only on the first view creation
	 * of that instance.
	 */
	boolean first = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_home, container,
				false);
		initView(inflate);
		if (first) {
			getList();
			first = false;
		}

		// The list request has already been sent before a logged-out user is taken to
		// LoginActivity.
		if (!MyUtils.getLoginState(getActivity())) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
		return inflate;
	}

	@SuppressWarnings("deprecation")
	private void initView(View view) {
		list = new ArrayList<BaseItem>();

		pull_lv = (PullToRefreshListView) view.findViewById(R.id.pull_lv);
		pull_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		ad = new HomeAdapter(getActivity());
		pull_lv.setAdapter(ad);

		pull_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1 with an empty list; pull-up keeps the list and
				// asks both endpoints for the next page.
				list.clear();
				pageNum = 1;
				getList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageNum++;
				getList();
			}
		});

		LoadingDialog.refresh(pull_lv);

		ListView lv = pull_lv.getRefreshableView();
		HomeHeaderView hv = new HomeHeaderView(getActivity());
		lv.addHeaderView(hv);
	}

	private void getList() {
		// During a pull gesture the refresh header already shows progress, so the dialog opens
		// only for other loads. It is closed by the PPP callbacks or by either onError.
		if (!pull_lv.isRefreshing()) {
			LoadingDialog.openDialog(getActivity());
		}
		OkHttpClientManager.postAsyn("http://service.finance-app.example/app/physicalProduct/list",
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						Complete = 0;
						pull_lv.onRefreshComplete();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						// Counts to 2: the physical response makes it 1 and the PPP response makes
						// it 2, which resets it and ends the refresh. Any onError resets it to 0
						// at once.
						Complete++;
						if (Complete == 2) {
							Complete = 0;
							pull_lv.onRefreshComplete();
						}

						// Called before the activity check and before parsing, so the PPP request
						// is sent even if this body fails to parse or the fragment is detached.
						getPPPList();
						if (getActivity() == null) {
							return;
						}
						try {
							JSONObject root = new JSONObject(response);
							JSONArray arr = root.getJSONArray("physicalList");
							// An empty page only shows a toast; items already in the list stay.
							if (arr.length() == 0) {
								Toast.makeText(getActivity(), "没有更多了",
										Toast.LENGTH_SHORT).show();
							}
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json = arr.getJSONObject(i);
								String id = json.getString("id");
								String categoryCode = json
										.getString("categoryCode");
								String productName = json
										.getString("productName");
								String productPrice = json
										.getString("productPrice");
								String productIntroduction = json
										.getString("productIntroduction");
								String indexImage = json
										.getString("indexImage");
								String companyId = json.getString("companyId");

								// Every physical product gets type 0; PPP items get 1 or 2 below.
								PhysicalProduct pp = new PhysicalProduct(0, id,
										productName, productPrice, indexImage,
										categoryCode, productIntroduction,
										companyId);
								list.add(pp);
							}
						} catch (JSONException e) {
							Toast.makeText(getActivity(), "获取列表出错",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new OkHttpClientManager.Param("pageNum", pageNum + ""),
				new OkHttpClientManager.Param("tradeType", 2 + ""));

	}

	private void getPPPList() {
		OkHttpClientManager.postAsyn("http://service.finance-app.example/app/ppp/list",
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						Complete = 0;
						pull_lv.onRefreshComplete();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						Complete++;
						if (Complete == 2) {
							Complete = 0;
							pull_lv.onRefreshComplete();
						}
						if (getActivity() == null) {
							return;
						}
						JSONObject root;
						try {
							root = new JSONObject(response);
							JSONArray arr = root.getJSONArray("pppList");
							if (arr.length() == 0) {
								Toast.makeText(getActivity(), "没有更多了",
										Toast.LENGTH_SHORT).show();
							}
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json = arr.getJSONObject(i);

								String id = json.getString("id");
								String productName = json
										.getString("productName");
								String startMoney = json
										.getString("startMoney");
								String expectedRate = json
										.getString("expectedRate");
								String investmentDeadline = json
										.getString("investmentDeadline");
								String categoryCode = json
										.getString("categoryCode");
								String companyId = json.getString("companyId");

								// A tradeType of 0 maps to type 2 and any other value maps to 1;
								// for example, tradeType 3 gives 1.
								int type = json.getInt("tradeType") == 0 ? 2
										: 1;

								PPP_Product ppp = new PPP_Product(type, id,
										companyId, productName, null,
										startMoney, expectedRate, null, null,
										investmentDeadline, null, categoryCode);
								list.add(ppp);
							}
							// Runs only after a successful PPP parse, so physical items parsed
							// earlier reach the adapter only here. If this parse fails, they wait
							// in the list until the next successful PPP response.
							ad.setmData(list);
						} catch (JSONException e) {
							Toast.makeText(getActivity(), "获取列表出错",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, new OkHttpClientManager.Param("pageNum", pageNum + ""),
				new OkHttpClientManager.Param("tradeType", 2 + ""));
	}
}
