package com.rendavik.model;

public class PhysicalProduct extends BaseItem {

	/**
	 * This public field shadows BaseItem's value. It starts at 0 and the constructor never assigns
	 * it.
	 */
	public int item_type = 0;
	private String id;
	private String productName;
	private String productPrice;
	private String indexImage;
	private String categoryCode;
	private String productIntroduction;
	private String companyId;

	public PhysicalProduct(int item_type, String id, String productName,
			String productPrice, String indexImage, String categoryCode,
			String productIntroduction, String companyId) {
		super(item_type);
		this.id = id;
		this.productName = productName;
		this.productPrice = productPrice;
		this.indexImage = indexImage;
		this.categoryCode = categoryCode;
		this.productIntroduction = productIntroduction;
		this.companyId = companyId;
	}

	/**
	 * Returns this class's own item_type field, not the value passed to super, so it reads 0
	 * unless the public field is changed.
	 */
	@Override
	public int getItem_type() {
		return this.item_type;
	}

	public String getId() {
		return id;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductPrice() {
		return productPrice;
	}
	public String getCategoryCode() {
		return categoryCode;
	}
	public String getProductIntroduction() {
		return productIntroduction;
	}
	public String getCompanyId() {
		return companyId;
	}




}
