package com.rendavik.model;

/**
 * Every field is set once in the constructor, and only getters follow.
 */
public class PPP_Product extends BaseItem {
	private String id;
	private String productName;
	private String companyName;
	private String startMoney;
	private String expectedRate;
	private String issueStartDate;
	private String issueEndDate;
	private String investmentDeadline;
	private String consultantScale;
	private String categoryCode;

	private String companyId;
	
	/**
	 * 
	 * @param item_type 类型
	 * @param id id
	 * @param companyId 公司id
	 * @param productName 产品名称
	 * @param companyName 公司名称
	 * @param startMoney 起购
	 * @param expectedRate 年化收益
	 * @param issueStartDate 发行开始时间
	 * @param issueEndDate 发行结束时间
	 * @param investmentDeadline 投资期限
	 * @param consultantScale 顾问幅度
	 * @param categoryCode 品类code
	 */
	public PPP_Product(int item_type, String id, String companyId, String productName, String companyName, String startMoney,
					   String expectedRate, String issueStartDate, String issueEndDate, String investmentDeadline, String consultantScale, String categoryCode) {
		// item_type is passed to BaseItem and is not kept in a field of this class.
		super(item_type);
		this.id = id;
		this.productName = productName;
		this.companyName = companyName;
		this.startMoney = startMoney;
		this.expectedRate = expectedRate;
		this.issueStartDate = issueStartDate;
		this.issueEndDate = issueEndDate;
		this.investmentDeadline = investmentDeadline;
		this.consultantScale = consultantScale;
		this.categoryCode = categoryCode;
		// companyId is the third constructor argument but is assigned last. Callers must pass it
		// before productName, not after companyName.
		this.companyId = companyId;
	}

	public String getId() {
		return id;
	}

	public String getCompanyId() {
		return companyId;
	}

	public String getProductName() {
		return productName;
	}

	public String getStartMoney() {
		return startMoney;
	}

	public String getExpectedRate() {
		return expectedRate;
	}

	public String getInvestmentDeadline() {
		return investmentDeadline;
	}

	public String getCategoryCode() {
		return categoryCode;
	}
}
