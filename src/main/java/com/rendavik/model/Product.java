/*
 * Holds one product's listing values as strings, set and read through plain accessors with no
 * checks. The rate, deadline and money amounts stay as unparsed text, so callers must convert them
 * before any arithmetic. A field that was never set reads as null.
 */
package com.rendavik.model;

public class Product {
	private String id;
	/**
	 * Kept apart from id, and the class does not link the two, so either can be set on its own.
	 */
	private String productId;
	private String productName;
	private String expectedRate;
	private String investmentDeadline;
	private String startMoney;// 起购金额
	private String pPrice;// 投资金额
	// 这个产品投资总金额
	private String sumHoldMoney;
	private String categoryCode;

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public void setSumHoldMoney(String sumHoldMoney) {
		this.sumHoldMoney = sumHoldMoney;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getExpectedRate() {
		return expectedRate;
	}

	public void setExpectedRate(String expectedRate) {
		this.expectedRate = expectedRate;
	}

	public String getInvestmentDeadline() {
		return investmentDeadline;
	}

	public void setInvestmentDeadline(String investmentDeadline) {
		this.investmentDeadline = investmentDeadline;
	}

	public String getStartMoney() {
		return startMoney;
	}

	public void setStartMoney(String startMoney) {
		this.startMoney = startMoney;
	}

	/**
	 * The lower-case p after get follows the field name pPrice as written.
	 */
	public String getpPrice() {
		return pPrice;
	}

	public void setpPrice(String pPrice) {
		this.pPrice = pPrice;
	}

}
