/*
 * Hosts a four-tab bottom bar (home, product, account, my center) that swaps fragments inside one
 * container. Users who are not logged in are sent to LoginActivity instead, both on create and on
 * every tab click. A tab click re-enables all icons, shows the chosen fragment through
 * ReplaceFragment, highlights it with changeMenu and disables its icon so the current tab can't be
 * clicked again. ReplaceFragment hides the previous fragment and adds or shows the next one, so
 * each tab keeps its state. On start it also fetches update info for UpdateManager, and two back
 * presses within two seconds broadcast the app-exit action.
 */
package com.rendavik;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.rendavik.activity.LoginActivity;
import com.rendavik.fragment.AccountFragment;
import com.rendavik.fragment.Home_Fragment;
import com.rendavik.fragment.MyCenterFragment;
import com.rendavik.fragment.Product_Fragment;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.util.UpdateManager;
import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseExitActivity {

	private final int HOME_INDEX = 0;
	private final int PRODUCT_INDEX = 1;
	private final int ACCOUNT_INDEX = 2;
	private final int MY_INDEX = 3;
	/**
	 * Set in onCreate; ReplaceFragment reads it, so it must be assigned before the first tab
	 * switch.
	 */
	public static FragmentManager fm = null;
	Context mContext = this;
	ImageView iv_home, iv_product, iv_account, iv_my;
	/**
	 * One instance per tab, created with the activity and reused, so returning to a tab shows the
	 * same fragment object rather than a new one.
	 */
	Home_Fragment home_f = new Home_Fragment();
	Product_Fragment product_f = new Product_Fragment();
	AccountFragment account_f = new AccountFragment();
	MyCenterFragment myCenter_f = new MyCenterFragment();
	Fragment from = null;// 用于记录之前的fragment

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 判断是否登陆
			if (!MyUtils.getLoginState(mContext)) {
				// 跳转登陆页面
				mContext.startActivity(new Intent(mContext,
						LoginActivity.class));
				// Finishes here so no tab is switched while logged out.
				MainActivity.this.finish();
			} else {

				// Re-enable all four icons, then disable only the chosen one below, so the
				// previous tab becomes clickable again and the current one does not.
				setEnabled();

				switch (v.getId()) {
				case R.id.iv_home:
					ReplaceFragment(home_f);
					changeMenu(HOME_INDEX);
					iv_home.setEnabled(false);
					break;
				case R.id.iv_product:
					ReplaceFragment(product_f);
					changeMenu(PRODUCT_INDEX);
					iv_product.setEnabled(false);
					break;
				case R.id.iv_account:
					ReplaceFragment(account_f);
					changeMenu(ACCOUNT_INDEX);
					iv_account.setEnabled(false);
					break;
				case R.id.iv_my:
					ReplaceFragment(myCenter_f);
					changeMenu(MY_INDEX);
					iv_my.setEnabled(false);
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 各页的 fragment 由本类的字段持有，重建时不恢复系统保存的旧 fragment，以免与新加的重叠
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		// Must be assigned before ReplaceFragment runs below.
		fm = getFragmentManager();
		// 判断是否登陆
		if (!MyUtils.getLoginState(this)) {
			// 跳转登陆页面
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// Only this branch calls initView, so the icon fields stay null when the user is sent
			// to login.
			initView();
			changeMenu(HOME_INDEX);
			ReplaceFragment(home_f);
			updateApp();
		}
	}

	/**
	 * 初始化view
	 */
	private void initView() {

		iv_home = (ImageView) findViewById(R.id.iv_home);
		iv_product = (ImageView) findViewById(R.id.iv_product);
		iv_account = (ImageView) findViewById(R.id.iv_account);
		iv_my = (ImageView) findViewById(R.id.iv_my);

		iv_home.setOnClickListener(mClick);
		iv_product.setOnClickListener(mClick);
		iv_account.setOnClickListener(mClick);
		iv_my.setOnClickListener(mClick);

		// 初始化禁用home

		iv_home.setEnabled(false);
	}

	// 替换Fragment
	public void ReplaceFragment(Fragment to) {
		FragmentTransaction ft = fm.beginTransaction();
		// First call: nothing is shown yet, so the fragment is only added.
		if (from == null) {
			ft.add(R.id.rl_content, to).commit();
		} else if (!to.isAdded()) { // 先判断是否被add过
			// Hide rather than replace, so the previous tab's fragment keeps its views and state.
			ft.hide(from).add(R.id.rl_content, to).commit();
		} else {
			ft.hide(from).show(to).commit();
		}
		// Example: home shown, product clicked → hide home, add product; home clicked later → hide
		// product, show the already-added home.
		from = to;
	}

	// 四个按钮设置可用
	private void setEnabled() {
		iv_product.setEnabled(true);
		iv_account.setEnabled(true);
		iv_my.setEnabled(true);
		iv_home.setEnabled(true);
	}

	// 将所有的图标设为原图，展示其中选中的
	private void changeMenu(int position) {
		// Reset every icon to its plain image, then swap in the highlighted image for the one
		// position; an unknown position leaves all plain.
		iv_home.setImageResource(R.drawable.nav1);
		iv_product.setImageResource(R.drawable.nav2);
		iv_account.setImageResource(R.drawable.nav3);
		iv_my.setImageResource(R.drawable.nav4);
		switch (position) {
		case HOME_INDEX:
			iv_home.setImageResource(R.drawable.nav5);
			break;
		case PRODUCT_INDEX:
			iv_product.setImageResource(R.drawable.nav6);
			break;
		case ACCOUNT_INDEX:
			iv_account.setImageResource(R.drawable.nav8);
			break;
		case MY_INDEX:
			iv_my.setImageResource(R.drawable.nav9);
			break;
		default:
			break;

		}
	}

	/**
	 * 检查升级
	 */
	private void updateApp() {
		String url = "http://service.finance-app.example/app/user/update";
		OkHttpClientManager
				.postAsyn(
						url,
						new OkHttpClientManager.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								e.printStackTrace();
							}

							@Override
							public void onResponse(String response) {
								JSONObject jsonObject;
								try {
									// Expects version, name and url keys; get throws JSONException
									// on a missing key, and the update check is then skipped.
									jsonObject = new JSONObject(response);
									HashMap<String, String> mHashMap = new HashMap<String, String>();
									mHashMap.put("versionCode", jsonObject.get(
											"version").toString());
									mHashMap.put("versionName", jsonObject.get(
											"name").toString());
									mHashMap.put("url", jsonObject.get("url")
											.toString());

									UpdateManager manager = new UpdateManager(
											mContext, mHashMap);
									manager.checkUpdate();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}

	/**
	 * 两次退出程序
	 */

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: first press at t=10000 with exitTime 0 → gap over 2000, toast and store
			// 10000; a press at 11500 → gap 1500, exit; a press after 12000 starts over.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出应用",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				/* 发送一个广播，用来关闭所有Activity */
				sendBroadcast(new Intent(Constant.APP_EXIT));
				/* 退出Activity */
				finish();
			}
			// Every back press is consumed here, so the default back handling never runs; other
			// keys return false without calling super.
			return true;
		}
		return false;
	}

}
