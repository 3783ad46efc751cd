/*
 * Resets a password in two steps: the user requests an SMS code for a phone number, then submits
 * that code with a new password. getVcode stores the code the server returns in auth_code and
 * starts a countdown that disables the code button. input_test checks the form against auth_code
 * before forgetPass posts the phone and new password. On success forgetPass opens LoginActivity
 * and closes this screen. A Timer drives the countdown and posts to timeHandler; stopTimer ends
 * the countdown and restores the counter, and it is also called from onDestroy.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwd extends BaseExitActivity implements View.OnClickListener {
	Context mContext = this;
	EditText et_phone, et_code, et_pwd, et_confirm_pwd;
	Button bt_getCode, bt_log;
	/**
	 * Stays null until a code request succeeds, so before that any code the user types fails the
	 * comparison in input_test.
	 */
	String auth_code = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		initView();

	}

	void initView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		bt_getCode = (Button) findViewById(R.id.bt_getCode);
		bt_log = (Button) findViewById(R.id.bt_log);
		bt_getCode.setOnClickListener(this);
		bt_log.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_getCode:
			// The empty check and the format check both come before the request, so getVcode only
			// runs for a phone that MyUtils.isPhone accepts.
			if (TextUtils.isEmpty(et_phone.getText())) {
				Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!MyUtils.isPhone(et_phone.getText().toString())) {
				Toast.makeText(mContext, "请输正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			getVcode();
			break;
		case R.id.bt_log:
			input_test();
			break;
		default:
			break;
		}

	}

	private void input_test() {

		// The checks run in order and only the first failure is shown; forgetPass is reached only
		// when every check passes.
		if (TextUtils.isEmpty(et_phone.getText())) {
			Toast.makeText(mContext, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(et_code.getText())) {
			Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if(!et_code.getText().toString().equals(auth_code)){
			Toast.makeText(mContext, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
		} else if (et_pwd.getText().length() < 8
				|| et_pwd.getText().length() > 20) {
			Toast.makeText(mContext, "密码格式不正确", Toast.LENGTH_SHORT).show();
		} else if (!et_confirm_pwd.getText().toString()
				.equals(et_pwd.getText().toString())) {
			Toast.makeText(mContext, "2次密码不一致", Toast.LENGTH_SHORT).show();
		} else if(!et_code.getText().toString().equals(auth_code)){
			Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
		} else {
			forgetPass();

		}
	}

	//获取验证码
	private void getVcode() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.Param param1 = new OkHttpClientManager.Param("phone",et_phone.getText().toString());
		OkHttpClientManager.postAsyn("http://service.example/app/account/getVcode",
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject root = new JSONObject(response);
							String status = root.getString("status");
							if ("0".equals(status)) {
								Toast.makeText(mContext, "成功获取验证码",
										Toast.LENGTH_SHORT).show();
							 auth_code=root.getString("auth_code");//返回验证码
							 // The button stays unclickable until timeHandler receives the zero
							 // count.
							 bt_getCode.setClickable(false);
							 bt_getCode.setBackgroundColor(Color.parseColor("#C0C0C0"));
							 // A new Timer is created for each successful request; the button is
							 // disabled while it runs.
							 timer = new Timer();
								tt = new TimerTask() {
									@Override
									public void run() {
										time_number--;
										timeHandler.sendMessage(timeHandler
												.obtainMessage(1, time_number));
										// At zero, stopTimer cancels the task and resets
										// time_number to 30 for the next request; the zero message
										// has already been sent, so the handler still restores the
										// button.
										if (time_number == 0) {
											stopTimer();
										}
									}
								};
								// The first tick comes after timeout milliseconds and then one
								// every 1000 ms, so starting from 30 the button shows 29, 28 … 0
								// over about 30 seconds.
								timer.schedule(tt, timeout, 1000);
								Toast.makeText(mContext, "请注意查收短信", Toast.LENGTH_SHORT).show();
					
							} else {
								Toast.makeText(mContext, "获取验证码失败",
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							Toast.makeText(mContext, "获取验证码出错",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, param1);
	}

	protected void forgetPass() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.Param param1 = new OkHttpClientManager.Param("phone",et_phone.getText().toString());
		OkHttpClientManager.Param param2 = new OkHttpClientManager.Param("password",et_pwd.getText().toString());
		OkHttpClientManager.postAsyn("http://service.example/app/user/forgetPass",
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject root = new JSONObject(response);
							String status = root.getString("status");
							if ("0".equals(status)) {
								Toast.makeText(mContext, "修改密码成功",
										Toast.LENGTH_SHORT).show();
								startActivity(new Intent(mContext,LoginActivity.class));
								finish();
							} else {
								Toast.makeText(mContext, "修改密码失败",
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							Toast.makeText(mContext, "修改密码失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}, param1, param2);
	}

	/**
	 * The delay in milliseconds before the first countdown tick, passed to Timer.schedule.
	 */
	private long timeout = 1;
	private Timer timer;
	private TimerTask tt;
	/**
	 * The seconds left in the countdown; the timer thread decrements it and stopTimer resets it to
	 * 30.
	 */
	private int time_number = 30;

	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with what 1 are handled here; obj holds the boxed count captured when the
			// message was obtained.
			if (msg.what == 1) {
				bt_getCode.setText(msg.obj + "秒");
				int num = (Integer) msg.obj;
				if (num == 0) {
					bt_getCode.setClickable(true);
					bt_getCode.setBackgroundColor(Color.parseColor("#ff6d18"));
					bt_getCode.setText("获取验证码");
				}
			}
		}
	};

	/**
	 * The null checks let this run when no countdown exists, as from onDestroy before any code was
	 * requested.
	 */
	public void stopTimer() {
		if (tt != null) {
			tt.cancel();
			tt = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		time_number = 30;
	}

	@Override
	protected void onDestroy() {
		// The timer is stopped before super.onDestroy so it no longer posts counts to a closed
		// screen.
		stopTimer();
		super.onDestroy();
	}
}
