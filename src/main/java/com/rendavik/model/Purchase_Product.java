/*
 * Mutable bean for one purchase-history row. Every value is kept as a string, including the amount
 * and price, so any arithmetic must parse them first.
 */
package com.rendavik.model;

/**
 * 购买记录
 */
public class Purchase_Product {
	/**
	 * Record id, which is separate from order_code.
	 */
	private String id;
	private String order_code;
	private String order_status;
	private String product_category;
	private String product_id;
	private String product_name;
	/**
	 * Held as text exactly as received; no numeric format is enforced.
	 */
	private String product_price;
	private String transaction_amount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOrder_code(String order_code) {
		this.order_code = order_code;
	}

	public String getOrder_status() {
		return order_status;
	}

	public void setOrder_status(String order_status) {
		this.order_status = order_status;
	}

	public void setProduct_category(String product_category) {
		this.product_category = product_category;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	public String getTransaction_amount() {
		return transaction_amount;
	}

	public void setTransaction_amount(String transaction_amount) {
		this.transaction_amount = transaction_amount;
	}
}
