/*
 * Shows a paged chat with one adviser whose id and name arrive as intent extras. onCreate builds
 * the list and adapter and loads page 1 through InBox. Pulling down raises page and adds older
 * messages above the current ones. Sending posts the text through sendMessage and, on success,
 * clears the list and reloads page 1. The fields page, lv_refresh and isToBottom carry state from
 * the click and pull handlers into the asynchronous callbacks.
 */
package com.rendavik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.BaseExitActivity;
import com.rendavik.R;
import com.rendavik.adapter.CounselAdapter;
import com.rendavik.model.ChatEntity;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询理财师
 *
 */
public class CounselingActivity extends BaseExitActivity implements View.OnClickListener {
	private Context mContext = this;
	private ImageView iv_Counseling_back;// 返回
	private EditText et_input;// 输入
	private Button bt_send;
	private TextView tv_Counseling_clear;// 清除
	private TextView tv_title;
	
	PullToRefreshListView pull_lv; 
	ListView listView;
	CounselAdapter adapter;
	List<ChatEntity> mList;
	String adviserId;
	String adviserName;//理财师姓名
	
	/**
	 * The 1-based history page that InBox requests next; a pull raises it and a failed load rolls
	 * it back.
	 */
	int page=1;
	/**
	 * Set only by the send button and consumed by the next InBox response, which then jumps the
	 * list to its last row.
	 */
	boolean isToBottom=false;
	/**
	 * Marks an InBox call started by the pull gesture, where the pull header already shows
	 * progress, so no loading dialog is opened.
	 */
	boolean lv_refresh=false;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_counseling);
		Intent intent=getIntent();
		adviserId=intent.getStringExtra("adviserId");//理财师id
		adviserName=intent.getStringExtra("adviserName");
		// mList holds every loaded message with the oldest first; the adapter only receives it
		// through setmData after a successful load.
		mList=new ArrayList<ChatEntity>();
		 adapter=new CounselAdapter(mContext);
		// initView must run before InBox, because the response callbacks use pull_lv and listView.
		initView();
		 InBox();
		
	}
	
	private void initView(){
		pull_lv = (PullToRefreshListView) findViewById(R.id.pull_lv);
		listView=pull_lv.getRefreshableView();
		iv_Counseling_back = (ImageView) findViewById(R.id.iv_Counseling_back);
		tv_Counseling_clear = (TextView) findViewById(R.id.tv_Counseling_clear);
		et_input=(EditText) findViewById(R.id.et_input);
		bt_send=(Button) findViewById(R.id.bt_send);
		tv_title=(TextView) findViewById(R.id.tv_title);
		iv_Counseling_back.setOnClickListener(this);
		tv_Counseling_clear.setOnClickListener(this);
		bt_send.setOnClickListener(this);
		tv_title.setText("与理财师"+adviserName+"对话");
		// Only a pull from the top triggers a load, which matches history being inserted above the
		// messages already shown.
		pull_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pull_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// After the first load page is 1, so the first pull asks for page 2 with
						// pageSize 10 and the next pull asks for page 3.
						page+=1;
						lv_refresh=true;
						 InBox();
				
			}
		});

	pull_lv.setAdapter(adapter);
	pull_lv.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在加载");
	pull_lv.getLoadingLayoutProxy(true,false).setPullLabel("下拉加载历史记录");
	pull_lv.getLoadingLayoutProxy(true,false).setReleaseLabel("释放开始加载");
		
	}
	

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_Counseling_back:
			finish();
			break;
		case R.id.tv_Counseling_clear:
			et_input.setText("");
			break;
			case R.id.bt_send:
				isToBottom=true;
				sendMessage(et_input.getText().toString());
				break;
		default:
			break;
		}
		
	}
	
	//发送消息
	private void sendMessage(String content){
		LoadingDialog.openDialog(mContext);
		// The sender id is passed through MyUtils.DesString here and in InBox, and InBox compares
		// message senders against that same form.
		OkHttpClientManager.Param param1=new OkHttpClientManager.Param("sendUserId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId()));
		OkHttpClientManager.Param param2=new OkHttpClientManager.Param("acceptUserId", adviserId);
		OkHttpClientManager.Param param3=new OkHttpClientManager.Param("content", content);
		OkHttpClientManager.postAsyn("http://service.example/app/message/messageBox", new OkHttpClientManager.ResultCallback<String>() {
		
			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				LoadingDialog.closeDialog();
			}

			@Override public void onResponse(String response) {
				LoadingDialog.closeDialog();
					try {
						JSONObject root=new JSONObject(response);
						String status=root.getString("status");
						if("0".equals(status)){
							et_input.setText("");
							Toast.makeText(mContext, "发送消息成功", Toast.LENGTH_SHORT).show();
							// A successful send reloads the conversation from page 1 instead of
							// appending, so pages that were pulled earlier are dropped and must be
							// pulled again.
							mList.clear();
							page=1;
							InBox();
						}else {
							Toast.makeText(mContext, "发送消息失败", Toast.LENGTH_SHORT).show();
						}
						
					} catch (JSONException e) {
						Toast.makeText(mContext, "访问出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
	
			}
		}, param1,param2,param3);
	}
	
	//获取消息
	private void InBox(){
		// The flag is cleared at once, so it suppresses the dialog for this single call only.
		if(lv_refresh){
			lv_refresh=false;
		}else {
			LoadingDialog.openDialog(mContext);
		}
		OkHttpClientManager.Param param1=new OkHttpClientManager.Param("sendUserId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId()));
		OkHttpClientManager.Param param2=new OkHttpClientManager.Param("acceptUserId", adviserId);
		OkHttpClientManager.Param param3=new OkHttpClientManager.Param("pageNumber",String.valueOf(page));
		OkHttpClientManager.Param param4=new OkHttpClientManager.Param("pageSize","10");
		OkHttpClientManager.postAsyn("http://service.example/app/message/messageInBox", new OkHttpClientManager.ResultCallback<String>() {
		
			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				LoadingDialog.closeDialog();
				pull_lv.onRefreshComplete();
				// This undoes the increment from onRefresh so the next pull retries the same page;
				// page never drops below 1 here.
				if (page > 1) {
					page--;
				}
			}
	
			@Override public void onResponse(String response) {
				LoadingDialog.closeDialog();
				pull_lv.onRefreshComplete();
					try {
						JSONObject root=new JSONObject(response);
						String status=root.getString("status");
						if("0".equals(status)){
							List<ChatEntity> ceList=new ArrayList<ChatEntity>();
							JSONArray Message=root.getJSONArray("Message");
							for(int i=0;i<Message.length();i++){
								JSONObject json=Message.getJSONObject(i);
								final String id = json.getString("id");
								final String acceptDate = json.getString("acceptDate");
								final String content = json.getString("content");
								final String headPic = json.getString("headPic");
								final String sendUserId = json.getString("sendUserId");
								int item_type;
									// item_type 0 marks a message from the other party and 1 marks
									// one sent by the current user, decided by comparing the
									// encoded ids.
									if(!MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId()).equals(sendUserId)){//接受消息
										item_type=0;
									}else {
										item_type=1;//发送消息
									}
								
								ChatEntity ce=new ChatEntity(id, acceptDate, content, headPic, item_type);
								ceList.add(ce);
							}
							// Each page is inserted at index 0 as one block, so page 2's ten
							// messages land above page 1 while keeping the server's order within
							// the page.
							mList.addAll(0, ceList);//新获取的历史消息插入到列表头部
							adapter.setmData(mList);
							
						}else {
							Toast.makeText(mContext, "接收消息失败", Toast.LENGTH_SHORT).show();
						}
						// This also runs when status is not "0", so a flag set by a send is
						// cleared either way; with 25 rows the selection goes to index 24.
						if(isToBottom){
							isToBottom=false;
							listView.setSelection(adapter.getCount()-1);
						}
						
					} catch (JSONException e) {
						Toast.makeText(mContext, "访问出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
	
			}
		}, param1,param2,param3,param4);
	}
	
	

}
