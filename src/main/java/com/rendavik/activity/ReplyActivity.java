/*
 * Lets the user type a reply to a received message and post it to the reply endpoint. onCreate
 * binds the views and then reads the two user ids from the launching Intent. The send button
 * rejects empty text before calling sendMessage. sendMessage opens a loading dialog, posts
 * asynchronously and closes the dialog in both callbacks. On status "0" the screen closes; any
 * other status or unparseable JSON shows a failure toast and keeps the text for another try.
 */
package com.rendavik.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyActivity extends BaseExitActivity {
	private Context mContext;
	private Button btn_reply_reply;
	private TextView tv_content_clear;
	private ImageView iv_reply_back;
	private EditText et_message_content;
	private String content;
	private String sendUserId;
	private String acceptUserId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		mContext = this;
		initView();
		content=et_message_content.getText().toString();
		// Precondition: the starting Intent must carry extras, because getExtras() returning null
		// would throw here. Both ids describe the message being answered and are swapped when the
		// reply is posted.
		sendUserId=getIntent().getExtras().getString("sendUserId");
		acceptUserId=getIntent().getExtras().getString("acceptUserId");
	}
	private void initView() {
		tv_content_clear=(TextView) findViewById(R.id.tv_content_clear);
		tv_content_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				et_message_content.setText("");
			}
		});
		iv_reply_back=(ImageView) findViewById(R.id.iv_reply_back);
		btn_reply_reply=(Button) findViewById(R.id.btn_reply_reply);
		et_message_content=(EditText) findViewById(R.id.et_message_content);
		iv_reply_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReplyActivity.this.finish();
			}
		});
		btn_reply_reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact empty string is rejected, so whitespace-only text passes this
				// check and is sent.
				if(!et_message_content.getText().toString().equals("")){
					sendMessage();
				}else{
					Toast.makeText(mContext, "消息内容为空，请编辑后再发送", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}
	protected void sendMessage() {
		LoadingDialog.openDialog(mContext);
		// The posted content is read from the EditText when sendMessage runs, so edits made up to
		// the tap are included.
		String url = "http://service.example/app/user/replyMessage";
		// 回复时发送方与接收方互换
		OkHttpClientManager.postAsyn(url , new OkHttpClientManager.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				// A network failure only logs and closes the dialog, with no toast, so the screen
				// stays open with the text intact.
				e.printStackTrace();
				LoadingDialog.closeDialog();
			}

			@Override
			public void onResponse(String response) {
				LoadingDialog.closeDialog();
				try {
					JSONObject root = new JSONObject(response);
					String status = root.getString("status");
					// Status is compared as a string; a response without a "status" key throws
					// JSONException and lands in the failure toast below.
					if (status.equals("0")) {
						
						Toast.makeText(mContext, "消息发送成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(mContext, "消息发送失败，请重试", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, "消息发送失败，请重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}	
			}
			
		},new OkHttpClientManager.Param("content", et_message_content.getText().toString()),new OkHttpClientManager.Param("sendUserId", acceptUserId),new OkHttpClientManager.Param("acceptUserId", sendUserId));
	}
}
