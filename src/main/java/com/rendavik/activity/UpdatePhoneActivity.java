/*
 * Changes the signed-in user's phone number in two steps. getIdentify requests an SMS code for the
 * entered number, keeps the code the server returns in auth_code, and locks the request button for
 * a 30-second countdown. Submitting checks the phone format and password rule; updatePhone then
 * compares the typed code with auth_code locally before posting userId, new phone, password and
 * code. On success the new phone, passed through MyUtils.EncString, is written into the local
 * SQLite row for that userId and the screen closes; otherwise the server's result text is shown.
 */
package com.rendavik.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改手机号
 */
public class UpdatePhoneActivity extends Activity {
	private Context mContext;
	private EditText et_update_phone, et_update_phone_identify,
			et_update_phone_input_pwd;
	private Button btn_update_phone_submit, huoquyanzhengma_btn;
	private ImageView iv_update_phone_back;
	/**
	 * Null until a code request succeeds, and overwritten by each later successful request.
	 */
	private String auth_code = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_phone);
		mContext = this;
		initView();
	}

	private void initView() {
		iv_update_phone_back = (ImageView) findViewById(R.id.iv_update_phone_back);
		iv_update_phone_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdatePhoneActivity.this.finish();
			}
		});
		et_update_phone = (EditText) findViewById(R.id.et_update_phone);
		et_update_phone_identify = (EditText) findViewById(R.id.et_update_phone_identify);
		et_update_phone_input_pwd = (EditText) findViewById(R.id.et_update_phone_input_pwd);
		huoquyanzhengma_btn = (Button) findViewById(R.id.huoquyanzhengma_btn);
		btn_update_phone_submit = (Button) findViewById(R.id.btn_update_phone_submit);
		huoquyanzhengma_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取验证码
				getIdentify();
			}
		});
		btn_update_phone_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: phone format first, then password rule; the code check
				// happens inside updatePhone.
				if (MyUtils.isPhone(et_update_phone.getText().toString())) {
					if (passwordRule()) {
						updatePhone();
					} else {
						Toast.makeText(mContext, "请输入8-20位字母与数字组合", Toast.LENGTH_SHORT).show();
					}	
				} else {
					Toast.makeText(mContext, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void updatePhone() {
		final String phone = et_update_phone.getText().toString();
		// String.equals(null) is false, so if no code was fetched yet this always reports a wrong
		// code and sends nothing.
		if (!et_update_phone_identify.getText().toString().equals(auth_code)) {
			Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
			return;
		}
		LoadingDialog.openDialog(mContext);
		// The stored user id is used raw as the SQLite key and passed through MyUtils.DesString
		// for the request parameter. It is final so the callback can use it.
		final String userId = MyUtils.get_currentUserInfo(mContext).getUserId();
		OkHttpClientManager.postAsyn("http://service.example/app/user/updatePhone", new OkHttpClientManager.ResultCallback<String>() {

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
					if ("0".equals(root.getString("status"))) {
						ContentValues cv = new ContentValues();
						// The phone is stored locally through EncString, while the request below
						// sends it as typed.
						cv.put("phone", MyUtils.EncString(phone));
						MyUtils.updateSqlite(mContext, cv, "userId = ?", new String[]{userId});
						Toast.makeText(mContext, "修改手机号成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						// A non-zero status shows the server's result text. A JSONException is
						// only logged, and the dialog is already closed at that point.
						Toast.makeText(mContext, root.getString("result"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("userId", MyUtils.DesString(userId)),
				new OkHttpClientManager.Param("phone", phone),
				new OkHttpClientManager.Param("password", et_update_phone_input_pwd.getText().toString()),
				new OkHttpClientManager.Param("code", et_update_phone_identify.getText().toString()));
	}

	protected void getIdentify() {
		// This check repeats the submit check because the code button can be pressed on its own,
		// before submit.
		if (!MyUtils.isPhone(et_update_phone.getText().toString())) {
			Toast.makeText(mContext, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.postAsyn("http://service.example/app/account/getVcode", new OkHttpClientManager.ResultCallback<String>() {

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
					if ("0".equals(root.getString("status"))) {
						auth_code = root.getString("auth_code");
						Toast.makeText(mContext, "请注意查收短信", Toast.LENGTH_SHORT).show();
						// The button stays disabled and grey for the whole countdown, which blocks
						// repeated code requests.
						huoquyanzhengma_btn.setClickable(false);
						huoquyanzhengma_btn.setBackgroundColor(Color.parseColor("#C0C0C0"));
						// The countdown lasts 30000 ms with 1000 ms ticks. onTick shows whole
						// seconds by integer division, so 29500 ms left displays "29秒".
						new CountDownTimer(30000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								huoquyanzhengma_btn.setText(millisUntilFinished / 1000 + "秒");
							}

							@Override
							public void onFinish() {
								// Restores the clickable state, the orange colour and the original
								// label once the 30 seconds have passed.
								huoquyanzhengma_btn.setClickable(true);
								huoquyanzhengma_btn.setBackgroundColor(Color.parseColor("#ff6d18"));
								huoquyanzhengma_btn.setText("获取验证码");
							}
						}.start();
					} else {
						Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("phone", et_update_phone.getText().toString()));
	}
	// 密码须为8-20位字母或数字
	private boolean passwordRule() {
		String password = et_update_phone_input_pwd.getText().toString();
		// The regex is anchored with ^ and $, so find() must match the whole input. It allows only
		// ASCII letters and digits, 8 to 20 of them. For example, "abc12345" passes, "abc1234" (7
		// chars) fails, "abcd-1234" fails, and "abcdefgh" passes because no digit is required.
		String regex = "^[0-9a-zA-Z]{8,20}$";
		Pattern ptn = Pattern.compile(regex);
		Matcher matcher = ptn.matcher(password);
		boolean isRightPwd = matcher.find();
		return isRightPwd;
	}
}
