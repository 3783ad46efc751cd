/*
 * Provides one shared, non-cancelable progress dialog through a static field, plus label setup for
 * a pull-to-refresh list. openDialog creates and shows the dialog only when none exists, so
 * repeated calls keep the first one. closeDialog cancels it and clears the field, so the next open
 * builds a fresh dialog for the context given at that time. refresh sets the header's pull,
 * release and refreshing texts and a timestamp, then does the same for the footer through
 * load_more.
 */
package com.rendavik.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.rendavik.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoadingDialog {
	
	/**
	 * Static, so at most one dialog exists at a time, and it stays referenced until closeDialog
	 * runs.
	 */
	private static Dialog mDialog = null;
	
	public static void openDialog(Context context){
		if(mDialog == null){
			mDialog = new Dialog(context, R.style.progress_dialog);
			mDialog.setCancelable(false);
			mDialog.setContentView(R.layout.progress_dialog);
			mDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
			TextView msg = (TextView) mDialog.findViewById(R.id.progressdialog_loadingmsg);
			msg.setText(R.string.hard_loading);
			mDialog.show();
		}
	}
	
	public static void closeDialog(){
		if(mDialog != null){
			mDialog.cancel();
			mDialog = null;
		}
	}
	
	public static void refresh(PullToRefreshListView pull_refresh_list) {
		// getLoadingLayoutProxy(true, false) targets only the start (pull-down) layout, while
		// load_more uses (false, true) for the end layout.
		pull_refresh_list.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新");// 刷新时
		pull_refresh_list.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新");// 下来达到一定距离时，显示的提示
		pull_refresh_list.getLoadingLayoutProxy(true, false).setReleaseLabel(
				"释放开始刷新");// 释放时

		// The time is taken once, when the labels are set, in the form year-month-day
		// hour:minute:second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		pull_refresh_list.getLoadingLayoutProxy(true, false)
				.setLastUpdatedLabel(sdf.format(new Date()));

		load_more(pull_refresh_list);
	}
	
	private static void load_more(PullToRefreshListView pull_refresh_list) {
		// 设置上拉刷新文本
		pull_refresh_list.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在加载更多");// 刷新时
		pull_refresh_list.getLoadingLayoutProxy(false, true).setPullLabel(
				"上来加载");// 下来达到一定距离时，显示的提示
		pull_refresh_list.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"释放开始加载");// 释放时

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		pull_refresh_list.getLoadingLayoutProxy(false, true)
				.setLastUpdatedLabel(sdf.format(new Date()));
	}
}
