/*
 * Shows the user's withdrawal history as a paged list, with pull-down to reload and pull-up to
 * load more. pageNum is shared state: the refresh listeners set or bump it, then call
 * getWithdrawRecordList. That method posts the page with a page size of 10 and adds the returned
 * records to the list behind the adapter. An error undoes a page bump, and a reply for page 1
 * replaces the list instead of adding to it.
 */
package com.rendavik.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.adapter.WithdrawAdatper;
import com.rendavik.model.Withdrawmodel;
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

public class WithdrawRecord extends Activity {

	private PullToRefreshListView pull_lv_withdraw;
	/**
	 * The same instance is handed to the adapter, so rows added here appear after
	 * notifyDataSetChanged.
	 */
	List<Withdrawmodel> list = new ArrayList<Withdrawmodel>();
	WithdrawAdatper adapter;
	Context context = this;
	int pageNum = 1;
	/**
	 * Goes from 0 to 1 and straight back to 0 on every reply, so onRefreshComplete runs once for
	 * each successful response.
	 */
	int Complete = 0;
	private ImageView withdarw_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_record);
		pull_lv_withdraw = (PullToRefreshListView) findViewById(R.id.pull_lv_withdraw);
		withdarw_back = (ImageView) findViewById(R.id.withdarw_back);
		withdarw_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new WithdrawAdatper(context, list);
		pull_lv_withdraw.setAdapter(adapter);
		getWithdrawRecordList();
		// BOTH turns on both the pull-down and the pull-up gesture.
		pull_lv_withdraw.setMode(PullToRefreshBase.Mode.BOTH);
		pull_lv_withdraw.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageNum=1;
				getWithdrawRecordList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Bumped before the request so the new number is sent; onError steps it back if
				// the call fails.
				pageNum ++;
				getWithdrawRecordList();
			}
		});
		LoadingDialog.refresh(pull_lv_withdraw);
	}
	
	/**获取提现记录**/
	private void getWithdrawRecordList() {
		// During a pull gesture the list shows its own indicator, so the dialog opens only for
		// loads not started by a pull, such as the first one.
		if(!pull_lv_withdraw.isRefreshing()){
			LoadingDialog.openDialog(context);
		}
		OkHttpClientManager.postAsyn("http://service.app.example/app/user/extractRecordList",
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						pull_lv_withdraw.onRefreshComplete();
						// Undoes the pull-up increment so the next pull asks for the same page
						// again; page 1 is never lowered.
						if (pageNum > 1) {
							pageNum--;
						}
						e.printStackTrace();
					}
					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						Complete = Complete+1;
						if(Complete == 1){
							Complete = 0;
							pull_lv_withdraw.onRefreshComplete();
						}
						try {
							JSONObject rootObject = new JSONObject(response);
							JSONArray fsExtractRecord = rootObject.getJSONArray("fsExtractRecord");
							// 下拉刷新在收到第一页后才清空旧记录
							if (pageNum == 1) {
								list.clear();
							}
							// An empty page only shows a toast, and pageNum keeps its bumped
							// value, so a further pull-up asks for the page after it.
							if (fsExtractRecord.length() == 0) {
								Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
							}
							for (int i = 0; i < fsExtractRecord.length(); i++) {
								JSONObject mJSONObject = fsExtractRecord.getJSONObject(i);
								String extractMoney = mJSONObject.getString("payMoney");
								String createDate = mJSONObject.getString("createDate");
								Withdrawmodel withdrawmodel = new Withdrawmodel( extractMoney, createDate);
								list.add(withdrawmodel);
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							// A missing array or field stops the loop; rows already added in this
							// pass stay in the list, but no notify call is made.
							e.printStackTrace();
						}
					}
				}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(this).getUserId())),
				new OkHttpClientManager.Param("pageNumber", pageNum + ""),new OkHttpClientManager.Param("pageSize", 10 + ""));
		
	}
}
