/*
 * Feeds a list view with three kinds of rows drawn from one mixed list of BaseItem. Type 0 rows
 * show a PhysicalProduct, and their buy icon opens ConfirmBuy directly. Type 1 rows show a
 * PPP_Product, and their icon asks for a reservation amount and posts it to the server. Type 2
 * rows show a PPP_Product, and their icon asks for a purchase amount and then opens ConfirmBuy2.
 * Each item's getItem_type() picks the layout, the holder and the cast, so it must match the
 * item's class. Tapping elsewhere on a row opens a detail screen chosen by the same type.
 */
package com.rendavik.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.activity.ConfirmBuy;
import com.rendavik.activity.ConfirmBuy2;
import com.rendavik.activity.PPPDetail;
import com.rendavik.activity.PhysicalProductDet;
import com.rendavik.model.BaseItem;
import com.rendavik.model.PPP_Product;
import com.rendavik.model.PhysicalProduct;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private List<BaseItem> mData = null;
	
	public HomeAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the caller's list reference and redraws at once; passing null makes getCount report
	 * zero rows.
	 */
	public void setmData(List<BaseItem> mData) {
		this.mData = mData;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position) {
		// The value must be 0, 1 or 2, because getViewTypeCount reports three types and the list
		// view keeps one recycle pool per type value.
		return mData.get(position).getItem_type();
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItem_type can return, so that a recycled
		// view only comes back for a row of the same type and the holder casts in getView hold.
		return 3;
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		final int itemType = getItemViewType(position);
		if (itemType == 0) {// 平台产品
			final ViewHolder1 holder1;
			// A non-null view here was built by this same branch, so its tag is a ViewHolder1; the
			// same holds for the other two branches.
			if (view == null) {
				holder1 = new ViewHolder1();
				view = mInflater.inflate(R.layout.lv_home_product2, viewGroup, false);
				holder1.tv_price = (TextView) view.findViewById(R.id.tv_price);
				holder1.tv_description = (TextView) view.findViewById(R.id.tv_description);
				holder1.tv_name = (TextView) view.findViewById(R.id.tv_name);
				holder1.iv_buy = (ImageView) view.findViewById(R.id.iv_buy);
				view.setTag(holder1);
			}else {
				holder1 = (ViewHolder1) view.getTag();
			}
			
			// The cast holds only while items of type 0 are PhysicalProduct instances; any other
			// class throws ClassCastException here.
			final PhysicalProduct pp = (PhysicalProduct) mData.get(position);
			holder1.tv_price.setText(pp.getProductPrice()+"元");
			holder1.tv_description.setText("\t\t" + pp.getProductIntroduction());
			holder1.tv_name.setText(pp.getProductName());
			
			// The listener is set again on every bind, so a recycled row acts on the product now
			// at this position and not on the one it showed before.
			holder1.iv_buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ConfirmBuy.class);
					intent.putExtra("payMoney", pp.getProductPrice());
					intent.putExtra("productId", pp.getId());
					intent.putExtra("companyId", pp.getCompanyId());
					intent.putExtra("categoryCode", pp.getCategoryCode());
					intent.putExtra("name", pp.getProductName());
					mContext.startActivity(intent);
				}
			});
		} else if (itemType == 1) {// 预约
			final ViewHolder2 holder2;
			if (view == null) {
				holder2 = new ViewHolder2();
				// Types 1 and 2 inflate the same layout and differ only in the icon image and in
				// what the icon does.
				view = mInflater.inflate(R.layout.lv_home_product, viewGroup, false);
				holder2.tv_startMoney = (TextView) view.findViewById(R.id.tv_startMoney);
				holder2.tv_deadline = (TextView) view.findViewById(R.id.tv_deadline);
				holder2.tv_name = (TextView) view.findViewById(R.id.tv_name);
				holder2.tv_rate = (TextView) view.findViewById(R.id.tv_rate);
				holder2.iv_Appointment = (ImageView) view.findViewById(R.id.iv_Appointment);
				view.setTag(holder2);
			}else {
				holder2 = (ViewHolder2) view.getTag();
			}
			final PPP_Product ppp = (PPP_Product) mData.get(position);
			holder2.tv_startMoney.setText(ppp.getStartMoney()+"元");
			holder2.tv_deadline.setText(ppp.getInvestmentDeadline()+"天");
			holder2.tv_name.setText(ppp.getProductName());
			holder2.tv_rate.setText(ppp.getExpectedRate()+"%");
			
			holder2.iv_Appointment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input_Appointment(ppp.getId(), ppp.getStartMoney(), ppp.getCategoryCode());
				}
			});
		} else if (itemType == 2) {// 购买
			final ViewHolder3 holder3;
			if (view == null) {
				holder3 = new ViewHolder3();
				view = mInflater.inflate(R.layout.lv_home_product, viewGroup, false);
				holder3.tv_startMoney = (TextView) view.findViewById(R.id.tv_startMoney);
				holder3.tv_deadline = (TextView) view.findViewById(R.id.tv_deadline);
				holder3.tv_name = (TextView) view.findViewById(R.id.tv_name);
				holder3.tv_rate = (TextView) view.findViewById(R.id.tv_rate);
				holder3.iv_Appointment = (ImageView) view.findViewById(R.id.iv_Appointment);
				// The icon is swapped only when the view is inflated; type 2 views are only
				// recycled into type 2 rows, so a rebind keeps this image.
				holder3.iv_Appointment.setImageResource(R.drawable.img4);
				view.setTag(holder3);
			}else {
				holder3 = (ViewHolder3) view.getTag();
			}
			final PPP_Product ppp = (PPP_Product) mData.get(position);
			holder3.tv_startMoney.setText(ppp.getStartMoney()+"元");
			holder3.tv_deadline.setText(ppp.getInvestmentDeadline()+"天");
			holder3.tv_name.setText(ppp.getProductName());
			holder3.tv_rate.setText(ppp.getExpectedRate()+"%");
			
			holder3.iv_Appointment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					input_buy(ppp.getId(), ppp.getCompanyId(), ppp.getStartMoney(), ppp.getCategoryCode(), ppp.getExpectedRate(), 
							ppp.getInvestmentDeadline(), ppp.getProductName());
				}
			
			});
		}
		// The row click reads the item again at click time; the else branch covers both type 1 and
		// type 2, which are both PPP_Product.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemType == 0) {// 物理商品
					PhysicalProduct pp = (PhysicalProduct) mData.get(position);
					mContext.startActivity(new Intent(mContext, PhysicalProductDet.class).putExtra("productId", pp.getId()));
				}else {// 理财产品
					PPP_Product ppp = (PPP_Product) mData.get(position);
					mContext.startActivity(new Intent(mContext, PPPDetail.class).putExtra("productId", ppp.getId()));
				}
			}
		});
		return view;
	}
	
	/**
	 * 购买
	 * @param productId
	 * @param companyId
	 * @param startMoney
	 * @param categoryCode
	 * @param rate
	 * @param deadline
	 * @param name
	 */
	private void input_buy(final String productId, final String companyId, final String startMoney
			, final String categoryCode, final String rate, final String deadline, final String name) {
		// The dialog cannot be cancelled, so only the cancel button or a valid amount closes it;
		// on any rejected input it stays open for another try.
		final Dialog mDialog = new Dialog(mContext, R.style.input_dialog);
		mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.recharge_input);
		
		Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
		Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
		final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
		TextView tv_title = (TextView) mDialog.findViewById(R.id.tv_title);
		tv_title.setText("购买金额");
		
		bt_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		bt_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Both numbers are parsed inside the try block. For example, with startMoney
					// "1000", an input of "500" gets the below-minimum toast, "1500" opens
					// ConfirmBuy2, and "abc" or a value beyond int range gets the invalid-amount
					// toast.
					int sMoney = Integer.valueOf(startMoney);
					if (!TextUtils.isEmpty(et.getText().toString())) {
						int inputMoney = Integer.valueOf(et.getText().toString());
						if (inputMoney >= sMoney) {
							Intent intent = new Intent(mContext, ConfirmBuy2.class);
							// The amount is sent as the parsed int; type 0 rows instead send the
							// product's fixed price to ConfirmBuy.
							intent.putExtra("payMoney", inputMoney);
							intent.putExtra("productId", productId);
							intent.putExtra("companyId", companyId);
							intent.putExtra("categoryCode", categoryCode);
							intent.putExtra("name", name);
							intent.putExtra("rate", rate);
							intent.putExtra("deadline", deadline);
							mContext.startActivity(intent);
							mDialog.dismiss();
						}else {
							Toast.makeText(mContext, "购买金额不能低于起投金额", Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(mContext, "购买金额不能为空", Toast.LENGTH_SHORT).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mDialog.show();
	}

	/**
	 * 预约
	 * @param productId
	 * @param startMoney
	 * @param categoryCode
	 */
	private void input_Appointment(final String productId, final String startMoney
			, final String categoryCode) {
		final Dialog mDialog = new Dialog(mContext, R.style.input_dialog);
		mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.recharge_input);
		
		Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
		Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
		final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
		TextView tv_title = (TextView) mDialog.findViewById(R.id.tv_title);
		tv_title.setText("预约金额");
		
		bt_no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		bt_yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The check is the same as in input_buy; only the title, the messages and the
					// action on success differ.
					int sMoney = Integer.valueOf(startMoney);
					if (!TextUtils.isEmpty(et.getText().toString())) {
						int inputMoney = Integer.valueOf(et.getText().toString());
						if (inputMoney >= sMoney) {
							// The amount is sent as the raw text, not the parsed int. For example,
							// "0100" passes the check as 100 but is posted as "0100".
							reserveProduct(et.getText().toString(), productId, categoryCode);
							mDialog.dismiss();
						}else {
							Toast.makeText(mContext, "预约金额不能低于起投金额", Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(mContext, "预约金额不能为空", Toast.LENGTH_SHORT).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(mContext, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mDialog.show();
	}
	
	/*
	 * 理财预约
	 */
	private void reserveProduct(String payMoney, final String productId, final String categoryCode) {
		// The loading dialog is closed in both callbacks, so every outcome of the request removes
		// it.
		LoadingDialog.openDialog(mContext);
		// Posts four form fields: the current user's id passed through MyUtils.DesString, the
		// amount text, productId and categoryCode.
		OkHttpClientManager.postAsyn("http://service.shop.example/app/tradeRecord/reserveProduct",
				new OkHttpClientManager.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						LoadingDialog.closeDialog();
						Toast.makeText(mContext, "预约失败",	Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response) {
						LoadingDialog.closeDialog();
						try {
							JSONObject mJSONObject = new JSONObject(response);
							// Status "0" means success and "1" means failure; any other value
							// shows a product-error message. A reply without a status field, or
							// one that is not JSON, ends in the JSONException branch as a failure.
							String state = mJSONObject.getString("status");
							if ("0".equals(state)) {
								Toast.makeText(mContext, "预约成功",	Toast.LENGTH_SHORT).show();
							}else if ("1".equals(state)) {
								Toast.makeText(mContext, "预约失败",	Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(mContext, "产品异常",	Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(mContext, "预约失败",	Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				},
				new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
				new OkHttpClientManager.Param("payMoney", payMoney),
				new OkHttpClientManager.Param("productId", productId),
				new OkHttpClientManager.Param("categoryCode", categoryCode));
	}

	/**
	 * Holds the views of one type 0 row so that getView skips the findViewById lookups when a view
	 * is recycled.
	 */
	public final class ViewHolder1{
		public TextView tv_price;// 价格
		public TextView tv_description;// 产品介绍
		public TextView tv_name;// 产品名称
		ImageView iv_buy;
	}
	
	public final class ViewHolder2{
		public TextView tv_startMoney;// 起投金额
		public TextView tv_deadline;// 投资期限
		public TextView tv_name;// 理财名称
		public TextView tv_rate;// 预期收益
		public ImageView iv_Appointment;// 预约
	}
	
	/**
	 * Has the same fields as ViewHolder2 but serves type 2 rows, whose icon opens the purchase
	 * dialog.
	 */
	public final class ViewHolder3{
		public TextView tv_startMoney;// 起投金额
		public TextView tv_deadline;// 投资期限
		public TextView tv_name;// 理财名称
		public TextView tv_rate;// 预期收益
		public ImageView iv_Appointment;// 购买
	}
}
