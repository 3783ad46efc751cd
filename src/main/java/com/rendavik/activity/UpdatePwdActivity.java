/*
 * Changes the password after SMS verification. getVcode posts the phone, stores the returned
 * auth_code and disables the code button. It then starts a java.util.Timer whose task lowers
 * time_number each second and posts it to timeHandler, which updates the button on the main thread
 * and re-enables it at zero. stopTimer cancels the timer and resets the count, and onDestroy also
 * calls it. The submit listener runs a chain of checks, and only when all pass does updatePwd post
 * the old password, the MyUtils.DesString form of the stored user id and the new password.
 */
package com.rendavik.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends BaseExitActivity {
	private Context mContext;
	private ImageView iv_update_pwd_back;
	private EditText et_update_input_old_pwd, et_update_pwd_phone,
			et_update_pwd_input_pwd, et_update_pwd_identify,
			et_update_pwd_again;
	private Button btn_update_phone_submit, huoquyanzhengma_btn;
	/**
	 * Null until getVcode succeeds. It is written in that network callback and read by the submit
	 * check.
	 */
	String auth_code = null;
	private Timer timer;
	private TimerTask tt;
	/**
	 * With a 1 ms delay the first tick runs almost immediately, so the button shows "29秒" right
	 * after a successful request.
	 */
	private long timeout = 1;// 首次执行TimerTask前的延时
	/**
	 * Shared counter: the timer thread decrements it, and stopTimer resets it to 30.
	 */
	private int time_number = 30;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it. The activity is
	 * constructed on the main thread, so handleMessage can touch views here, which the TimerTask
	 * thread cannot.
	 */
	private Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// msg.obj is the boxed time_number. The text is set first, for example "5秒", and
				// at 0 it is replaced with the original label.
				huoquyanzhengma_btn.setText(msg.obj + "秒");
				// The cast holds because the only what==1 messages come from the TimerTask with an
				// Integer payload.
				int num = (Integer) msg.obj;
				if (num == 0) {// 判断时间是否为0秒
					huoquyanzhengma_btn.setClickable(true);// 将按钮变成可点击
					huoquyanzhengma_btn.setBackgroundColor(Color
							.parseColor("#ff6d18"));
					huoquyanzhengma_btn.setText("获取验证码");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		mContext = this;
		initView();
	}

	private void initView() {
		iv_update_pwd_back = (ImageView) findViewById(R.id.iv_update_pwd_back);
		et_update_input_old_pwd = (EditText) findViewById(R.id.et_update_input_old_pwd);
		et_update_pwd_phone = (EditText) findViewById(R.id.et_update_pwd_phone);
		et_update_pwd_input_pwd = (EditText) findViewById(R.id.et_update_pwd_input_pwd);
		et_update_pwd_identify = (EditText) findViewById(R.id.et_update_pwd_identify);
		et_update_pwd_again = (EditText) findViewById(R.id.et_update_pwd_again);
		huoquyanzhengma_btn = (Button) findViewById(R.id.huoquyanzhengma_btn);
		btn_update_phone_submit = (Button) findViewById(R.id.btn_update_phone_submit);
		iv_update_pwd_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdatePwdActivity.this.finish();
			}
		});
		huoquyanzhengma_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取验证码
				if (TextUtils.isEmpty(et_update_pwd_phone.getText())) {
					Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (!MyUtils.isPhone(et_update_pwd_phone.getText()
						.toString())) {
					Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				} else {
					// 执行获取验证码
					getVcode();
				}
			}
		});

		btn_update_phone_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first failing check shows its toast and stops. Order: phone present, phone
				// valid, code present, new password present, password rule, confirmation equal,
				// code matches.
				if (TextUtils.isEmpty(et_update_pwd_phone.getText())) {
					Toast.makeText(mContext, "手机号不能为空", Toast.LENGTH_SHORT).show();
				} else if (!MyUtils.isPhone(et_update_pwd_phone.getText()
						.toString())) {
					Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(et_update_pwd_identify.getText())) {
					Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(et_update_pwd_input_pwd.getText())) {
					Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (!passwordRule()) {
					Toast.makeText(mContext, "请输入8-20位字母与数字组合", Toast.LENGTH_SHORT).show();
				} else if (!et_update_pwd_again.getText().toString()
						.equals(et_update_pwd_input_pwd.getText().toString())) {
					Toast.makeText(mContext, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				} else if (!et_update_pwd_identify.getText().toString()
						.equals(auth_code)) {
					// The code is compared locally against auth_code. When no code was fetched,
					// equals(null) is false and this branch fires.
					Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
				} else {
					updatePwd();
				}
			}
		});
	}

	protected void updatePwd() {
		LoadingDialog.openDialog(mContext);
		// The user id is read from locally stored user info and passed through DesString once,
		// before the request is sent.
		String userid = MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId());
		String url = "http://service.example/app/user/doUpdatePass";
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				// Unlike getVcode, a network failure here also shows a toast.
				Toast.makeText(mContext, "修改密码失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				try {
					JSONObject root = new JSONObject(response);
					String status = root.getString("status");
					// Status "0" closes the screen, while "1" and "2" show the server's result
					// text. Any other status only closes the dialog, with no message.
					if ("0".equals(status)) {
						Toast.makeText(mContext, "修改密码成功", Toast.LENGTH_SHORT).show();
						finish();
					} else if ("1".equals(status)) {
						String result = root.getString("result");
						Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
					} else if ("2".equals(status)) {
						String result = root.getString("result");
						Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					Toast.makeText(mContext, "修改密码失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		},
				new OkHttpClientManager.Param("password", et_update_input_old_pwd.getText()
						.toString())
				,new OkHttpClientManager.Param("userId", userid),
				new OkHttpClientManager.Param("newpassword", et_update_pwd_input_pwd.getText()
						.toString()));
	}

	private void getVcode() {
		LoadingDialog.openDialog(mContext);
		String url = "http://service.example/app/account/getVcode";
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>() {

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
						Toast.makeText(mContext, "成功获取验证码", Toast.LENGTH_SHORT).show();
						auth_code = root.getString("auth_code");
						huoquyanzhengma_btn.setClickable(false);
						huoquyanzhengma_btn.setBackgroundColor(Color
								.parseColor("#C0C0C0"));
						// Each successful request creates a new Timer. The button stays
						// unclickable until the count reaches zero, so clicks cannot start another
						// one meanwhile.
						timer = new Timer();
						tt = new TimerTask() {

							@Override
							public void run() {
								// Runs on the Timer's background thread, not the main thread, so
								// view updates go through timeHandler.
								time_number--;
								// obtainMessage(1, time_number) boxes the current value, and
								// what=1 matches the check in handleMessage.
								timeHandler.sendMessage(timeHandler
										.obtainMessage(1, time_number));
								if (time_number == 0)// 判断时间是否为0秒
								{
									// The 0 message is posted before stopTimer runs, so the
									// handler still restores the button. stopTimer then cancels
									// the task and resets the counter to 30.
									stopTimer();
								}
							}
						};
						// Runs first at 1 ms, then every 1000 ms. Run k shows 30-k, so 0 arrives
						// on the 30th run, about 29 seconds after the start.
						timer.schedule(tt, timeout, 1000);
						Toast.makeText(mContext, "请注意查收短信", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("phone", et_update_pwd_phone.getText().toString()));
	}

	// 密码须为8-20位字母或数字
	private boolean passwordRule() {
		String password = et_update_pwd_input_pwd.getText().toString();
		// ASCII letters and digits only, 8 to 20 characters, whole string. For example, "abcd1234"
		// passes, "abc123" fails and "abcdefgh" passes because no digit is required.
		String regex = "^[0-9a-zA-Z]{8,20}$";
		Pattern ptn = Pattern.compile(regex);
		Matcher matcher = ptn.matcher(password);
		boolean isRightPwd = matcher.find();
		return isRightPwd;
	}

	/**
	 * The null checks let this be called more than once, first from the timer thread at zero and
	 * again from onDestroy.
	 */
	public void stopTimer() {
		if (tt != null) {
			tt.cancel();
			tt = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge(); // 从计时器队列中移除所有已取消的任务。
			timer = null;
		}
		// Resetting here makes the next countdown start from 30 again.
		time_number = 30;
	}

	@Override
	protected void onDestroy() {
		// Stops the timer before teardown so the background thread does not keep posting updates
		// for a destroyed screen.
		stopTimer();
		super.onDestroy();
	}

}
