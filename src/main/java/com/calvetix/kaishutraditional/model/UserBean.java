package com.calvetix.kaishutraditional.model;

/**
 * The logged-in user, parsed from the user_info that /user/index returns.
 */
public class UserBean {
	private String user_id;

	public String getUser_id() {
		return user_id;
	}
}
