/*
 * Binds a list of Appointment records to list rows, choosing each row's button text, background
 * and click behaviour from the record's order status and validation flags. getView reads the
 * shared aptList. cancel_appoint posts an order code asynchronously and, on a status-0 reply,
 * removes the row from that same list and calls notifyDataSetChanged so the list redraws. Tapping
 * a row opens OrderDetails with the appointment id.
 */
package com.rendavik.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.activity.OrderDetails;
import com.rendavik.model.Appointment;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.OkHttpClientManager;
import com.rendavik.util.OkHttpClientManager.Param;
import com.rendavik.util.OkHttpClientManager.ResultCallback;
import com.squareup.okhttp.Request;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAdapter extends BaseAdapter {

	private Context context;
    /**
     * Held by reference as the caller passed it, so the removal in cancel_appoint also changes the
     * caller's list.
     */
    private List<Appointment> aptList;

	public AppointmentAdapter(Context context,List<Appointment> aptList) {

		this.context = context;
		this.aptList = aptList;

	}

	public int getCount() {
		// The row count follows the live list size, so a removal followed by notifyDataSetChanged
		// shrinks the list at once.
		return aptList.size();
	}

	public Object getItem(int position) {
		return aptList.get(position);
    }

	public long getItemId(int position) {
		// Ids are plain positions, so every row after a removed one gets a new id.
		return position;
	}

	/**
	 * Rows are recycled through the ViewHolder stored in the view tag. Each bind first puts the two
	 * buttons back as the layout has them; only the pairs below change them.
	 */
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		// A layout is inflated only for a new row; after that the holder kept in the tag saves the
		// findViewById lookups on each later bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.appoint_item,
					null);
			holder.rl_appoint = (RelativeLayout) convertView.findViewById(R.id.rl_appoint_item);
			holder.productName = (TextView) convertView
					.findViewById(R.id.tv_item);
			holder.transaction_amount = (TextView) convertView
					.findViewById(R.id.tv_purchase_account);
			holder.investmentDeadline = (TextView) convertView
					.findViewById(R.id.tv_investmentDeadline);
			holder.appoint = (Button) convertView.findViewById(R.id.btn_purchase_appoint);
			holder.cancel_appoint = (Button) convertView.findViewById(R.id.btn_purchase_cancel_appoint);
			
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.productName.setText(aptList.get(position).getProduct_name());
		// The amount is shown as the raw value with a currency suffix appended.
		holder.transaction_amount.setText(aptList.get(position).getTransaction_amount()+"元");
		holder.cancel_appoint.setVisibility(View.GONE);
		holder.appoint.setText("已预约");
		holder.appoint.setBackgroundResource(R.color.orange);
		// Clearing the listener matters because a recycled row that was last bound in the
		// re-upload state would otherwise still open OrderDetails from its main button.
		holder.appoint.setOnClickListener(null);
		
		// Four status/validation pairs are handled: "0"/"0" shows the cancel button, "1"/"2"
		// relabels the main button, and "1"/"0" and "1"/"1" swap in a drawable with no text. Any
		// other pair keeps the defaults set above.
		if(aptList.get(position).getOrder_status().equals("0")
				&&aptList.get(position).getIs_validate().equals("0")){
			holder.cancel_appoint.setText("取消预约");
			holder.cancel_appoint.setVisibility(View.VISIBLE);
			holder.cancel_appoint.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is the one captured when this row was bound, and cancel_appoint
					// needs it later to remove the right list entry.
					cancel_appoint(aptList.get(position).getOrderCode(),position);
					}
			});
		}else if(aptList.get(position).getOrder_status().equals("1")
				&&aptList.get(position).getIs_validate().equals("2")){
			holder.appoint.setText("重新上传");
			holder.appoint.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,OrderDetails.class)
					  .putExtra("id", aptList.get(position).getId()));
				}
			});
			holder.rl_appoint.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context,OrderDetails.class)
					  .putExtra("id", aptList.get(position).getId()));
				}
			});
		}else if(aptList.get(position).getOrder_status().equals("1")
				&&aptList.get(position).getIs_validate().equals("0")){
			// An empty label lets the left_v drawable be the only content of the button.
			holder.appoint.setText("");
			holder.appoint.setBackgroundResource(R.drawable.left_v);
		}else if(aptList.get(position).getOrder_status().equals("1")
				&&aptList.get(position).getIs_validate().equals("1")){
			holder.appoint.setText("");
			holder.appoint.setBackgroundResource(R.drawable.left_v);
		}
		
		// Set on every bind, so any row opens OrderDetails with its record's id, whatever its
		// state.
		holder.rl_appoint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,OrderDetails.class)
				  .putExtra("id", aptList.get(position).getId()));
			}
		});
	
		return convertView;
	}

	/**
	 * Sends the order code as the single form parameter. The loading dialog opened here is closed
	 * first in both callbacks, so it also closes when the reply is not valid JSON.
	 */
	protected void cancel_appoint(String orderCode,final int position) {
		LoadingDialog.openDialog(context);
		OkHttpClientManager.postAsyn("http://api.example/app//tradeRecord/deleteReserveProduct",
				new ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				LoadingDialog.closeDialog();
				Toast.makeText(context, "取消预约失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String json) {
				LoadingDialog.closeDialog();
				
				try {
					JSONObject jobj = new JSONObject(json);
					int status = jobj.getInt("status");
					// Status 0 drops the row and refreshes; status 1 only shows a failure toast.
					// Any other status, like a parse failure, leaves the list unchanged without a
					// toast.
					if(status ==0){
						Toast.makeText(context, "取消预约成功", Toast.LENGTH_SHORT).show();
						aptList.remove(position);
						notifyDataSetChanged();
					}else if(status ==1){
						Toast.makeText(context, "取消预约失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new Param("orderCode", orderCode));
	}

	/**
	 * Caches the child views of one inflated appoint_item row.
	 */
	class ViewHolder {
		RelativeLayout rl_appoint;
		TextView productName;
		TextView transaction_amount;
		TextView investmentDeadline;
		Button cancel_appoint ;
		Button appoint ;
 	}

}
