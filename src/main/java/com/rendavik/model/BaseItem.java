/*
 * Gives subclasses an item_type that is set once in the constructor and has no setter.
 */
package com.rendavik.model;

/**
 * 列表项基类，item_type 决定列表中的行类型
 */
public class BaseItem {
	private int item_type;

	public BaseItem(int item_type) {
		this.item_type = item_type;
	}

	public int getItem_type() {
		return item_type;
	}
}
