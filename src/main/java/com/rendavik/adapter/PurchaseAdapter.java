/*
 * Shows Purchase_Product orders one per row, with the product name, the transaction amount and a
 * status label, and opens OrderDetails2 for the tapped order. Rows are recycled through a holder
 * stored in the view's tag and rebound on every getView call. The list is given at construction
 * and can be swapped with setPpList, which redraws.
 */
package com.rendavik.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavik.R;
import com.rendavik.activity.OrderDetails2;
import com.rendavik.model.Purchase_Product;

import java.util.List;

public class PurchaseAdapter extends BaseAdapter {
	private Context context;
	private List<Purchase_Product> ppList;

	public PurchaseAdapter(Context context, List<Purchase_Product> ppList) {
		this.context = context;
		this.ppList = ppList;
	}

	public void setPpList(List<Purchase_Product> ppList) {
		this.ppList = ppList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// There is no null check, so the list given to the constructor and to setPpList must not
		// be null.
		return ppList.size();
	}

	@Override
	public Object getItem(int position) {
		return ppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			view = View.inflate(context, R.layout.purchase_item, null);
			viewHolder.rl_appoint = (RelativeLayout) view
					.findViewById(R.id.rl_appoint_item);
			viewHolder.productName = (TextView) view.findViewById(R.id.tv_item);
			viewHolder.transaction_amount = (TextView) view
					.findViewById(R.id.tv_purchase_account);
			viewHolder.investmentDeadline = (TextView) view
					.findViewById(R.id.tv_investmentDeadline);
			viewHolder.btn_purchase_appoint = (Button) view.findViewById(R.id.btn_purchase_appoint);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.productName.setText(ppList.get(position).getProduct_name());
		// The amount is shown with a unit suffix appended as text.
		viewHolder.transaction_amount.setText(ppList.get(position)
				.getTransaction_amount()
				+ "元");
		// getOrder_status must be non-null. Statuses other than "1" and "2" leave the button blank.
		if(ppList.get(position).getOrder_status().equals("1")){
			viewHolder.btn_purchase_appoint.setText("购买成功");
		}else if(ppList.get(position).getOrder_status().equals("2")){
			viewHolder.btn_purchase_appoint.setText("交易完成");
		}else{
			viewHolder.btn_purchase_appoint.setText("");
		}
		// Set again on each bind. The order is read from ppList by position when tapped, and its
		// id is sent under "id".
		viewHolder.rl_appoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,OrderDetails2.class).putExtra("id", ppList.get(position).getId()));
			}
		});
		return view;
	}

	class ViewHolder {
		RelativeLayout rl_appoint;
		TextView productName;
		TextView transaction_amount;
		TextView investmentDeadline;
		Button btn_purchase_appoint;
	}
}
