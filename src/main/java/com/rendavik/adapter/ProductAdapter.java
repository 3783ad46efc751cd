/*
 * Backs a list that mixes three row kinds, chosen per item by its item type: type 0 rows show a
 * PhysicalProduct, and types 1 and 2 show a PPP_Product in a shared layout. getView inflates or
 * recycles a row, fills it, and rebinds its click handlers. A tap on the row opens a detail
 * screen, and a tap on its icon starts that kind's action. Type 0 goes straight to ConfirmBuy,
 * type 2 asks for an amount in input_buy and then opens ConfirmBuy2, and type 1 asks for an amount
 * in input_Appointment, which posts a reservation through reserveProduct and reports the outcome
 * in a toast. The list comes from setmData and is read again when a tap happens.
 */
package com.rendavik.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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

public class ProductAdapter extends BaseAdapter {
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    /**
     * Held as given, not copied, and null until setmData is called. While it is null, getCount
     * reports 0 rows, so the list view reads no items from it.
     */
    private List<BaseItem> mData = null;

    public ProductAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * Replaces the whole list and asks the list view to redraw. If a caller changes the list in
     * place, it must call notifyDataSetChanged itself.
     */
    public void setmData(List<BaseItem> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is used directly as the view type, so it must lie from 0 to 2 to fit
        // getViewTypeCount. It also picks the holder and cast in getView: a type 0 item must be a
        // PhysicalProduct and a type 1 or 2 item a PPP_Product, or the cast throws
        // ClassCastException.
        return mData.get(position).getItem_type();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three branches in getView. ListView hands back recycled views only of the
        // same type, which is what lets each branch cast the tag to its own holder class.
        return 3;
    }

