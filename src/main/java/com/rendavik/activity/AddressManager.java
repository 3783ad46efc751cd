/*
 * Lists the user's addresses and reloads them from the server in onResume, so changes made in
 * AddAddress appear on return. getMyAddressList posts the encoded user id and page to the address
 * list endpoint, parses the JSON into Address objects appended to addressList, and sets a new
 * AddressAdapter built with request_flag from the launching intent. The pull-to-refresh handlers
 * reset or advance page, but the list mode is set to DISABLED, so loading comes from onResume.
 */
package com.rendavik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.rendavik.R;
import com.rendavik.adapter.AddressAdapter;
import com.rendavik.model.Address;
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

public class AddressManager extends Activity implements View.OnClickListener
{
	private Context mContext = this;
	private ImageView iv_back;

	private PullToRefreshListView pullToRefresh;
	private AddressAdapter mAdapter;
	private List<Address> addressList = new ArrayList<Address>();
	ListView lv;

	/**
	 * 1-based page number sent as pageNumber; page size is fixed at 10.
	 */
	int page = 1;
	// 列表滚动停止时停留的X,Y
	int scrolledX = 0;
	int scrolledY = 0;
	String request_flag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manager);
		// Passed through to each AddressAdapter; null when the launcher set no such extra.
		request_flag = getIntent().getStringExtra("request_flag");

		initPullToRefresh();
		initView();
	}

	private Button btn_add_address;

	private void initView()
	{
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_add_address = (Button) findViewById(R.id.btn_add_address);

		iv_back.setOnClickListener(this);
		btn_add_address.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_add_address:
			startActivity(new Intent(mContext, AddAddress.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化下拉刷新listView
	 */
	private void initPullToRefresh()
	{
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		lv = pullToRefresh.getRefreshableView();
		lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == SCROLL_STATE_IDLE)
				{
					scrolledX = lv.getScrollX();
					scrolledY = lv.getScrollY();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		// Pulling is disabled, so the refresh listener below fires only if the mode is changed.
		pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 下拉，重新刷新第一页
				page = 1;
				// Cleared because onResponse appends to the list.
				addressList.clear();
				getMyAddressList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 加载更多
				page++;
				getMyAddressList();
			}
		});
	}

	@Override
	protected void onResume()
	{
		// Cleared first because each response appends to addressList; without this the entries
		// would repeat on every return to the screen.
		addressList.clear();
		getMyAddressList();
		super.onResume();
	}

	private void getMyAddressList()
	{
		// 如果不是刷新触发，则加载弹框
		if (!pullToRefresh.isRefreshing())
		{
			LoadingDialog.openDialog(mContext);
		}
		String url = "http://service.finance-app.example/app/user/addressList";
		// The user id goes through MyUtils.DesString before sending, alongside pageNumber and a
		// pageSize of 10.
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>()
		{

			@Override
			public void onError(Request request, Exception e)
			{
				LoadingDialog.closeDialog();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response)
			{
				// Closed before parsing so a JSON error below cannot leave the dialog open.
				LoadingDialog.closeDialog();
				try
				{
					JSONObject root = new JSONObject(response);
					// userId comes from the root object and is copied onto every address.
					String userId = root.getString("userId");

					JSONArray array = root.getJSONArray("fsReceiveAddress");
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject obj = (JSONObject) array.opt(i);
						Address address = new Address();
						address.setAddressId(obj.getString("id"));
						address.setUserId(userId);
						address.setUserName(obj.getString("userName"));
						address.setPhone(obj.getString("telephone"));
						address.setProvince(obj.getString("province"));
						address.setCity(obj.getString("city"));
						address.setArea(obj.getString("area"));
						address.setDetailedAddress(obj.getString("detailedAddress"));
						// isDefault "0" marks the default address; any other value means not
						// default.
						address.setDefault(obj.getString("isDefault").equals("0"));
						addressList.add(address);
					}

					// A new adapter over the whole accumulated list is set on each response; if a
					// key is missing, getString throws first and the already parsed entries stay
					// in the list without an adapter update.
					mAdapter = new AddressAdapter(mContext, addressList, request_flag);
					pullToRefresh.setAdapter(mAdapter);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())), new OkHttpClientManager.Param("pageNumber", String.valueOf(page)), new OkHttpClientManager.Param("pageSize", String.valueOf(10)));
	}
}
