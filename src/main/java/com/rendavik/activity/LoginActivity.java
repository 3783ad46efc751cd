/*
 * Signs a user in with phone and password, and handles a double back press that exits the app.
 * onClick checks the phone with MyUtils.isPhone and checks that a password was entered before
 * login posts both. On status 0, the userId, phone and username from the response are stored as
 * the user through MyUtils and the login state is saved before MainActivity opens. The links open
 * ForgetPwd, which leaves this screen open, and RegisterActivity, which replaces it.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.Constant;
import com.rendavik.MainActivity;
import com.rendavik.R;
import com.rendavik.model.user;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseExitActivity implements View.OnClickListener {
	private Context mContext;

	private EditText et_login_phone, et_login_input_pwd;

	private TextView tv_forget_pwd, tv_no_account;
	private Button btn_login_pwd_submit;
	/**
	 * Filled from a successful login response and used to build the stored user.
	 */
	private String phone, userId;// 用于获取用户信息参数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext=this;
		initView();
	}

	private void initView() {
		et_login_phone = (EditText) findViewById(R.id.et_phone);
		et_login_input_pwd = (EditText) findViewById(R.id.et_pwd);
		tv_forget_pwd = (TextView) findViewById(R.id.tv_forget_pwd);
		tv_no_account = (TextView) findViewById(R.id.tv_no_account);
		btn_login_pwd_submit = (Button) findViewById(R.id.bt_log);

		tv_forget_pwd.setOnClickListener(this);
		tv_no_account.setOnClickListener(this);
		btn_login_pwd_submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_log: {
			
			// The phone is checked first, so an empty password is only reported once the phone
			// passes.
			if (MyUtils.isPhone(et_login_phone.getText().toString())) {
				if (!TextUtils.isEmpty(et_login_input_pwd.getText().toString())) {
					login();//登录
				} else {
					Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(mContext, "手机号码不正确", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.tv_forget_pwd: {
			startActivity(new Intent(mContext, ForgetPwd.class));
			break;
		}
		case R.id.tv_no_account: {
			startActivity(new Intent(mContext, RegisterActivity.class));
			// This screen is finished here, so pressing back in registration does not return to
			// it.
			finish(); 
			break;
		}

		}

	}
	protected void login() {
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager.Param param1 = new OkHttpClientManager.Param("phone",et_login_phone.getText().toString());
		OkHttpClientManager.Param param2 = new OkHttpClientManager.Param("password",et_login_input_pwd.getText().toString());
		OkHttpClientManager.postAsyn("http://service.example/app/user/login",
				new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject root = new JSONObject(response);
							// status is read as an int: 0 means success, 1 means a wrong password,
							// and any other value means the account does not exist.
							int status = root.getInt("status");
							if (status==0) {
								// 登陆成功
								phone = root.getString("phone");
								userId = root.getString("userId");
								String nickName = root.getString("username");// 昵称就用用户名代替
								String photo="";
								if(!root.isNull("address")){//头像地址
								photo= root.getString("address");//头像地址
								}
								MyUtils.dell_userinfo(mContext);							
								// Only userId, phone and nickname come from the response; every
								// other field of the stored user is an empty string.
								MyUtils.save_userinfo(mContext,new user(userId, "", phone, nickName, "", "", "",""));//将用户信息保存到sp里
								// The login state is saved as true before MainActivity starts.
								MyUtils.SaveLoginState(mContext, true); 
								Toast.makeText(mContext,
										(et_login_phone.getText().toString() + "登录成功"),
										Toast.LENGTH_LONG).show();			
						                startActivity(new Intent(mContext, MainActivity.class));
                                    finish();
							} else if(status==1) {
								LoadingDialog.closeDialog();
								Toast.makeText(mContext,
										(et_login_phone.getText().toString() + "密码错误"),
										Toast.LENGTH_LONG).show();
							}else {
								LoadingDialog.closeDialog();
								Toast.makeText(mContext,
										(et_login_phone.getText().toString() + "帐号不存在"),
										Toast.LENGTH_LONG).show();
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(mContext, "登录失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, param1, param2);
	}
	/**
	 * Time of the last back press in milliseconds; it starts at 0, so the first press always shows
	 * the hint.
	 */
	private long exitTime = 0;
	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event) {
		
		  if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Presses at t and t+1500 ms send the exit broadcast on the second press; a second
			// press at t+2500 ms shows the hint again and restarts the two-second window.
			if (System.currentTimeMillis() - exitTime > 2000) {

				Toast.makeText(LoginActivity.this, "再按一次退出应用",
						Toast.LENGTH_SHORT).show();

				exitTime = System.currentTimeMillis();

			} else {
				sendBroadcast(new Intent(Constant.APP_EXIT));// 广播退出应用

			}
			// The back key is always consumed here, so it never finishes this activity directly.
			return true;

		}
		return false;
		
	}
}
