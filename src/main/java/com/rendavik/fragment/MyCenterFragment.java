/*
 * Shows the personal-center menu and opens one screen per tapped item: settings, personal info,
 * adviser or collection. It sends no requests and keeps no state beyond the view references.
 */
package com.rendavik.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rendavik.R;
import com.rendavik.activity.AdviserActivity;
import com.rendavik.activity.MyCollection;
import com.rendavik.activity.MyInfo;
import com.rendavik.activity.SettinActivity;

/**个人中心*/
public class MyCenterFragment extends Fragment implements View.OnClickListener{

	private ImageView iv_setting;//设置
	private RelativeLayout rl_mycenter_myinfo,rl_mycenter_adviser,rl_mycenter_collection;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_center, container, false);
		initView(view);
		return view;
	}
	/**
	 * Each of the four views registers this fragment as its click listener, so onClick needs a
	 * case for every id set here.
	 */
	private void initView(View view) {
		iv_setting = (ImageView) view.findViewById(R.id.iv_setting);
		rl_mycenter_myinfo = (RelativeLayout) view.findViewById(R.id.rl_mycenter_myinfo);
		rl_mycenter_adviser = (RelativeLayout) view.findViewById(R.id.rl_mycenter_adviser);
		rl_mycenter_collection = (RelativeLayout) view.findViewById(R.id.rl_mycenter_collection);
		iv_setting.setOnClickListener(this);
		rl_mycenter_myinfo.setOnClickListener(this);
		rl_mycenter_adviser.setOnClickListener(this);
		rl_mycenter_collection.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Ids without a case are ignored. Each case only starts its activity and passes no extras.
		switch (v.getId()) {
		case R.id.iv_setting:
			startActivity(new Intent(getActivity(),SettinActivity.class));
			break;
		case R.id.rl_mycenter_myinfo://个人信息
			startActivity(new Intent(getActivity(),MyInfo.class));
			break;
		case R.id.rl_mycenter_adviser://理财顾问
			startActivity(new Intent(getActivity(),AdviserActivity.class));
			break;
		case R.id.rl_mycenter_collection://我的收藏
			startActivity(new Intent(getActivity(),MyCollection.class));
			break;
		}
	}
}