    @Override
    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot rather than a product and changes
        // meaning when the list is replaced.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Final so that the row click listener below can branch on it after getView returns.
        final int itemType = getItemViewType(position);
        if (itemType == 0) {
            ViewHolder1 holder;
            if (view == null) {
                holder = new ViewHolder1();
                // A row is inflated only when no recycled view is passed in. attachToRoot is false
                // because the ListView adds the row itself.
                view = mInflater.inflate(R.layout.lv_product2, viewGroup, false);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_description = (TextView) view.findViewById(R.id.tv_description);
                holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
                holder.iv_buy = (ImageView) view.findViewById(R.id.iv_buy);
                view.setTag(holder);
            } else {
                holder = (ViewHolder1) view.getTag();
            }
            final PhysicalProduct pp = (PhysicalProduct) mData.get(position);
            holder.tv_name.setText(pp.getProductName());
            // The leading tabs indent the first line of the introduction.
            holder.tv_description.setText("\t\t\t" + pp.getProductIntroduction());
            holder.tv_price.setText(pp.getProductPrice());
            // Listeners are set again on every bind, because a recycled row would otherwise still
            // act on the product it showed before.
            holder.iv_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ConfirmBuy.class);
                    // Here payMoney is the price string, while ConfirmBuy2 receives an int under
                    // the same key, so each receiver must read it with the matching type.
                    intent.putExtra("payMoney", pp.getProductPrice());
                    intent.putExtra("productId", pp.getId());
                    intent.putExtra("companyId", pp.getCompanyId());
                    intent.putExtra("categoryCode", pp.getCategoryCode());
                    intent.putExtra("name", pp.getProductName());
                    mContext.startActivity(intent);
                }
            });
        } else if (itemType == 1) {
            ViewHolder2 holder;
            if (view == null) {
                holder = new ViewHolder2();
                view = mInflater.inflate(R.layout.lv_product, viewGroup, false);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_rate = (TextView) view.findViewById(R.id.tv_rate);
                holder.tv_investMoney = (TextView) view.findViewById(R.id.tv_investMoney);
                holder.tv_deadline = (TextView) view.findViewById(R.id.tv_deadline);
                holder.iv_Appointment = (ImageView) view.findViewById(R.id.iv_Appointment);
                view.setTag(holder);
            } else {
                holder = (ViewHolder2) view.getTag();
            }
            final PPP_Product ppp = (PPP_Product) mData.get(position);
            holder.tv_investMoney.setText(ppp.getStartMoney());
            holder.tv_deadline.setText(ppp.getInvestmentDeadline());
            holder.tv_name.setText(ppp.getProductName());
            holder.tv_rate.setText(ppp.getExpectedRate());
            holder.iv_Appointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 1 rows reserve rather than buy: the amount typed in the dialog is sent
                    // to the server by reserveProduct.
                    input_Appointment(ppp.getId(), ppp.getStartMoney(), ppp.getCategoryCode());
                }
            });
        } else if (itemType == 2) {
            ViewHolder3 holder;
            if (view == null) {
                holder = new ViewHolder3();
                // Same layout as type 1. The icon is swapped only at inflation, which holds
                // because any recycled type 2 view was built in this branch.
                view = mInflater.inflate(R.layout.lv_product, viewGroup, false);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_rate = (TextView) view.findViewById(R.id.tv_rate);
                holder.tv_investMoney = (TextView) view.findViewById(R.id.tv_investMoney);
                holder.tv_deadline = (TextView) view.findViewById(R.id.tv_deadline);
                holder.iv_Appointment = (ImageView) view.findViewById(R.id.iv_Appointment);
                holder.iv_Appointment.setImageResource(R.drawable.list4);
                view.setTag(holder);
            } else {
                holder = (ViewHolder3) view.getTag();
            }
            final PPP_Product ppp = (PPP_Product) mData.get(position);
            holder.tv_investMoney.setText(ppp.getStartMoney());
            holder.tv_deadline.setText(ppp.getInvestmentDeadline());
            holder.tv_name.setText(ppp.getProductName());
            holder.tv_rate.setText(ppp.getExpectedRate());
            holder.iv_Appointment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 2 rows buy with an amount the user types, which is checked against the
                    // start money before ConfirmBuy2 opens.
                    input_buy(ppp.getId(), ppp.getCompanyId(), ppp.getStartMoney(), ppp.getCategoryCode(),ppp.getExpectedRate(),ppp.getInvestmentDeadline(),ppp.getProductName());
                }
            });
        }
        // The whole row opens a detail screen keyed by productId: type 0 opens PhysicalProductDet,
        // and every other type opens PPPDetail. The item is fetched from mData again at tap time,
        // so it reflects the list as it is then.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemType == 0) {
                    PhysicalProduct pp = (PhysicalProduct) mData.get(position);
                    mContext.startActivity(new Intent(mContext,
                            PhysicalProductDet.class).putExtra("productId", pp.getId()));
                } else {
                    PPP_Product ppp = (PPP_Product) mData.get(position);
                    mContext.startActivity(new Intent(mContext,
                            PPPDetail.class).putExtra("productId", ppp.getId()));
                }

            }
        });
        return view;
    }

    public final class ViewHolder1 {
        public TextView tv_name;
        public TextView tv_description;
        public TextView tv_price;
        public ImageView iv_buy;

    }

    public final class ViewHolder2 {
        public TextView tv_name;
        public TextView tv_rate;
        public TextView tv_investMoney;
        public TextView tv_deadline;

        public ImageView iv_Appointment;

    }


    public final class ViewHolder3 {
        public TextView tv_name;
        public TextView tv_rate;
        public TextView tv_investMoney;
        public TextView tv_deadline;

        public ImageView iv_Appointment;

    }

    private void input_buy(final String productId, final String companyId, final String startMoney, final String categoryCode,final String rate,final String deadline,final String name) {
        // A new dialog is built on each tap. It is not cancelable, so back and outside taps do
        // nothing and only the two buttons close it.
        final Dialog mDialog = new Dialog(mContext, R.style.input_dialog);
        mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.recharge_input);
        Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
        Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
        final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
        TextView tv_title = (TextView) mDialog.findViewById(R.id.tv_title);
        tv_title.setText("购买金额");
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // startMoney and the typed text must both parse as int. A value like "1000.5"
                    // is refused with a toast.
                    int sMoney = Integer.valueOf(startMoney);
                    // Example with start money "1000": empty input shows the empty-amount toast,
                    // "500" shows the too-low toast, and "1500" opens ConfirmBuy2 with payMoney
                    // 1500. Input such as "abc", or a number beyond int range, ends in the
                    // NumberFormatException catch.
                    if (!TextUtils.isEmpty(et.getText().toString())) {
                        int inputMoney = Integer.valueOf(et.getText().toString());
                        if (inputMoney >= sMoney) {
                            Intent intent = new Intent(mContext, ConfirmBuy2.class);
                            intent.putExtra("payMoney", inputMoney);
                            intent.putExtra("productId", productId);
                            intent.putExtra("companyId", companyId);
                            intent.putExtra("categoryCode", categoryCode);
                            intent.putExtra("name", name);
                            intent.putExtra("rate",rate);
                            intent.putExtra("deadline",deadline);
                            mContext.startActivity(intent);
                            // Dismissed only on success, so after a refused amount the user can
                            // correct it without reopening the dialog.
                            mDialog.dismiss();
                        } else {
                            Toast.makeText(mContext, "购买金额不能低于起投金额", Toast.LENGTH_SHORT).show();
                        }
                    } else {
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
     * Same dialog and checks as input_buy. It differs in the title, the messages, and what happens
     * once the amount is accepted.
     */
    private void input_Appointment(final String productId, final String startMoney, final String categoryCode) {
        final Dialog mDialog = new Dialog(mContext, R.style.input_dialog);
        mDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_bg);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.recharge_input);
        Button bt_yes = (Button) mDialog.findViewById(R.id.bt_yes);
        Button bt_no = (Button) mDialog.findViewById(R.id.bt_no);
        final EditText et = (EditText) mDialog.findViewById(R.id.et_money);
        TextView tv_title = (TextView) mDialog.findViewById(R.id.tv_title);
        tv_title.setText("预约金额");
        bt_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        bt_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int sMoney = Integer.valueOf(startMoney);
                    if (!TextUtils.isEmpty(et.getText().toString())) {
                        int inputMoney = Integer.valueOf(et.getText().toString());
                        if (inputMoney >= sMoney) {
                            // Sends the typed text, not the parsed int, so "01500" passes the
                            // check as 1500 but reaches the server as typed. The dialog closes at
                            // once, and the outcome arrives later as a toast.
                            reserveProduct(et.getText().toString(), productId, categoryCode);
                            mDialog.dismiss();
                        } else {
                            Toast.makeText(mContext, "预约金额不能低于起投金额", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "预约金额不能为空", Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(mContext, "请输入正确的金额", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mDialog.show();
    }


    private void reserveProduct(String payMoney, String productId, String categoryCode) {
        // Opened before the request and closed first in both callbacks, so it stays up until a
        // reply or an error arrives.
        LoadingDialog.openDialog(mContext);
        // Posts four form params: userId, taken from the stored current user and passed through
        // MyUtils.DesString, plus the amount, product id and category code from the dialog.
        OkHttpClientManager.postAsyn("http://service.shop.example/app/tradeRecord/reserveProduct", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                LoadingDialog.closeDialog();
                Toast.makeText(mContext, "预约失败", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            @Override
            public void onResponse(String response) {
                LoadingDialog.closeDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when "status" is missing, so that case lands
                    // in the catch below along with malformed JSON. Status "0" shows the success
                    // toast, "1" the failure toast, and any other value a third message.
                    String status = jsonObject.getString("status");
                    if ("0".equals(status)) {
                        Toast.makeText(mContext, "预约成功", Toast.LENGTH_SHORT).show();
                    } else if ("1".equals(status)) {
                        Toast.makeText(mContext,"预约失败",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "产品异常", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext,"预约失败",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(mContext).getUserId())),
                new OkHttpClientManager.Param("payMoney", payMoney),
                new OkHttpClientManager.Param("productId", productId),
                new OkHttpClientManager.Param("categoryCode", categoryCode));
    }

}
