/*
 * Stand-in for the share library's platform enum: the platforms ShareActivity offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WECHAT,
	WECHAT_MOMENTS,
	QQ,
	WEIBO
}
