/*
 * Holds one chat message whose five values are set once by the constructor and then only read,
 * since the class has no setters.
 */
package com.rendavik.model;

public class ChatEntity {
	private String id;
	private String acceptDate;
	private String content;
	private String headPic;
	/**
	 * Integer kind of the entry, passed in by whoever builds the message and returned unchanged.
	 */
	private int item_type;
	
	public ChatEntity(String id, String acceptDate, String content, String headPic, int item_type){
		this.id = id;
		this.acceptDate = acceptDate;
		this.content = content;
		this.headPic = headPic;
		this.item_type = item_type;
	}

	public String getAcceptDate() {
		return acceptDate;
	}

	public String getContent() {
		return content;
	}

	public String getHeadPic() {
		return headPic;
	}

	public int getItem_type() {
		return item_type;
	}
}
