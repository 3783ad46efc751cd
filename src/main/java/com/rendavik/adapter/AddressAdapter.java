/*
 * Renders the user's saved addresses as list rows and runs the server calls behind each row's
 * controls. Each bind attaches listeners for that row's position. The default checkbox marks the
 * entry locally and asks the server to make it the default. Edit opens AddressUpdate with the
 * entry's fields, and delete removes it on the server. Successful calls change adsList and then
 * call notifyDataSetChanged. A default change also re-sends address fields and reloads the whole
 * list. With request_flag confirmBuy, tapping a row returns the chosen address to the calling
 * activity.
 */
package com.rendavik.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavik.R;
import com.rendavik.activity.AddressUpdate;
import com.rendavik.model.Address;
import com.rendavik.util.LoadingDialog;
import com.rendavik.util.MyUtils;
import com.rendavik.util.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class AddressAdapter extends BaseAdapter {
		private List<Address> adsList = new ArrayList<Address>();
		private Context context;
		/**
		 * Compared only with confirmBuy in getView, to decide whether whole rows are selectable.
		 */
		String request_flag;

		public AddressAdapter(Context context, List<Address> adsList, String request_flag) {
			this.context = context;
			// Keeps the caller's list itself, so the clear, remove and add calls below also change
			// the caller's list.
			this.adsList = adsList;
			this.request_flag = request_flag;
		}

		@Override
		public int getCount() {
			return adsList.size();
		}

		@Override
		public Object getItem(int position) {
			return adsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A fresh holder is built on each call but is replaced by the tagged one when a
			// recycled view is passed in.
			ViewHolder viewHolder = new ViewHolder();
			if (convertView == null) {
				view = View.inflate(context, R.layout.address_item, null);
				viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				viewHolder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
				viewHolder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				viewHolder.cb_isdefault = (CheckBox) view.findViewById(R.id.cb_isdefault);
				viewHolder.tv_edit_address = (TextView) view.findViewById(R.id.tv_edit_address);
				viewHolder.tv_delete_address = (TextView) view.findViewById(R.id.tv_delete_address);
				// Tagging the holder lets later binds of a recycled view skip the findViewById
				// lookups.
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.tv_name.setText(adsList.get(position).getUserName());
			viewHolder.tv_phone.setText(adsList.get(position).getPhone());
			// The full address is province, city, area and detail joined with no separator.
			viewHolder.tv_address.setText(adsList.get(position).getProvince() + adsList.get(position).getCity()
					+ adsList.get(position).getArea() + adsList.get(position).getDetailedAddress());
			
			// Listeners are set again on every bind, so they always use this call's position, even
			// on recycled views.
			viewHolder.cb_isdefault.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					boolean ischeck = ((CheckBox) view).isChecked();
					// A click that leaves the box unchecked means the user tried to clear the
					// default; the entry is forced back to default instead, so it keeps the flag.
					if (!ischeck) {
						Toast.makeText(context, "请至少选择一项作为默认地址", Toast.LENGTH_SHORT).show();
						adsList.get(position).setDefault(true);
						notifyDataSetChanged();
					}
					
					// Runs whether or not the box ended up checked, so every click sends a
					// default-address request for this entry.
					updateDefaultAddress(position, false);
				}
			});
			viewHolder.cb_isdefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking one box clears the flag on every entry and then sets it on this
					// one, leaving one default locally.
					if(isChecked){
						for (int i = 0; i < adsList.size(); i++) {
							adsList.get(i).setDefault(false);
						}
						adsList.get(position).setDefault(true);
						notifyDataSetChanged();
					}
				}
			});
			viewHolder.tv_edit_address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "编辑地址信息", Toast.LENGTH_SHORT).show();

					// Every field travels as an extra so AddressUpdate can fill in its form;
					// isDefault is sent as a boolean.
					context.startActivity(new Intent(context, AddressUpdate.class)
							.putExtra("addressId", adsList.get(position).getAddressId())
							.putExtra("userName", adsList.get(position).getUserName())
							.putExtra("phone", adsList.get(position).getPhone())
							.putExtra("province", adsList.get(position).getProvince())
							.putExtra("city", adsList.get(position).getCity())
							.putExtra("area", adsList.get(position).getArea())
							.putExtra("detailAddress", adsList.get(position).getDetailedAddress())
							.putExtra("isDefault", adsList.get(position).isDefault()));
				}
			});
			viewHolder.tv_delete_address.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "删除地址信息", Toast.LENGTH_SHORT).show();
					// Read before the request, because the entry is removed from the list once the
					// server reports success.
					boolean isDefaultAddress=adsList.get(position).isDefault();
					deleteAddress(position, isDefaultAddress);
				}
			});

			// The listeners are attached before this call, so when a recycled box changes state
			// the checked-change listener also runs for this position.
			viewHolder.cb_isdefault.setChecked(adsList.get(position).isDefault());
			// 确认订单界面请求的
			if ("confirmBuy".equals(request_flag)) {
				// Only in this mode does the whole row react to taps.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String address = adsList.get(position).getProvince() + adsList.get(position).getCity()
								+ adsList.get(position).getArea() + adsList.get(position).getDetailedAddress();
						// Returns the id and joined address with result code 1 and closes the
						// screen; the casts below require context to be an Activity.
						Intent mIntent = new Intent();
						mIntent.putExtra("addressId", adsList.get(position).getAddressId());
						mIntent.putExtra("address", address);
						((Activity) context).setResult(1, mIntent);
						((Activity) context).finish();
					}
				});
			}
			return view;
		}

		/**删除地址信息**/
		protected void deleteAddress(final int position, final boolean isDefault) {
			LoadingDialog.openDialog(context);
			// The addressId parameter is read from adsList when the call is made, before any reply
			// can change the list.
			OkHttpClientManager.postAsyn("http://service.app.example/app/user/deleteAddressInfo", new OkHttpClientManager.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {
					LoadingDialog.closeDialog();
					e.printStackTrace();
				}
				@Override
				public void onResponse(String response) {
					LoadingDialog.closeDialog();
					try {
						JSONObject rootObject = new JSONObject(response);
						int status = rootObject.getInt("status");
						if (status == 0) {
							Toast.makeText(context, "删除地址信息成功", Toast.LENGTH_SHORT).show();
							// Removing by index shifts later entries down by one, so position now
							// points at the next entry, or past the end if the last one was
							// removed.
							adsList.remove(position);
							if (isDefault) {
								// For a deleted default, saveAddress gets true, which sends empty
								// province, city and address no matter what entry now sits at
								// position.
								saveAddress(position, isDefault);
							}
							notifyDataSetChanged();
						} else {
							Toast.makeText(context, "删除地址信息失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new OkHttpClientManager.Param("addressId", adsList.get(position).getAddressId()));
		}
		
		/**修改默认的地址信息**/
		protected void updateDefaultAddress(final int position, boolean isDefaultAddress) {
			Toast.makeText(context, "将该条改为默认地址" + adsList.get(position).getAddressId(), Toast.LENGTH_SHORT).show();
			LoadingDialog.openDialog(context);
			OkHttpClientManager.postAsyn("http://service.app.example/app/user/defaultAddressInfo", new OkHttpClientManager.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {
					LoadingDialog.closeDialog();
					e.printStackTrace();
				}
				@Override
				public void onResponse(String response) {
					LoadingDialog.closeDialog();
					try {
						JSONObject rootObject = new JSONObject(response);
						int status = rootObject.getInt("status");
						if (status == 0) {
							Toast.makeText(context, "修改默认地址信息成功", Toast.LENGTH_SHORT).show();
							// Sends this entry's province, city, and area plus detail to the
							// update endpoint before the list is reloaded.
							saveAddress(position, false);
							// Reloads from the server, which replaces every entry when its reply
							// arrives; the notify call below only redraws the current local state
							// until then.
							getMyAddressList();
							notifyDataSetChanged();
						} else {
							Toast.makeText(context, "修改默认地址信息失败", Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(context).getUserId())),
					new OkHttpClientManager.Param("addressId", adsList.get(position).getAddressId()));
		}
		
		/**获取所有的地址信息**/
		private void getMyAddressList() {
			LoadingDialog.openDialog(context);
			OkHttpClientManager.postAsyn("http://service.app.example/app/user/addressList", new OkHttpClientManager.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {
					LoadingDialog.closeDialog();
					e.printStackTrace();
				}
				@Override
				public void onResponse(String response) {
					LoadingDialog.closeDialog();
					// Cleared before parsing, so a malformed reply leaves the list empty.
					adsList.clear();
					try {
						JSONObject rootObject = new JSONObject(response);
						String userId = rootObject.getString("userId");
						JSONArray fsReceiveAddress = rootObject.getJSONArray("fsReceiveAddress");
						
						for (int i = 0; i < fsReceiveAddress.length(); i++) {
							// opt returns a plain Object; the cast expects every array element to
							// be a JSON object.
							JSONObject myJsonObject = (JSONObject) fsReceiveAddress.opt(i);
							Address mAddress = new Address();
							mAddress.setAddressId(myJsonObject.getString("id"));
							mAddress.setUserId(userId);
							mAddress.setUserName(myJsonObject.getString("userName"));
							mAddress.setPhone(myJsonObject.getString("telephone"));
							mAddress.setProvince(myJsonObject.getString("province"));
							mAddress.setCity(myJsonObject.getString("city"));
							mAddress.setArea(myJsonObject.getString("area"));
							mAddress.setDetailedAddress(myJsonObject.getString("detailedAddress"));
							// An entry is default when its isDefault field is the string 0; any
							// other value marks it not default.
							mAddress.setDefault(myJsonObject.getString("isDefault").equals("0"));
							adsList.add(mAddress);
						}
						// adsList is passed back to refresh, so the call only triggers the redraw;
						// the cast needs the caller's list to be an ArrayList.
						refresh((ArrayList<Address>) adsList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(context).getUserId())),
					new OkHttpClientManager.Param("pageNumber", String.valueOf(1)), new OkHttpClientManager.Param("pageSize", String.valueOf(10)));
		}
		
		public void refresh(ArrayList<Address> list) {
			// Swaps in the given list; later changes go to that list instead of the one given to
			// the constructor.
			adsList = list;
			notifyDataSetChanged();
		}

		/**把地址信息上传到网络服务器的地方**/
		private void saveAddress(int position, boolean isDefaultAddress) {
			// The fields start empty so the request still goes out when no entry exists at
			// position. With three entries and index 2 deleted, the size is 2, so position 2 fails
			// the check and all three strings stay empty.
			String province = "";
			String city = "";
			String address = "";
			// position may be past the end after an item was removed
			if (position < adsList.size()) {
				province = adsList.get(position).getProvince();
				city = adsList.get(position).getCity();
				address = adsList.get(position).getArea() + adsList.get(position).getDetailedAddress();
			}
			// A true flag blanks all three fields even when an entry was found.
			if (isDefaultAddress) {
				province = "";
				city = "";
				address = "";
			}
			
			LoadingDialog.openDialog(context);
			OkHttpClientManager.postAsyn("http://service.app.example/app/user/updateAddress", new OkHttpClientManager.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {
					LoadingDialog.closeDialog();
					e.printStackTrace();
				}
				@Override
				public void onResponse(String response) {
					LoadingDialog.closeDialog();
					try {
						String myResult;
						JSONObject rootObject = new JSONObject(response);
						int status = rootObject.getInt("status");
						// Status 0 reports success, status 1 or 2 shows the server's result text,
						// and any other status shows nothing.
						if (status == 0) {
							Toast.makeText(context, "修改联系人地址成功", Toast.LENGTH_SHORT).show();
						} else if (status == 1) {
							myResult = rootObject.getString("result");
							Toast.makeText(context, myResult, Toast.LENGTH_SHORT).show();
						} else if (status == 2) {
							myResult = rootObject.getString("result");
							Toast.makeText(context, myResult, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new OkHttpClientManager.Param("userId", MyUtils.DesString(MyUtils.get_currentUserInfo(context).getUserId())),
					new OkHttpClientManager.Param("province", province), new OkHttpClientManager.Param("city", city), new OkHttpClientManager.Param("address", address));
		}

		/**
		 * Caches a row's child views; stored as the row view's tag.
		 */
		class ViewHolder {
			TextView tv_name;
			TextView tv_phone;
			TextView tv_address;
			CheckBox cb_isdefault;
			TextView tv_edit_address;
			TextView tv_delete_address;
		}
	}
