/*
 * Lists withdrawal records as rows of date and amount, with the amount shown as negative by
 * prefixing a minus sign. Both text views are looked up on each getView call and kept in two
 * fields, which hold only the views of the last row bound.
 */
package com.rendavik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rendavik.R;
import com.rendavik.model.Withdrawmodel;

import java.util.ArrayList;
import java.util.List;

public class WithdrawAdatper extends BaseAdapter {
	Context context;
	/**
	 * The empty list is replaced by the constructor argument, and a null argument makes getCount
	 * throw.
	 */
	List<Withdrawmodel> withdrawlist = new ArrayList<Withdrawmodel>();
	private TextView pay_date;
	private TextView pay_money;

	public WithdrawAdatper(Context context, List<Withdrawmodel> withdrawlist) {
		this.context = context;
		this.withdrawlist = withdrawlist;
	}

	@Override
	public int getCount() {
		return withdrawlist.size();
	}

	@Override
	public Object getItem(int position) {
		return withdrawlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = View.inflate(context, R.layout.pay_and_wsithdra_item, null);
		}
		// Bind every row, including recycled ones
		pay_date = (TextView) view.findViewById(R.id.pay_date);
		pay_money = (TextView) view.findViewById(R.id.pay_money);
		Withdrawmodel withdraw=withdrawlist.get(position);
		// A text prefix, not arithmetic: "50" shows as "-50", and a value that is already negative
		// gains a second sign.
		pay_money.setText("-"+withdraw.getExtractMoney());
		pay_date.setText(withdraw.getCreateDate());
		return view;
	}
}
