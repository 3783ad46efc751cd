/*
 * Compares a versionCode supplied by the server with the installed app's and, when the server's is
 * higher, asks the user to update. Accepting downloads the APK through OkHttpClientManager into
 * external storage and then opens the system installer on the saved file. The map passed to the
 * constructor must hold versionCode, versionName and url.
 */
package com.rendavik.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.rendavik.Constant;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.HashMap;

/**
 * 版本更新：服务器版本号大于本地时提示下载，下载完成后请求安装
 */
public class UpdateManager {
	private Context mContext;
	private HashMap<String, String> mHashMap;

	public UpdateManager(Context context, HashMap<String, String> hashMap) {
		this.mContext = context;
		this.mHashMap = hashMap;
	}

	/** 检查是否有新版本，有则弹出更新对话框 */
	public void checkUpdate() {
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric versionCode.
		// Only a strictly higher code prompts: server 13 against installed 12 shows the dialog,
		// while 12 against 12 shows nothing.
		if (Integer.valueOf(mHashMap.get("versionCode")) > getVersionCode()) {
			new AlertDialog.Builder(mContext).setTitle("发现新版本")
					.setMessage("新版本 " + mHashMap.get("versionName") + "，是否现在更新？")
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloadApk();
						}
					})
					.setNegativeButton("以后再说", null).show();
		}
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 means any positive server code offers an update.
			return 0;
		}
	}

	private void downloadApk() {
		LoadingDialog.openDialog(mContext);
		// Constant.SDCARD_LCAIQUAN_DOWNFILE is appended directly to the storage path, so it must
		// begin with a separator.
		String saveDir = Environment.getExternalStorageDirectory().getPath() + Constant.SDCARD_LCAIQUAN_DOWNFILE;
		OkHttpClientManager.downloadAsyn(mHashMap.get("url"), saveDir, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(response)), "application/vnd.android.package-archive");
				// NEW_TASK lets the install screen start even when mContext is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
	}
}
