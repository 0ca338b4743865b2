/*
 * A named group holding the categories listed under it.
 */
package com.calvetix.kaishutraditional.cates;

import java.util.ArrayList;

/**
 * One group of categories.
 */
public class MoreCatesModel {
	private String name;
	private ArrayList<CateModel> category_list;

	public String getName() {
		return name;
	}

	public ArrayList<CateModel> getCategory_list() {
		return category_list;
	}
}
