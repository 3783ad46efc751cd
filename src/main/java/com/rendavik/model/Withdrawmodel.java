package com.rendavik.model;

/**
 * Withdrawal record holding the amount and date as strings. The no-argument constructor leaves
 * both null, and there are no setters.
 */
public class Withdrawmodel {

	private String extractMoney;// 提现的金额
	private String createDate;// 提现日期

	public Withdrawmodel() {

	}

	public Withdrawmodel(String extractMoney, String createDate) {
		super();
		this.extractMoney = extractMoney;
		this.createDate = createDate;

	}

	/**
	 * The printed label is Withdraw, not the class name.
	 */
	@Override
	public String toString() {
		return "Withdraw [extractMoney=" + extractMoney + ", createDate="
				+ createDate + "]";
	}

	public String getExtractMoney() {
		return extractMoney;
	}

	public String getCreateDate() {
		return createDate;
	}

}
