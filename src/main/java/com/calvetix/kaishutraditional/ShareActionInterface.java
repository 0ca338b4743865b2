/*
 * Callback that carries out a share to a chosen social platform.
 */
package com.calvetix.kaishutraditional;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface ShareActionInterface {
	public void shareAction(SHARE_MEDIA platform);
}
