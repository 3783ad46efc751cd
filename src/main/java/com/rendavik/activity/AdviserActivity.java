/*
 * Shows the logged-in user's adviser: myAdviser posts the encoded user id to the adviser endpoint,
 * fills the name and phone views and hands the picture name to showPhoto. showPhoto draws a
 * bundled default image when no name is given; otherwise it downloads the file to the picture
 * folder and decodes it, and both paths draw the image as a CircleImageDrawable. Tapping the
 * message text opens CounselingActivity with the adviser's id and name once they have loaded, and
 * the back icon closes the screen. Logged-out users get a toast and are sent to LoginActivity,
 * while this screen stays open.
 */
package com.rendavik.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.view.CircleImageDrawable;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviserActivity extends BaseExitActivity implements View.OnClickListener
{
	private Context mContext;

	private ImageView iv_adviser_back;
	private ImageView iv_adviser_photo;
	private TextView tv_adviser_name;
	private TextView tv_adviser_message;

	private TextView tv_adviser_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adviser);
		mContext = this;
		initView();
		myAdviser();

	}

	/**
	 * Null until onResponse sets them; onClick treats an empty adviserId as no adviser loaded.
	 */
	private String adviserId = null;
	private String adviserName = null;

	private void myAdviser()
	{
		if (MyUtils.getLoginState(mContext))
		{
			LoadingDialog.openDialog(mContext);
			String url = "http://service.finance-app.example/app/user/myAdviser";
			OkHttpClientManager.Param par = new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId()));
			OkHttpClientManager.postAsyn(url, new OkHttpClientManager.ResultCallback<String>()
			{

				@Override
				public void onError(Request request, Exception e)
				{
					e.printStackTrace();
					LoadingDialog.closeDialog();
				}

				@Override
				public void onResponse(String response)
				{
					// Closed before parsing so an exception cannot leave it open; showPhoto may
					// open a second dialog for the download.
					LoadingDialog.closeDialog();

					try
					{
						JSONObject root = new JSONObject(response);
						String phone = root.getString("phone");
						adviserId = root.getString("userId");
						// The value is discarded, but the call still throws when email is absent,
						// so name, phone and photo are then not shown.
						root.getString("email");
						adviserName = root.getString("name");
						String headPic = root.getString("headPic");
						tv_adviser_name.setText(adviserName);
						tv_adviser_phone.setText(phone);
						// 展示图片
						showPhoto(headPic);

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}, par);
		} else
		{
			Toast.makeText(mContext, "您还未登录，请登录后再进行操作", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(mContext, LoginActivity.class));
		}
	}

	private void initView()
	{
		iv_adviser_back = (ImageView) findViewById(R.id.iv_adviser_back);
		iv_adviser_photo = (ImageView) findViewById(R.id.iv_adviser_photo);
		tv_adviser_name = (TextView) findViewById(R.id.tv_adviser_name);
		tv_adviser_message = (TextView) findViewById(R.id.tv_adviser_message);
		tv_adviser_phone = (TextView) findViewById(R.id.tv_adviser_phone);

		iv_adviser_back.setOnClickListener(this);
		iv_adviser_photo.setOnClickListener(this);
		tv_adviser_name.setOnClickListener(this);
		tv_adviser_message.setOnClickListener(this);
		tv_adviser_phone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_adviser_back:
			finish();
			break;
		case R.id.tv_adviser_message:
			// Null or empty id (request not finished, failed, or no adviser) shows a toast
			// instead.
			if (!TextUtils.isEmpty(adviserId))
			{
				startActivity(new Intent(mContext, CounselingActivity.class).putExtra("adviserId", adviserId).putExtra("adviserName", adviserName));
			} else
			{
				Toast.makeText(mContext, "您没有理财师", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 显示头像
	 */
	@SuppressLint("NewApi")
	protected void showPhoto(String pic)
	{
		// No picture name: the bundled default is cast to BitmapDrawable to get its bitmap for
		// circular drawing.
		if (TextUtils.isEmpty(pic))
		{
			Drawable drawable = getResources().getDrawable(R.drawable.default_img);
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bitmap = bd.getBitmap();
			// 圆形的
			iv_adviser_photo.setImageDrawable(new CircleImageDrawable(bitmap));
		} else
		{
			// 开启提示框
			LoadingDialog.openDialog(mContext);
			// 显示头像
			String downloadUrl = "http://image.finance-app.example/card/" + pic;
			// The picture name is appended under the image host's card path; the file is saved
			// into this folder.
			String saveDir = MyUtils.getPictureImgSaveDir(mContext);
			// 下载头像
			OkHttpClientManager.downloadAsyn(downloadUrl, saveDir, new OkHttpClientManager.ResultCallback<String>()
			{

				@Override
				public void onError(Request request, Exception e)
				{
					e.printStackTrace();
					// 关闭提示框
					LoadingDialog.closeDialog();
				}

				@Override
				public void onResponse(String response)
				{
					// 关闭提示框
					LoadingDialog.closeDialog();
					// The callback's string is used as the local path of the downloaded file.
					Bitmap bitmap = BitmapFactory.decodeFile(response);
					// 如果解析不出来bitmap，则不做操作
					if (bitmap != null)
					{
						// 圆形的
						iv_adviser_photo.setImageDrawable(new CircleImageDrawable(bitmap));
					}
				}
			});
		}

	}
}
