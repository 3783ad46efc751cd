/*
 * Mutable bean for one delivery address. It holds no logic, so nothing is validated or normalised
 * here.
 */
package com.rendavik.model;

/**
 * 收货地址
 */
public class Address {
	/**
	 * Identifies the address on the server; the update screen posts an addressId that it reads
	 * from its intent.
	 */
	private String addressId;
	private String userId;
	private String userName;
	private String phone;
	private String province;
	private String city;
	private String area;
	private String detailedAddress;
	/**
	 * Because the field is named isDefault, the accessors are isDefault() and setDefault(boolean).
	 * Here the flag is a boolean, while AddAddress sends it as a "0" or "1" string.
	 */
	private boolean isDefault;

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getDetailedAddress() {
		return detailedAddress;
	}

	public void setDetailedAddress(String detailedAddress) {
		this.detailedAddress = detailedAddress;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
