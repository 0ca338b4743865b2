package com.calvetix.kaishutraditional.cates;

/**
 * One category: its name and the open_params (a JSON array string of ids) its story list asks for.
 */
public class CateModel {
	private String name;
	private String open_params;

	public String getName() {
		return name;
	}

	public String getOpen_params() {
		return open_params;
	}
}
