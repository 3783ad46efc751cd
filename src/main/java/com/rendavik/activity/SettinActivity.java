/*
 * Settings screen that routes four clicks through one onClick switch. Back closes the screen, and
 * the change-password row opens UpdatePwdActivity. Both logout and switch-account show the same
 * confirmation dialog built in dialog(). Confirming either one starts LoginActivity, clears the
 * saved login state and stored user info through MyUtils, and finishes this screen; cancelling
 * only dismisses the dialog.
 */
package com.rendavik.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.MyUtils;

public class SettinActivity extends BaseExitActivity implements View.OnClickListener{
	private Context mContext;
	private ImageView iv_setting_back;
	private RelativeLayout rl_setting_update_pwd,rl_setting_update_account;
	private Button btn_setting_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settin);
		mContext = this;
		initView();
	}

	private void initView() {
		iv_setting_back = (ImageView) findViewById(R.id.iv_setting_back);
		rl_setting_update_pwd = (RelativeLayout) findViewById(R.id.rl_setting_update_pwd);
		rl_setting_update_account = (RelativeLayout) findViewById(R.id.rl_setting_update_account);
		btn_setting_logout = (Button) findViewById(R.id.btn_setting_logout);
		iv_setting_back.setOnClickListener(this);
		rl_setting_update_pwd.setOnClickListener(this);
		rl_setting_update_account.setOnClickListener(this);
		btn_setting_logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here fall to default and do nothing.
		switch (v.getId()) {
		case R.id.iv_setting_back:
			finish();
			break;
		case R.id.btn_setting_logout:
			dialog("确定退出当前帐号？");
			break;
		case R.id.rl_setting_update_pwd:
			startActivity(new Intent(mContext, UpdatePwdActivity.class));
			break;
		case R.id.rl_setting_update_account:
			dialog("确定切换帐号？");
			break;
		default:
			break;
		}
	}

	/**
	 * Only the message text differs between logout and account switch; the positive action is
	 * identical for both callers.
	 */
	protected void dialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The login screen is started, then the login flag and stored user info are
				// cleared. Finishing this screen removes settings from the back stack behind the
				// login screen.
				startActivity(new Intent(mContext, LoginActivity.class));
				MyUtils.SaveLoginState(mContext, false);
				MyUtils.dell_userinfo(mContext);
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}
}
