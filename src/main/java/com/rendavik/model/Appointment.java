/*
 * Holds one appointment (order) record as plain string fields that are filled through setters and
 * read through getters. No value is parsed or checked, so amounts, rates and flags keep whatever
 * text the caller stores. A field that was never set reads as null.
 */
package com.rendavik.model;

/**
 * 访问数据=预约
 *
 */
public class Appointment {
	private String id;
	/**
	 * Order state and the is_validate flag are free-form strings, and nothing here limits which
	 * values they take.
	 */
	private String order_status;
	private String is_validate;
	/**
	 * The amount, rate and start money are kept as text, not numbers, so any sum or comparison
	 * must parse them first.
	 */
	private String transaction_amount;
	private String product_id;
	private String product_name;
	private String expected_rate;
	private String product_category;
	private String start_money;
	private String investment_deadline;
	private String orderCode;


	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}
	public void setExpected_rate(String expected_rate) {
		this.expected_rate = expected_rate;
	}
	public void setProduct_category(String product_category) {
		this.product_category = product_category;
	}
	public String getTransaction_amount() {
		return transaction_amount;
	}
	public void setTransaction_amount(String transaction_amount) {
		this.transaction_amount = transaction_amount;
	}
	public void setStart_money(String start_money) {
		this.start_money = start_money;
	}
	public String getProduct_name() {
		return product_name;
	}
	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}
	public String getIs_validate() {
		return is_validate;
	}
	public void setIs_validate(String is_validate) {
		this.is_validate = is_validate;
	}
	public String getOrder_status() {
		return order_status;
	}
	public void setOrder_status(String order_status) {
		this.order_status = order_status;
	}

	public void setInvestment_deadline(String investment_deadline) {
		this.investment_deadline = investment_deadline;
	}
	public String getOrderCode() {
		return orderCode;
	}
	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}
}
