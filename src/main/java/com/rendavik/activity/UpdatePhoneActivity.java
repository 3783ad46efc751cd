package com.rendavik.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.util.MyUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改手机号
 */
public class UpdatePhoneActivity extends Activity {
	private Context mContext;
	private EditText et_update_phone, et_update_phone_identify,
			et_update_phone_input_pwd;
	private Button btn_update_phone_submit, huoquyanzhengma_btn;
	private ImageView iv_update_phone_back;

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
				if (MyUtils.isPhone(et_update_phone.getText().toString())) {
					if (passwordRule()) {
						updatePhone();
					} else {
						Toast.makeText(mContext, "请输入8-20位字母与数字组合", 0).show();
					}	
				} else {
					Toast.makeText(mContext, "请输入正确手机号码", 0).show();
				}
			}
		});
	}

	protected void updatePhone() {
		
	}

	protected void getIdentify() {
		
	}
	// 密码须为8-20位字母或数字
	private boolean passwordRule() {
		String password = et_update_phone_input_pwd.getText().toString();
		String regex = "^[0-9a-zA-Z]{8,20}$";
		Pattern ptn = Pattern.compile(regex);
		Matcher matcher = ptn.matcher(password);
		boolean isRightPwd = matcher.find();
		return isRightPwd;
	}
}
