/*
 * Shows the logged-in user's account totals and links to the account screens. Each onResume posts
 * the stored userId to the wealth endpoint and writes the five returned amounts into the TextViews
 * found in initView; a user who is not logged in is sent to LoginActivity instead. Clicks either
 * start an activity or post the user's phone to one of two jzh endpoints. Replies to those posts
 * return through onResponse and, on success, go to Jzh_util.gotoWebView.
 */
package com.rendavik.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.Constant;
import com.rendavik.R;
import com.rendavik.activity.AppointmentActivity;
import com.rendavik.activity.LoginActivity;
import com.rendavik.activity.PayRecord;
import com.rendavik.activity.PurchaseActivity;
import com.rendavik.activity.Recharge;
import com.rendavik.activity.Withdraw;
import com.rendavik.activity.WithdrawRecord;
import com.rendavik.jzh.Jzh_util;
import com.rendavik.jzh.http.HttpClient;
import com.rendavik.jzh.http.HttpListener;
import com.rendavik.jzh.http.HttpResponse;
import com.rendavik.model.JzhApiResp;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**我的资产*/
public class AccountFragment extends Fragment implements View.OnClickListener,HttpListener{
	private RelativeLayout rl_account_crediton_record,rl_account_appoint,rl_account_purchase,rl_account_card,rl_withdraw,rl_account_recharge,rl_cash_order;
	private TextView tv_total_property_total,tv_total_user_remaining,tv_profit,tv_total_profit,tv_principal;
	private RelativeLayout  rl_reg_jzh,rl_appSign;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account, container, false);
		initView(view);
		return view;
	}
	@Override
	public void onResume() {
		// Reloads on every resume, so amounts that changed while another screen was in front show
		// when this one returns.
		getMyAccount();
		super.onResume();
	}
	/**获取账户信息*/
	private void getMyAccount() {
		// The loading dialog opened here is closed in both onError and onResponse.
		if(MyUtils.getLoginState(getActivity())){
			LoadingDialog.openDialog(getActivity());
			// The single form parameter is the stored userId after MyUtils.DesString.
			OkHttpClientManager.postAsyn("http://service.finance-app.example/app/user/myWealth",  new OkHttpClientManager.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {
					e.printStackTrace();
					LoadingDialog.closeDialog();
				}
				@Override
				public void onResponse(String response) {
					LoadingDialog.closeDialog();
					try {
						// All five keys are read before any setText, so a missing key throws
						// JSONException and every TextView keeps its previous text. Values are
						// shown as strings with 元 appended: for example, all = "1200.50" becomes
						// "1200.50元" in tv_total_profit. Note that accProfit, not all, goes to
						// tv_total_property_total.
						JSONObject root = new JSONObject(response);
						String all = root.getString("all");
						String availableBanlance = root.getString("availableBanlance");
						String pendingReturn = root.getString("pendingReturn");
						String pendingMoney = root.getString("pendingMoney");
						String accProfit = root.getString("accProfit");

						tv_total_profit.setText(all+"元");
						tv_total_user_remaining.setText(availableBanlance+"元");
						tv_total_property_total.setText(accProfit+"元");
						tv_profit.setText(pendingReturn+"元");
						tv_principal.setText(pendingMoney+"元");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			},new OkHttpClientManager.Param("userId",MyUtils. DesString(MyUtils.get_currentUserInfo(getActivity()).getUserId())));
		}else{
			// When not logged in, no request is sent; the toast and LoginActivity take its place.
			Toast.makeText(getActivity(), "您还未登录，请登录后再进行操作", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
		
	}
	
	private void initView(View view) {
		rl_reg_jzh=(RelativeLayout) view.findViewById(R.id.rl_reg_jzh);
		rl_appSign=(RelativeLayout) view.findViewById(R.id.rl_appSign);
		tv_total_profit = (TextView) view.findViewById(R.id.tv_total_profit);
		tv_total_property_total = (TextView) view.findViewById(R.id.tv_total_property_total);
		tv_total_user_remaining = (TextView) view.findViewById(R.id.tv_total_user_remaining);
		tv_profit = (TextView) view.findViewById(R.id.tv_profit);
		tv_principal = (TextView) view.findViewById(R.id.tv_principal);
		rl_account_appoint = (RelativeLayout) view.findViewById(R.id.rl_account_appoint);
		rl_account_purchase = (RelativeLayout) view.findViewById(R.id.rl_account_purchase);
		rl_account_card = (RelativeLayout) view.findViewById(R.id.rl_account_card);
		rl_account_crediton_record = (RelativeLayout) view.findViewById(R.id.rl_account_crediton_record);
		rl_cash_order = (RelativeLayout) view.findViewById(R.id.rl_cash_order);
		rl_withdraw = (RelativeLayout) view.findViewById(R.id.rl_withdraw);
		rl_account_recharge = (RelativeLayout) view.findViewById(R.id.rl_account_recharge);
		rl_account_appoint.setOnClickListener(this);
		rl_account_purchase.setOnClickListener(this);
		rl_account_card.setOnClickListener(this);
		rl_account_crediton_record.setOnClickListener(this);
		rl_cash_order.setOnClickListener(this);
		rl_withdraw.setOnClickListener(this);
		rl_account_recharge.setOnClickListener(this);
		rl_reg_jzh.setOnClickListener(this);
		rl_appSign.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// The phone map is built on every click, reading get_currentUserInfo and MyUtils.DesString
		// before the switch runs, although only the rl_reg_jzh and rl_appSign cases send it.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("mobilePhone", MyUtils.DesString(MyUtils.get_currentUserInfo(getActivity()).getPhone()));
		switch (v.getId()){
		case R.id.rl_withdraw://提现
			startActivity(new Intent(getActivity(), Withdraw.class));
			break;
		case R.id.rl_reg_jzh:
			// Both jzh posts send the same phone map and use this fragment as the HttpListener, so
			// their replies share onResponse. Only the string given as the second argument,
			// appWebReg or appSign, differs.
			HttpClient.post(getActivity(), "appWebReg", "http://service.finance-app.example/jzh/appWebReg", data, this);
			break;
		case R.id.rl_appSign:
			HttpClient.post(getActivity(), "appSign", "http://service.finance-app.example/jzh/appSign", data, this);
			break;
		case R.id.rl_account_appoint://我的预约
			startActivity(new Intent(getActivity(),AppointmentActivity.class));
			break;
		case R.id.rl_account_purchase://我的购买
			startActivity(new Intent(getActivity(),PurchaseActivity.class));
			break;
		case R.id.rl_account_crediton_record:
			startActivity(new Intent(getActivity(),PayRecord.class));//支付记录
			break;
		case R.id.rl_cash_order:
			startActivity(new Intent(getActivity(),WithdrawRecord.class));//提现记录
			break;
		case R.id.rl_account_recharge://充值
			startActivity(new Intent(getActivity(),Recharge.class));
			break;
		}
		
	}
	/**
	 * Handles the replies to both jzh posts. Only replies with status Constant.HTTP_STATUS_OK are
	 * handled; any other status is dropped without a message. The body is parsed with Jackson into
	 * JzhApiResp. A respCode of "0000" is the only success value; any other code shows respDesc in
	 * a toast.
	 */
	@Override
	public void onResponse(HttpResponse response) {
		try {
			if (response.getStatus() == Constant.HTTP_STATUS_OK) {
				Log.d("http", response.getId());
				Log.d("http", response.getData().toString());
				ObjectMapper objectMapper = new ObjectMapper();
				 JzhApiResp apiResp = objectMapper.readerFor(JzhApiResp.class).readValue(response.getData().toString());
				if(!"0000".equals(apiResp.getRespCode())){
					Toast.makeText(getActivity(), apiResp.getRespDesc(), Toast.LENGTH_SHORT).show();
       	        }else{
       	        	Jzh_util.gotoWebView(getActivity(),response.getId(), apiResp);
       	        }
			}
		} catch (Exception e) {
			// Any failure in parsing or navigation, including a body that does not fit JzhApiResp,
			// ends in a generic error toast.
			Toast.makeText(getActivity(), "请求出错", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
