/*
 * Lists saved products in two row layouts chosen by category code, and lets the user delete a
 * saved product after confirming. getItemViewType maps the category to type 0 or 1, and getView
 * inflates or reuses the holder for that type. A row click opens PhysicalProductDet or PPPDetail,
 * chosen by the same type. The delete icon calls dialog, which calls deleteProduct on
 * confirmation; a "0" status reply removes the product from the shared pList and refreshes the
 * list.
 */
package com.rendavik.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.activity.PPPDetail;
import com.rendavik.activity.PhysicalProductDet;
import com.rendavik.model.Product;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.util.OkHttpClientManager.Param;
import com.rendavik.util.OkHttpClientManager.ResultCallback;
import com.squareup.okhttp.Request;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Shared with the caller by reference; deleteProduct removes entries from it directly.
	 */
	private List<Product> pList;
	private LayoutInflater mInflater;

	public CollectionAdapter(Context context, List<Product> pList) {
		this.context = context;
		this.pList = pList;
		mInflater = LayoutInflater.from(context);
	}
	@Override
	public int getItemViewType(int position) {
		// For example, "product_0009" gives 0 and "product_0010" gives 1. Any other code also
		// stays at 0 and is drawn with the first layout.
		int ItemViewType = 0;
		if (pList.get(position).getCategoryCode().equals("product_0009")){
		    ItemViewType = 0;
		}else if(pList.get(position).getCategoryCode().equals("product_0010")){
			ItemViewType = 1;
		}
		return ItemViewType;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct types returned above. The list then keeps a separate
		// recycle pool per type, and a reused convertView always holds the holder class that the
		// cast below expects.
		return 2;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so nothing is bound.
		return pList == null ? 0 : pList.size();
	}

	@Override
	public Object getItem(int position) {
		return pList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// Kept final because the row click listener below needs it to pick the detail screen.
		final int itemType = getItemViewType(position);
		View viewItem1 = null;
		View viewItem2 = null;
		
		if (itemType == 0) {
			ViewHolder1 viewHolder1;
			if (convertView == null ) {
				viewHolder1 = new ViewHolder1();
				// Inflating against the parent with attach set to false gives the row the parent's
				// layout params without adding it to the parent.
				viewItem1 = mInflater.inflate(R.layout.lv_home_product2, viewGroup,false);
				viewHolder1.tv_price = (TextView) viewItem1.findViewById(R.id.tv_price);
				viewHolder1.tv_description = (TextView) viewItem1.findViewById(R.id.tv_description);
				viewHolder1.tv_name = (TextView) viewItem1.findViewById(R.id.tv_name);
				viewHolder1.iv_buy = (ImageView) viewItem1.findViewById(R.id.iv_buy);
				viewItem1.setTag(viewHolder1);
				convertView = viewItem1;
			} else {
				viewHolder1 = (ViewHolder1) convertView.getTag();
			}
			Product p1 = pList.get(position);
			viewHolder1.tv_price.setText(p1.getpPrice()+"元");
			// The description line shows the product name again, after a leading tab.
			viewHolder1.tv_description.setText("\t" + p1.getProductName());
			viewHolder1.tv_name.setText(p1.getProductName());
			viewHolder1.iv_buy.setImageResource(R.drawable.img32);
			viewHolder1.iv_buy.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog("是否删除该收藏?", position);
				}

			});
			
		} else if (itemType == 1) {
			ViewHolder2 viewHolder2;
			if (convertView == null ) {
				viewHolder2 = new ViewHolder2();
				viewItem2 = mInflater.inflate(R.layout.lv_home_product, viewGroup,false);
				viewHolder2.tv_startMoney = (TextView) viewItem2.findViewById(R.id.tv_startMoney);
				viewHolder2.tv_deadline = (TextView) viewItem2.findViewById(R.id.tv_deadline);
				viewHolder2.tv_name = (TextView) viewItem2.findViewById(R.id.tv_name);
				viewHolder2.tv_rate = (TextView) viewItem2.findViewById(R.id.tv_rate);
				// This layout's icon has a different id, but it is stored in the same iv_buy slot
				// so both types share the delete behaviour.
				viewHolder2.iv_buy = (ImageView) viewItem2.findViewById(R.id.iv_Appointment);
				viewItem2.setTag(viewHolder2);
				convertView = viewItem2;
			} else {
				viewHolder2 = (ViewHolder2) convertView.getTag();
			}
			Product p2 = pList.get(position);
			viewHolder2.tv_startMoney.setText(p2.getStartMoney() + "元");
			viewHolder2.tv_deadline.setText(p2.getInvestmentDeadline() + "天");
			viewHolder2.tv_name.setText(p2.getProductName());
			viewHolder2.tv_rate.setText(p2.getExpectedRate() + "%");
			viewHolder2.iv_buy.setImageResource(R.drawable.img32);
			viewHolder2.iv_buy.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						dialog("是否删除该收藏?", position);
					}

			});
		}
		// Set on every bind so a recycled row opens the details of the product now at this
		// position, not of the one bound before.
		convertView.setOnClickListener(new OnClickListener() {
		

			@Override
			public void onClick(View v) {
				if (itemType == 0) {
					Product pp = pList.get(position);
					context.startActivity(new Intent(context,PhysicalProductDet.class).putExtra("productId", pp.getProductId()));
				}else if(itemType == 1){
					Product ppp = pList.get(position);
					context.startActivity(new Intent(context,PPPDetail.class).putExtra("productId", ppp.getProductId()));
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Posts the collection id as the only parameter. The status is read as a string, so a reply
	 * with a numeric 0 still matches "0" through getString. onError only closes the dialog and
	 * logs; no toast is shown.
	 */
	protected void deleteProduct(String id, final int position) {
		LoadingDialog.openDialog(context);
		OkHttpClientManager.postAsyn("http://api.example/app/collection/deleteProduct", 
				new ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				LoadingDialog.closeDialog();
				e.printStackTrace();
				
			}

			@Override
			public void onResponse(String json) {
				LoadingDialog.closeDialog();
				try {
					JSONObject jobj = new JSONObject(json);
					String status = jobj.getString("status");
					if("0".equals(status)){
						Toast.makeText(context, "删除收藏成功", Toast.LENGTH_SHORT).show();
						// remove(Object) deletes the first element equal to the product at this
						// position, and the list is then refreshed.
						pList.remove(pList.get(position));
						notifyDataSetChanged();
						
					}else{
						Toast.makeText(context, "删除收藏失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new Param("id", id));
		
		
	}
	
	public final class ViewHolder1 {
		public TextView tv_price, tv_description, tv_name;
		public ImageView iv_buy;
	}

	public final class ViewHolder2 {
		public TextView tv_startMoney, tv_deadline, tv_name, tv_rate;
		public ImageView iv_buy;
	}
	
	/**
	 * Asks for confirmation before a delete. The positive button looks up the id in pList at click
	 * time, using the position captured at bind time. The negative button only dismisses the
	 * dialog.
	 */
	protected void dialog(String message, final int position) {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteProduct(pList.get(position).getId(),position); 
			}
		});
		
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
  }

}
