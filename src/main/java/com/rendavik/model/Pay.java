package com.rendavik.model;

/**
 * Recharge record holding an amount and a time as strings. The no-argument constructor leaves both
 * null, and no setters exist to fill them later.
 */
public class Pay {

	private String payMoney; // 充值的金额
	private String createDate;// 充值时间

	public Pay() {

	}

	public Pay(String payMoney, String createDate) {
		super();
		this.payMoney = payMoney;
		this.createDate = createDate;

	}

	@Override
	public String toString() {
		return "Pay [payMoney=" + payMoney + ", createDate=" + createDate
				+ "]";
	}

	public String getPayMoney() {
		return payMoney;
	}


	public String getCreateDate() {
		return createDate;
	}

}
