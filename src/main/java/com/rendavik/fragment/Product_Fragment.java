/*
 * A paged product list in a pull-to-refresh view that merges two feeds. Each load round posts the
 * current page number and trade type to the physical-product endpoint, and that answer starts a
 * second post to the PPP endpoint. Both answers append to the shared list, and only the second
 * hands it to the adapter. The round counter discards answers from superseded loads, and Complete
 * stops the refresh indicator once both answers of a round have arrived.
 */
package com.rendavik.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.adapter.ProductAdapter;
import com.rendavik.model.BaseItem;
import com.rendavik.model.PPP_Product;
import com.rendavik.model.PhysicalProduct;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.OkHttpClientManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product_Fragment extends Fragment{

	
	/**
	 * Views, adapter and list are rebuilt by initView on every view creation; the list is the
	 * buffer both requests append to.
	 */
	PullToRefreshListView pull_lv;
	ProductAdapter adapter;
	RadioButton rb_online,rb_offline;
	View view1,view2;
	List<BaseItem> list;
	/**
	 * 页索引
	 */
	int pageNum = 1;
	/**
	 * 交易模式
	 */
	String tradeType = "0";

	/**
	 * Successful answers seen in the current round: 0, 1 after the physical list, 2 after the PPP
	 * list, then reset.
	 */
	int Complete = 0;

	/** Counts the load rounds. Answers from an earlier round are dropped. */
	int round = 0;
	
	/**
	 * Only the first onCreateView starts a load; later view creation only rebuilds the views.
	 */
	boolean first = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product, container, false);
		// initView must run before getList, which reads pull_lv.
		initView(view);
		if (first) {
			getList();
			first = false;
		}
		return view;
	}
	
	  
	/**
	 * Binds the views, creates a fresh list and adapter, and wires the pull and radio listeners.
	 */
	void initView(View view){
	
		pull_lv = (PullToRefreshListView) view.findViewById(R.id.pull_lv);
		rb_online = (RadioButton) view.findViewById(R.id.rb_online);
		rb_offline = (RadioButton) view.findViewById(R.id.rb_offline);
		view1 = view.findViewById(R.id.view1);
		view2 = view.findViewById(R.id.view2);
		
		list = new ArrayList<BaseItem>();
		adapter = new ProductAdapter(getActivity());
		pull_lv.setAdapter(adapter);
		// BOTH lets a pull down reload page 1 and a pull up fetch the next page.
		pull_lv.setMode(PullToRefreshBase.Mode.BOTH);
			
		pull_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// If this page fails, onError decrements pageNum again so the next pull up retries
				// the same page.
				pageNum++;
				getList();
			}
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Cleared before fetching page 1 so the reload doesn't append onto the old items.
				list.clear();
				pageNum = 1;
				getList();
			}
		});
		LoadingDialog.refresh(pull_lv);
		rb_online.setOnCheckedChangeListener(onCheck);
		rb_offline.setOnCheckedChangeListener(onCheck);
	}
	

	/**
	 * Shared by both radio buttons; only the newly checked button acts, so unchecking the other
	 * one, which fires this listener with false, starts no second load.
	 */
	private CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				switch (buttonView.getId()) {
				case R.id.rb_online:
					pageNum = 1;
					list.clear();
					// The other button is unchecked here by hand to keep the pair mutually
					// exclusive.
					rb_offline.setChecked(false);
					// "0" for online and "1" for offline; this value is sent as tradeType in both
					// requests of the round.
					tradeType = "0";
					// The coloured bar under the selected tab marks it; the other bar turns white.
					view1.setBackgroundColor(getResources().getColor(R.color.rb_product_font));
					view2.setBackgroundColor(getResources().getColor(android.R.color.white));
					getList();
					break;
				case R.id.rb_offline:
					pageNum = 1;
					list.clear();
					rb_online.setChecked(false);
					tradeType = "1";
					view1.setBackgroundColor(getResources().getColor(android.R.color.white));
					view2.setBackgroundColor(getResources().getColor(R.color.rb_product_font));
					getList();
					break;

				default:
					break;
				}
			}
		}
	};
	
	private void getList() {
		// Example: switching tabs while round 3 is pending makes round 4, so round-3 callbacks see
		// 3 != 4 and return.
		final int thisRound = ++round;
		Complete = 0;
		// While a pull is in progress the list's own indicator shows activity, so the dialog is
		// opened only for loads started in code.
		if (!pull_lv.isRefreshing()) {
			LoadingDialog.openDialog(getActivity());
		}
		// 获取列表
		OkHttpClientManager.postAsyn(
						"http://service.example/app/physicalProduct/list",
						new OkHttpClientManager.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								if (thisRound != round) {
									return;
								}
								LoadingDialog.closeDialog();
								pull_lv.onRefreshComplete();
								// Undoes the increment from a pull up; page 1 never drops below 1.
								if (pageNum > 1) {
									pageNum--;
								}
								e.printStackTrace();
							}

							@Override
							public void onResponse(String response) {
								if (thisRound != round) {
									return;
								}
								// The first of the round's two answers, so the count reaches 2
								// only in the PPP callback.
								Complete++;
								if (Complete == 2) {
									Complete = 0;
									pull_lv.onRefreshComplete();
								}
								// The PPP request goes out before parsing, with the pageNum and
								// tradeType in effect at this moment.
								getPPPList(thisRound);
								// A detached fragment has no context for the Toasts, so parsing is
								// skipped.
								if (getActivity() == null) {
									return;
								}
								JSONObject json;
								JSONArray arr;
								try {
									json = new JSONObject(response);
									arr = json.getJSONArray("physicalList");
									// An empty page shows "no more"; the loop below then adds
									// nothing.
									if (arr.length() == 0) {
										Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
									}
									// A missing key makes getString throw; items parsed before it
									// stay in the list.
									for (int i = 0; i < arr.length(); i++) {
										json = arr.getJSONObject(i);

										String id = json.getString("id");
										System.out.println(id);
										String categoryCode = json.getString("categoryCode");
										String productName = json.getString("productName");
										String productPrice = json.getString("productPrice");
										String productIntroduction = json.getString("productIntroduction");
										String indexImage = json.getString("indexImage");
										String companyId = json.getString("companyId");
										// Physical items are tagged 0, while PPP items get 1 or 2.
										PhysicalProduct pp = new PhysicalProduct(0,id,productName, productPrice, indexImage, categoryCode,productIntroduction,companyId);
										list.add(pp);
										
										System.out.println(list);
									}

								} catch (JSONException e) {
									Toast.makeText(getActivity(), "获取列表出错",
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
			}, new OkHttpClientManager.Param("pageNum", String.valueOf(pageNum)), new OkHttpClientManager.Param(
						"tradeType", tradeType));
	}
	
	/**
	 * Second leg of a round: closes the dialog, appends PPP items and pushes the combined list to
	 * the adapter.
	 */
	private void getPPPList(final int thisRound) {
		OkHttpClientManager.postAsyn("http://service.example/app/ppp/list",
						new OkHttpClientManager.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								if (thisRound != round) {
									return;
								}
								// Unlike the first leg, a failure here leaves pageNum unchanged.
								LoadingDialog.closeDialog();
								pull_lv.onRefreshComplete();
								e.printStackTrace();
							}

							@Override
							public void onResponse(String response) {
								if (thisRound != round) {
									return;
								}
								// The dialog opened in getList stays up until this second answer.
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
								JSONArray arr;
								try {
									root = new JSONObject(response);
									arr = root.getJSONArray("pppList");
									if (arr.length() == 0) {
										Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
									}
									
									for (int i = 0; i < arr.length(); i++) {
										JSONObject json = arr.getJSONObject(i);
										
										String id = json.getString("id");
										System.out.println(id);
										String productName = json.getString("productName");
										String startMoney = json.getString("startMoney");
										String expectedRate = json.getString("expectedRate");
										String investmentDeadline = json.getString("investmentDeadline");
										String categoryCode = json.getString("categoryCode");
										String companyId = json.getString("companyId");
										// tradeType 0 gives type 2, any other number gives 1; for
										// example 1 gives 1. getInt throws if the field is missing
										// or not a number.
										int type = 2;
										if (json.getInt("tradeType") != 0) {
											type = 1;
										}
										// Fields the list endpoint doesn't send are passed as
										// null.
										PPP_Product ppp = new PPP_Product(type, id, companyId, productName, null, startMoney, expectedRate, null, null, investmentDeadline, null, categoryCode);
										list.add(ppp);
										System.out.println(list);
									}
									
									// The adapter sees the list only here, with physical items
									// first and PPP items after; if parsing fails, it keeps its
									// previous data.
									adapter.setmData(list);
								} catch (JSONException e) {
									Toast.makeText(getActivity(), "获取列表出错",
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						}, new OkHttpClientManager.Param("pageNum", String.valueOf(pageNum)),
						new OkHttpClientManager.Param("tradeType", tradeType));
	}
	
}
