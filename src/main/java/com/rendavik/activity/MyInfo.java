/*
 * Profile screen that loads the user's name, phone, introduction and head picture from the server.
 * It toggles an edit mode for the name and introduction and posts the changes. It also replaces
 * the head photo. The photo path starts in showDialog, which launches the camera (request 1,
 * writing tempFile) or the gallery (request 2). onActivityResult then launches a square crop that
 * writes urlpath (request 3), and upload turns that file into a string and posts it. After a
 * successful save, getInfo runs again to refresh the views.
 */
package com.rendavik.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.view.CircleImageDrawable;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfo extends BaseExitActivity implements View.OnClickListener {
	
	private Context mContext;
	private TextView tv_edit,tv_save,tv_myinfo_username,tv_myinfo_phone,tv_myinfo_address ;
	private EditText et_myinfo_username_update,et_myinfo_intr;
	private ImageView iv_myinfo_back,iv_myinfo_photo;
	private RelativeLayout rl_myinfo_address;
	/**
	 * Target file for the camera capture; the camera result is cropped from it.
	 */
	private File tempFile;
	/**
	 * Path the crop writes to. upload reads this file, and after a successful upload it is decoded
	 * for display.
	 */
	private String urlpath;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		mContext = this;
		initView();
		
		getInfo();
		
		
		// Both photo paths refer to headPhoto.jpg in the picture save directory, so each new
		// capture or crop overwrites the previous one.
		tempFile = new File(MyUtils.getPictureImgSaveDir(mContext), "headPhoto.jpg");
		urlpath = MyUtils.getPictureImgSaveDir(this)+"headPhoto.jpg";
		
	}
	
	private void initView() {
		rl_myinfo_address = (RelativeLayout) findViewById(R.id.rl_myinfo_address);
		iv_myinfo_back = (ImageView) findViewById(R.id.iv_myinfo_back);
		iv_myinfo_photo = (ImageView) findViewById(R.id.iv_myinfo_photo);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_myinfo_username = (TextView) findViewById(R.id.tv_myinfo_username);
		et_myinfo_intr = (EditText) findViewById(R.id.et_myinfo_intr);
		tv_myinfo_phone = (TextView) findViewById(R.id.tv_myinfo_phone);
		et_myinfo_username_update = (EditText) findViewById(R.id.et_myinfo_username_update);
		tv_myinfo_address = (TextView) findViewById(R.id.tv_myinfo_address);
		
		iv_myinfo_back.setOnClickListener(this);
		iv_myinfo_photo.setOnClickListener(this);
		tv_edit.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		tv_myinfo_username.setOnClickListener(this);
		et_myinfo_intr.setOnClickListener(this);
		tv_myinfo_phone.setOnClickListener(this);
		tv_myinfo_address.setOnClickListener(this);
		rl_myinfo_address.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_myinfo_back:  //返回
			finish();
			break;
		// Leaves edit mode by showing the label instead of the editor and locking the
		// introduction, then posts the changes.
		case R.id.tv_save:  //保存修改的资料
			tv_save.setVisibility(View.GONE);
			tv_edit.setVisibility(View.VISIBLE);
			tv_myinfo_username.setVisibility(View.VISIBLE);
			et_myinfo_username_update.setVisibility(View.GONE);
			et_myinfo_intr.setEnabled(false);
			
			saveUpdate();
			break;
		// Enters edit mode: the name editor replaces the label and the introduction field becomes
		// editable.
		case R.id.tv_edit: //开始编辑
			tv_save.setVisibility(View.VISIBLE);
			tv_edit.setVisibility(View.GONE);
			tv_myinfo_username.setVisibility(View.GONE);
			et_myinfo_username_update.setVisibility(View.VISIBLE);
			et_myinfo_username_update.requestFocus();
			//我的自我介绍
			et_myinfo_intr.setEnabled(true);
			
			break;
		case R.id.iv_myinfo_photo: //点击上传头像
			uploadPhoto();
			
			break;
			
		case R.id.rl_myinfo_address:  //点击地址管理
			startActivity(new Intent(mContext,AddressManager.class));
			break;
		case R.id.tv_myinfo_address:
			startActivity(new Intent(mContext,AddressManager.class));
			break;
		case R.id.tv_myinfo_phone:  //修改手机号
			startActivity(new Intent(mContext,UpdatePhoneActivity.class));
			break;

		default:
			break;
		}
		
	}

	private void uploadPhoto() {
		showDialog();
	}

	private void getInfo() {
			// When the user is not logged in, LoginActivity is opened but this activity stays
			// open.
			if (MyUtils.getLoginState(mContext)) {
				LoadingDialog.openDialog(mContext);
				OkHttpClientManager.postAsyn("http://service.app.example/app/user/info",new OkHttpClientManager.ResultCallback<String>(){

					@Override
					public void onError(Request request, Exception e) {
						e.printStackTrace();
						LoadingDialog.closeDialog();
					}

					@Override
					public void onResponse(String response) {
						
							LoadingDialog.closeDialog();
							try {
								JSONObject root = new JSONObject(response);
								// getString throws JSONException if any of these keys is missing,
								// so no view is updated unless all four are present.
								String userName = root.getString("userName");
								String headPic = root.getString("headPic");
								String phone = root.getString("phone");
								String introduce = root.getString("introduce");
								
									et_myinfo_username_update.setText(userName);
									tv_myinfo_username.setText(userName);
									et_myinfo_intr.setText(introduce);
									tv_myinfo_phone.setText(phone);
									// Either downloads the picture or shows the default image; see
									// showPhoto.
									showPhoto(headPic);
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						
					}
				},new OkHttpClientManager.Param("userId",MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())));
			} else {
				Toast.makeText(mContext, "您还未登录，请登录后再进行操作", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(mContext,LoginActivity.class));
			}
		
		
	}

	
	/**
	 * Posts the edited name and introduction. The parameter values are read from the fields when
	 * the request is built. Status 0 updates the stored userName for the current userId in the
	 * local database, then reloads the profile.
	 */
	private void saveUpdate() {
		
		LoadingDialog.openDialog(mContext);
		
		OkHttpClientManager.postAsyn("http://service.app.example/app/user/suppleInfo",new OkHttpClientManager.ResultCallback<String>(){

			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				LoadingDialog.closeDialog();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				try {
					JSONObject root = new JSONObject(response);
					int status = root.getInt("status");
					// The status is read as an int here. 0 means success and any other value shows
					// the failure toast.
					if(status==0){
						Toast.makeText(mContext,  "修改信息成功", Toast.LENGTH_SHORT).show();
		        		
		        		// 更新本地数据库中的数据
		        		ContentValues cv = new ContentValues();
		        		// 修改数据
		        		cv.put("userName", MyUtils.EncString(et_myinfo_username_update.getText().toString()));
		        		// The name is passed through MyUtils.EncString before it is stored, while
		        		// the raw userId is used as the match value.
		        		MyUtils.updateSqlite(mContext, cv, "userId = ?", new String[]{MyUtils.get_currentUserInfo(mContext).getUserId()});
		        		
		        		// Reloading sets both the label and the editor, and the photo, from the
		        		// server's copy.
		        		getInfo();
					}else {
						Toast.makeText(mContext, "修改信息失败", Toast.LENGTH_SHORT).show();
					}
		        		
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new OkHttpClientManager.Param("userId",MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
		new OkHttpClientManager.Param("userName", et_myinfo_username_update.getText().toString()) ,
		new OkHttpClientManager.Param("introduce", et_myinfo_intr.getText().toString()));
		
	}
	
	private void showDialog() {
		new AlertDialog.Builder(this).setTitle("上传头像")
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//隐藏对话框
						dialog.dismiss();
						//拍照获取图片
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full image into tempFile, so case 1 in
						// onActivityResult needs only the result code, not the returned intent.
						intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(tempFile));

						startActivityForResult(intentFromCapture,
								1);
					}
				})
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//隐藏对话框
						dialog.dismiss();
						//相册获取
						Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        intentFromGallery.putExtra("return-data", true);
                        // Request codes: 1 is the camera, 2 is the gallery and 3 is the crop. Each
                        // is matched in onActivityResult.
                        startActivityForResult(intentFromGallery, 2);
					}
				}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:  //拍照获取图片
			// The camera result is cropped from tempFile at 240 px, and only when the capture
			// returned RESULT_OK.
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(tempFile),240);
			break;

		case 2:  //相册裁剪图片
			// For the gallery, only a non-null intent is checked, and the three-argument overload
			// resolves the picked Uri.
			if (data != null)
				startPhotoZoom(data.getData(), 240, data);
            break;
			
		case 3:
			// An IOException while reading the cropped file closes the dialog that upload opened
			// before the read, and shows the failure toast.
			if(data != null){
				try {
					upload(data);
				} catch (IOException e) {
					LoadingDialog.closeDialog();
					Toast.makeText(mContext, "图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			break;
			

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
		/**
	     * 裁剪图片方法实现
	     * 
	     * @param uri Uri地址
	     * @param outputX  输出图片大小
	     */
	    private void startPhotoZoom(Uri uri,int outputX) {
	    	// Square crop: outputX and outputY both take the size argument, 240 at the call site.
	    	// The result goes to urlpath and comes back as request 3.
	    	Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputX);
			intent.putExtra("return-data", true);
			intent.putExtra("output", Uri.parse("file://"+urlpath));
			startActivityForResult(intent, 3);
		    }
	    
	    /**
	     * Opens the dialog, then converts the cropped file at urlpath to a string with
	     * bitmapToString. The string is posted as fileStream together with the phone number passed
	     * through DesString.
	     */
	    private void upload(Intent data) throws IOException{
	    	if(data != null){

        		LoadingDialog.openDialog(mContext);

        		String certificate = MyUtils.bitmapToString(urlpath);
			OkHttpClientManager.postAsyn("http://service.app.example/app/account/uploadPic",new OkHttpClientManager.ResultCallback<String>(){

				@Override
				public void onError(Request request, Exception e) {
					e.printStackTrace();
					
					LoadingDialog.closeDialog();
					
				}

				@Override
				public void onResponse(String response) {
					LoadingDialog.closeDialog();
					
					try {
						JSONObject root = new JSONObject(response);
						String status = root.getString("status");
						// Here status is a string. "0" shows the local cropped file as a circle,
						// "1" shows the server's result text, and any other value shows a generic
						// failure toast.
						if(status.equals("0")){
							Toast.makeText(mContext, "上传头像成功", Toast.LENGTH_SHORT).show();
							
							// 将图片显示到界面上
							Bitmap bm = BitmapFactory.decodeFile(urlpath);
							iv_myinfo_photo.setImageDrawable(new CircleImageDrawable(bm));
							
						}
						else if(status.equals("1")){
							String result = root.getString("result");
							Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
						}

					
						else{
							Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// Malformed JSON is reported with the same message as a failed file read.
						Toast.makeText(mContext, "图片上传失败，请稍后重试", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					
				}
				
			},new OkHttpClientManager.Param("mobilePhone",MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getPhone())),
			new OkHttpClientManager.Param("fileStream",certificate));
	    	}
	    }
	    
	    private void startPhotoZoom(Uri uri, int size, Intent data) {
			// 从相册中选择图片获取路径
	    	if (data == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			} else {
				Uri headUri = data.getData();
				if (headUri == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
				
			
			// 获取uri对应的文件路径
			String srcPath = MyUtils.uri2filePath(headUri, this);
	    	
	    	Intent intent = new Intent("com.android.camera.action.CROP");
			intent.putExtra("crop", "true");

			intent.setDataAndType(Uri.parse("file://"+srcPath), "image/*");// 已选择图片的Uri
			intent.putExtra("aspectX", 1);// 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", size);// 输出图片大小
			intent.putExtra("outputY", size);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("output", Uri.parse("file://"+urlpath));
			
			startActivityForResult(intent, 3);
			}
		}
	
	
	@SuppressLint("NewApi")
	protected void showPhoto(String pic) {
		// When pic is null or empty, the default drawable is shown as a circle. The cast assumes
		// default_img is a bitmap resource.
		if(TextUtils.isEmpty(pic)){
			Drawable drawable=getResources().getDrawable(R.drawable.default_img);
    		BitmapDrawable bd = (BitmapDrawable) drawable;  
            Bitmap bitmap = bd.getBitmap();
            iv_myinfo_photo.setImageDrawable(new CircleImageDrawable(bitmap));
		}else {
			LoadingDialog.openDialog(mContext);
			// The file name from the server is appended to the image base URL, and the file is
			// downloaded into the picture save directory.
			String url = "http://image.app.example/card/" + pic;
			String filePath = MyUtils.getPictureImgSaveDir(mContext);
			
			OkHttpClientManager.downloadAsyn(url, filePath,
					new OkHttpClientManager.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							e.printStackTrace();
							LoadingDialog.closeDialog();
						}
						
						@Override
						public void onResponse(String response) {
							LoadingDialog.closeDialog();
							// The callback's response is used as the downloaded file's path. If
							// decoding fails, the bitmap is null and the current image is kept.
							Bitmap bitmap = BitmapFactory.decodeFile(response);
							if (bitmap != null) {
								iv_myinfo_photo.setImageDrawable(new CircleImageDrawable(bitmap));
							}
						}
					});
		}
	}
}
