package com.rendavik.model;

import java.util.Map;

/**
 * There is no setter and no constructor with arguments, so each getter returns null until the
 * fields are filled some other way.
 */
public class JzhApiResp {
	private String respCode;
	private String respDesc;
	private Map<String,String> formData;
	
	public String getRespDesc() {
		return respDesc;
	}
	public String getRespCode() {
		return respCode;
	}
	public Map<String, String> getFormData() {
		return formData;
	}

}
