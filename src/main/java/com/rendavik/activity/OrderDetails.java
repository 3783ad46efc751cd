/*
 * Shows one adviser order fetched by its trade id and lets the user upload a certificate image for
 * it. onCreate reads the "id" extra, binds the views and posts tradeId to the detail endpoint; the
 * response fills the text fields and sets the status label and action button from orderStatus and
 * isValidate. The button opens a camera-or-gallery dialog (requests 1 and 2), either path leads to
 * a crop activity (request 3) that writes to urlpath, and that file is then encoded and posted
 * with tradeId. tradeId, tempFile and urlpath are the state shared across these steps.
 */
package com.rendavik.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 顾问订单详情
 */
public class OrderDetails extends BaseExitActivity implements View.OnClickListener {

	private Context mContext;
	/**
	 * Crop output path, also the file read for upload; built by string concatenation, so it names
	 * the same file as tempFile only when the directory string ends with a separator.
	 */
	private String urlpath;
	/**
	 * Sent as the "tradeId" parameter of both the detail and the upload requests.
	 */
	private String tradeId;
	private String transactionAmount;// 产品购买金额
	/**
	 * Camera writes its full-size photo here; request 1 then crops from this file.
	 */
	File tempFile;

	private ImageView iv_back;
	private TextView tv_order_detail_name;
	private TextView tv_order_detail_username;
	private TextView tv_order_detail_account;// 产品购买金额
	private TextView tv_order_detail_rate;
	private TextView tv_end_date;// 到期日期
	private TextView tv_order_detail_deadline;
	private TextView tv_order_detail_benifit;
	private TextView tv_order_state;
	private Button btn_order_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		mContext = this;
		tempFile = new File(MyUtils.getPictureImgSaveDir(this),
				"avatarImage.jpg");
		urlpath = MyUtils.getPictureImgSaveDir(this) + "avatarImage.jpg";
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry an "id" extra; getExtras() returns null when no extras
		// were put, and this line would then throw.
		tradeId = extras.getString("id");

		// Views must be bound before the request, since its callback writes into them.
		initView();

