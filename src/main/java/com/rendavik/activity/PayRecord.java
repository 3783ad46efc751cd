/*
 * Shows the user's payment records as a paged list that supports pull-to-refresh at both ends. A
 * pull-down resets pageNum to 1 and a pull-up increments it, and both then call getPayRecordList.
 * That method requests the page of 10 for the current pageNum. The response clears the shared list
 * on page 1, appends the parsed Pay entries and notifies the adapter, which renders that same
 * list.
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
import com.rendavik.adapter.PayAdapter;
import com.rendavik.model.Pay;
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

public class PayRecord extends Activity {
	Context context = PayRecord.this;
	private PullToRefreshListView pull_lv_pay;
	private ImageView pay_back;
	/**
	 * A 1-based page index. The page number is converted to a string when each request is built,
	 * but the callbacks read the live field.
	 */
	int pageNum = 1;
	int Complete  = 0;
	List<Pay> list = new ArrayList<Pay>();
	PayAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_record);
		pull_lv_pay = (PullToRefreshListView) findViewById(R.id.pull_lv_pay);
		pay_back = (ImageView)findViewById(R.id.pay_back);
		pay_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter holds the same list instance, so the callback changes it in place and then
		// calls notifyDataSetChanged.
		adapter = new PayAdapter(context, list);
		pull_lv_pay.setAdapter(adapter);
		getPayRecordList();
		pull_lv_pay.setMode(Mode.BOTH);
		pull_lv_pay.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageNum = 1;
				getPayRecordList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					pageNum++;
					getPayRecordList();
			}
		});
		LoadingDialog.refresh(pull_lv_pay);
		
	}
	//接口获取充值记录的所有数据集合的获取
	private void getPayRecordList() {
		// When the pull gesture already shows its own spinner, the modal loading dialog is
		// skipped.
		if(!pull_lv_pay.isRefreshing()){
            LoadingDialog.openDialog(context);
        }
		OkHttpClientManager.postAsyn("http://api.example/app/user/payRecordList",
				new ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				pull_lv_pay.onRefreshComplete();
				// Undoing the increment means the next pull-up asks for the same page again. For
				// example, if page 3 fails, pageNum returns to 2 and the next pull-up requests 3.
				if (pageNum > 1) {
					pageNum--;
				}
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				// Complete goes from 0 to 1 and is reset at once, so onRefreshComplete runs on
				// every successful response.
				Complete++;
                if(Complete==1){
                    Complete=0;
                    pull_lv_pay.onRefreshComplete();
                }
				try {
					JSONObject jsonObject = new JSONObject(response);
					JSONArray arr = jsonObject.getJSONArray("fsPayRecord");
					// 下拉刷新在收到第一页后才清空旧记录
					if (pageNum == 1) {
						list.clear();
					}
					// On page 1 the list has already been cleared, so an empty first page leaves
					// the list empty and shows the no-more toast.
					if(arr.length()==0){
						Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
					}
					for (int i = 0; i < arr.length(); i++) {
						JSONObject json = arr.getJSONObject(i);
						String payMoney = json.getString("payMoney");
						String createDate = json.getString("createDate");
						Pay pay = new Pay(payMoney, createDate);
						list.add(pay);
						}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(this).getUserId())),
				new Param("pageNumber", pageNum + ""),
				new Param("pageSize", "10"));
	}
}
