package com.rendavik.model;

public class PhysicalProduct extends BaseItem {

	/**
	 * This public field shadows BaseItem's value. The constructor sets it to the type it is given.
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
		this.item_type = item_type;
		this.id = id;
		this.productName = productName;
		this.productPrice = productPrice;
		this.indexImage = indexImage;
		this.categoryCode = categoryCode;
		this.productIntroduction = productIntroduction;
		this.companyId = companyId;
	}

	/**
	 * Returns this class's own item_type field, which holds the type given to the constructor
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