		getOrderDetail();

	}

	private void getOrderDetail() {
		// Closed in both onError and onResponse, so every request outcome dismisses it.
		LoadingDialog.openDialog(mContext);
		OkHttpClientManager
				.postAsyn("http://service.example/app/tradeRecord/detailOfAdviser",
						new OkHttpClientManager.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								e.printStackTrace();
								LoadingDialog.closeDialog();
							}

							@Override
							public void onResponse(String response) {
								LoadingDialog.closeDialog();

								// An empty body leaves all views as the layout defines them.
								if (!(TextUtils.isEmpty(response))) {
									try {
										// Each getString throws JSONException on a missing key,
										// and all setText calls come after the reads, so one
										// missing key leaves every view unchanged.
										JSONObject object = new JSONObject(response);
										JSONObject detailOfAdviser = object.getJSONObject("detailOfAdviser");
										String expectedIncome = detailOfAdviser.getString("expectedIncome");//预期交易收益
										transactionAmount=detailOfAdviser.getString("transactionAmount");
										String strDate = detailOfAdviser.getString("incomeEndDate");
										String expectedRate = detailOfAdviser.getString("expectedRate");
										String userName = detailOfAdviser.getString("userName");
										String productName = detailOfAdviser.getString("productName");
										String investmentDeadline = detailOfAdviser.getString("investmentDeadline");
										detailOfAdviser.getString("productId");
										String OrderStatus = detailOfAdviser.getString("orderStatus");//预约成功失败
										String is_validate = detailOfAdviser.getString("isValidate");//购买成功失败
										// Status table: 0/0 reserved with button shown; 1/0 under
										// review, button hidden; 1/2 rejected, button shown and
										// relabelled for re-upload; 1/1 purchased, button hidden.
										// Any other pair keeps the layout's label and button
										// state.
										if (OrderStatus.equals("0")&&is_validate.equals("0")) {
											tv_order_state.setText("已预约");
											btn_order_detail.setVisibility(View.VISIBLE);
										}else if (OrderStatus.equals("1")&&is_validate.equals("0")) {
											tv_order_state.setText("审核中");
											btn_order_detail.setVisibility(View.GONE);
										}else if (OrderStatus.equals("1")&&is_validate.equals("2")) {
											tv_order_state.setText("审核未通过");
											btn_order_detail.setVisibility(View.VISIBLE);
											btn_order_detail.setText("重新上传");
										}else if (OrderStatus.equals("1")&&is_validate.equals("1")) {
											tv_order_state.setText("已购买");
											btn_order_detail.setVisibility(View.GONE);
										}
										
										// Units are appended to the raw strings, e.g. deadline "6"
										// shows "6个月" and rate "5.2" shows "5.2%".
										tv_order_detail_deadline.setText(investmentDeadline+ "个月");
										tv_order_detail_name.setText(productName);
										tv_order_detail_username.setText(userName);
										tv_order_detail_account.setText(transactionAmount+ "元");
										tv_order_detail_rate.setText(expectedRate+ "%");// 预期年化率
										tv_end_date.setText(strDate);
										tv_order_detail_benifit.setText(expectedIncome+ "元" );
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						}, new OkHttpClientManager.Param("tradeId", tradeId)
						);

	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_order_detail_name = (TextView) findViewById(R.id.tv_order_detail_name);
		tv_order_detail_username = (TextView) findViewById(R.id.tv_order_detail_username);
		tv_order_detail_account = (TextView) findViewById(R.id.tv_order_detail_account);
		tv_order_detail_rate = (TextView) findViewById(R.id.tv_order_detail_rate);
		tv_order_detail_deadline = (TextView) findViewById(R.id.tv_order_detail_deadline);
		tv_order_detail_benifit = (TextView) findViewById(R.id.tv_order_detail_benifit);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		tv_order_state = (TextView) findViewById(R.id.tv_order_state);
		btn_order_detail = (Button) findViewById(R.id.btn_order_detail);
		iv_back.setOnClickListener(this);
		btn_order_detail.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.btn_order_detail:
			// Only the action button leads to the upload flow; its visibility is set by the status
			// table above.
			showDialog();
			break;
		}
	}

	/**
	 * 拍照或者相册对话框
	 */
	private void showDialog() {
		new AlertDialog.Builder(this).setTitle("上传凭证")
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 指定调用相机拍照后照片的储存路径
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(tempFile));
						// With EXTRA_OUTPUT set the photo goes to tempFile, and the result intent
						// may carry no data, so case 1 checks resultCode instead of data.
						startActivityForResult(intent, 1);
					}
				})

				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								// Gallery result arrives as request 2 with the chosen image URI in
								// the result data.
								startActivityForResult(intent, 2);
							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 camera, 2 gallery, 3 crop; unknown codes fall through to the
		// superclass.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// Crops the camera file to 240 by 240.
				startPhotoZoom(Uri.fromFile(tempFile), 240);
			}
			break;
		case 2:
			// A cancelled pick returns null data, which is what skips the crop here.
			if (data != null) {
				startPhotoZoom(data.getData(), 240, data);
			}
			break;
		case 3:
			// Upload reads the cropped file at urlpath, so data only serves as a signal that
			// cropping returned.
			if (data != null) {
				try {
					upload(data);
				} catch (IOException e) {
					Toast.makeText(mContext, "图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void upload(Intent data) throws IOException {
		// Reads the cropped image from urlpath and encodes it with MyUtils.bitmapToString; the
		// result is sent as "signedCertificate".
		if (data != null) {
			// 读取裁剪后保存的图片并上传服务器
			String payCertificate = MyUtils.bitmapToString(urlpath);
			 LoadingDialog.openDialog(mContext);
			OkHttpClientManager.postAsyn("http://service.example/app/tradeRecord/recharge",
					new OkHttpClientManager.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							e.printStackTrace();
							 LoadingDialog.closeDialog();

						}

						@Override
						public void onResponse(String response) {
							LoadingDialog.closeDialog();
							try {
								final JSONObject object = new JSONObject(response);
								// status "0" means success: toast and close the screen; any other
								// status only toasts failure. A non-JSON or empty body or a
								// missing "status" key ends in the catch branch.
								String status = object.getString("status");
								if (status.equals("0")) {
									Toast.makeText(mContext, "上传凭证成功", Toast.LENGTH_SHORT).show();
									finish();
								}else {
									Toast.makeText(mContext, "上传凭证失败", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(mContext, "图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
					}
					}, 
					new OkHttpClientManager.Param("tradeId", tradeId),
					new OkHttpClientManager.Param("signedCertificate", payCertificate) 
					);
		}

	}

	/**
	 * Starts the crop activity on the camera file, asking for a size-by-size result written to
	 * urlpath; its result returns as request 3.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		intent.putExtra("output", Uri.parse("file://" + urlpath));
		startActivityForResult(intent, 3);
	}

	/**
	 * Gallery variant: takes the image URI from data, resolves it to a file path and crops that
	 * file to a square JPEG at urlpath.
	 */
	private void startPhotoZoom(Uri uri, int size, Intent data) {
		if (data == null) {
			Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
			return;
		}
		Uri headUri = data.getData();
		// A pick result without a URI stops here with an error toast and no crop.
		if (headUri == null) {
			Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
			return;
		}
		// Resolves the content URI to a path so it can be passed to the crop activity as a file
		// URI.
		String srcPath = MyUtils.uri2filePath(headUri, this);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.putExtra("crop", "true");
		intent.setDataAndType(Uri.parse("file://" + srcPath), "image/*");
		// 1:1 aspect keeps the crop square to match the equal outputX and outputY.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("output", Uri.parse("file://" + urlpath));
		startActivityForResult(intent, 3);
	}

}
