/*
 * Shows the current user's reservations in a pull-to-refresh list that grows page by page. aptList
 * is shared with the adapter, so getAppointment appends the parsed rows and then notifies the
 * adapter. A pull-down or onResume resets page to 1 and clears the list before fetching, while a
 * pull-up increments page and appends. The loading dialog appears only when no pull gesture is in
 * progress, because the list then shows its own refresh indicator.
 */
package com.rendavik.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.adapter.AppointmentAdapter;
import com.rendavik.model.Appointment;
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
 * 我的预约
 */
public class AppointmentActivity extends BaseExitActivity {

	private Context mContext = this;
	private PullToRefreshListView pullToRefresh;
	private List<Appointment> aptList = new ArrayList<Appointment>();
	private AppointmentAdapter adapter;
	/**
	 * One-based page number sent as pageNum; only the refresh listener and onResume change it.
	 */
	int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		adapter = new AppointmentAdapter(mContext, aptList);
		pullToRefresh.setAdapter(adapter);
		// BOTH turns on pull-down for a reload and pull-up for the next page.
		pullToRefresh.setMode(Mode.BOTH);
		pullToRefresh.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				// The list is cleared before the fetch so that the rows for page 1 are not
				// appended after older rows.
				aptList.clear();
				getAppointment();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// page is incremented before the request and is not decremented when the request
				// fails or returns nothing, so the next pull-up asks for the page after that.
				page++;
				getAppointment();
			}
		});
	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, so this is the first load, and coming back from
		// another screen reloads page 1 as well.
		page = 1;
		aptList.clear();
		getAppointment();
		super.onResume();
	}

	private void getAppointment() {
		// isRefreshing is true during a pull gesture; loads from onResume show the dialog instead.
		if (!pullToRefresh.isRefreshing()) {
			LoadingDialog.openDialog(mContext);
		}
		OkHttpClientManager.postAsyn("http://service.shop.example/app/user/myReserve", new ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				// The pull indicator is stopped on both paths, whether the request fails or
				// succeeds.
				pullToRefresh.onRefreshComplete();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				pullToRefresh.onRefreshComplete();
				try {
					JSONArray result = new JSONObject(response).getJSONArray("result");
					// An empty result on page 2 or later means the end has been reached, while an
					// empty page 1 just leaves the list empty. For example, if page 3 is the last
					// page with rows, pulling up for page 4 shows this toast.
					if (result.length() == 0 && page > 1) {
						Toast.makeText(mContext, "没有更多了", Toast.LENGTH_SHORT).show();
					}
					for (int i = 0; i < result.length(); i++) {
						JSONObject obj = result.getJSONObject(i);
						Appointment apt = new Appointment();
						// Each getString throws if its key is missing, which aborts the loop. Rows
						// added before that stay in aptList, but notifyDataSetChanged is skipped.
						apt.setId(obj.getString("id"));
						apt.setOrder_status(obj.getString("order_status"));
						apt.setIs_validate(obj.getString("is_validate"));
						apt.setTransaction_amount(obj.getString("transaction_amount"));
						apt.setProduct_id(obj.getString("product_id"));
						apt.setProduct_name(obj.getString("product_name"));
						apt.setExpected_rate(obj.getString("expected_rate"));
						apt.setProduct_category(obj.getString("product_category"));
						apt.setStart_money(obj.getString("start_money"));
						apt.setInvestment_deadline(obj.getString("investment_deadline"));
						apt.setOrderCode(obj.getString("order_code"));
						aptList.add(apt);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
				new Param("pageNum", String.valueOf(page)));
	}
}
