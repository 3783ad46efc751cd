/*
 * Lists top-up records, one row per Pay, each showing its creation date, its amount with a plus
 * sign in front and a fixed online-recharge label.
 */
package com.rendavik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rendavik.R;
import com.rendavik.model.Pay;

import java.util.ArrayList;
import java.util.List;

public class PayAdapter  extends BaseAdapter{
	/**
	 * These fields hold the views of whichever row was bound last; getView looks them up again on
	 * each call, so no row state carries over.
	 */
	private TextView pay_date;
	private TextView pay_money;
	private TextView text;
	List<Pay> paylist = new ArrayList<Pay>();
	Context context;

	public PayAdapter(Context context, List<Pay> paylist) {
		this.context = context;
		// Replaces the empty default list with the caller's own list, so getCount reflects later
		// changes to that list.
		this.paylist = paylist;
	}

	@Override
	public int getCount() {
		return paylist.size();
	}

	@Override
	public Object getItem(int position) {
		return paylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.pay_and_wsithdra_item,
					null);
		}
		// Bind the row for this position, also when the view is recycled
		pay_date = (TextView) convertView.findViewById(R.id.pay_date);
		pay_money = (TextView) convertView.findViewById(R.id.pay_money);
		text = (TextView) convertView.findViewById(R.id.text);
		Pay pay = paylist.get(position);
		pay_date.setText(pay.getCreateDate());
		// The plus sign marks each amount as money coming in.
		pay_money.setText("+" + pay.getPayMoney());
		text.setText("在线充值");
		return convertView;
	}

}
