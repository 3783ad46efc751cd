/*
 * Closes any activity that extends it as soon as an APP_EXIT broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy, so a subclass that overrides either method
 * must call super to keep the two calls paired.
 */
package com.rendavik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 收到退出广播 Constant.APP_EXIT 时关闭自己
 */
public class BaseExitActivity extends Activity {

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(exitReceiver, new IntentFilter(Constant.APP_EXIT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
}
