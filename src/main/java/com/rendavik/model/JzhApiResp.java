/*
 * Read-only response wrapper that pairs a code and a description with a payload of type T. It has
 * no setters.
 */
package com.rendavik.model;

public class JzhApiResp<T> {
	private String respCode;
	private String respDesc;
	private T formData;
	
	public String getRespDesc() {
		return respDesc;
	}
	public String getRespCode() {
		return respCode;
	}
	public T getFormData() {
		return formData;
	}

}
