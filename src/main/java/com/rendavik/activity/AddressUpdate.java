/*
 * Reuses the add-address form to edit an existing address. onCreate fills the fields from intent
 * extras set by the caller, and the save button posts to the update URL keyed by the addressId
 * extra instead of the user id.
 */
package com.rendavik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rendavik.R;
import com.rendavik.util.OkHttpClientManager.Param;

/**
 * 修改收货地址：字段由地址列表传入
 */
public class AddressUpdate extends AddAddress {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		et_name.setText(intent.getStringExtra("userName"));
		et_phone.setText(intent.getStringExtra("phone"));
		et_province.setText(intent.getStringExtra("province"));
		et_city.setText(intent.getStringExtra("city"));
		et_area.setText(intent.getStringExtra("area"));
		et_detail.setText(intent.getStringExtra("detailAddress"));
		// A missing isDefault extra leaves the box unchecked.
		cb_isdefault.setChecked(intent.getBooleanExtra("isDefault", false));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_save) {
			save("http://service.app.example/app/user/updateAddressInfo",
					new Param("addressId", getIntent().getStringExtra("addressId")));
		} else {
			super.onClick(v);
		}
	}
}
