package com.calvetix.kaishutraditional.model;

/**
 * One comment on a story. sex is "f" or "m".
 */
public class CommentBean {
	private String nick_name;
	private String sex;
	private String date;
	private String content;

	public String getNick_name() {
		return nick_name;
	}

	public String getSex() {
		return sex;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}
}
