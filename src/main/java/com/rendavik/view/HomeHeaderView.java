/*
 * An ImageView that shows the fixed home header image stretched with FIT_XY to fill its size,
 * whatever its aspect ratio.
 */
package com.rendavik.view;

import android.content.Context;
import android.widget.ImageView;

import com.rendavik.R;

/**
 * 首页列表的头部图片
 */
public class HomeHeaderView extends ImageView {

	public HomeHeaderView(Context context) {
		super(context);
		setImageResource(R.drawable.home_header);
		setScaleType(ScaleType.FIT_XY);
	}
}
