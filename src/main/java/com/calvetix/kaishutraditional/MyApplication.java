/*
 * Holds app-wide login state and settings in one private preferences file. onCreate restores the
 * user, token, test-mode flag and liked story IDs. The setters write changes back with synchronous
 * commits, so other screens read current values through this object. The URL helpers choose the
 * test or live hosts from the test-mode flag.
 */
package com.calvetix.kaishutraditional;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.calvetix.kaishutraditional.model.UserBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class MyApplication extends Application{
	private static final String LOGIN_URL = "https://login.example";
	private static final String DATA_URL = "https://api.example";
	private static final String TEST_LOGIN_URL = "https://test.login.example";
	private static final String TEST_DATA_URL = "https://test.api.example";
	public UserBean user = null;
	/**
	 * Read from preferences in onCreate and flipped by changeTestMode; both URL helpers read it on
	 * every call, so a toggle affects the next request.
	 */
	private boolean isTestMode = false;
	public String token=null;
	public SharedPreferences sharedPreferences = null;
	public SharedPreferences.Editor editor=null;
	public Set<String> lovedStories;
	
	/**
	 * Joins host and path directly, so relativeUrl must begin with a slash; for example
	 * "/user/login" is appended right after the login host.
	 */
	public String getLoginUrl(String relativeUrl){
		if (isTestMode==true)
			return TEST_LOGIN_URL+relativeUrl;
		else
			return LOGIN_URL+relativeUrl;
	}
	public String getDataUrl(String relativeUrl){
		if (isTestMode==true)
			return TEST_DATA_URL+relativeUrl;
		else
			return DATA_URL+relativeUrl;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		sharedPreferences = this.getSharedPreferences("share", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		String userBeanStr = sharedPreferences.getString("user", "");
		// Without a stored user an empty UserBean is used, so user is not null after startup.
		if (userBeanStr.length() > 0 ){
			user = new Gson().fromJson(userBeanStr, UserBean.class);
		} else {
			user = new UserBean();
		}
		token = sharedPreferences.getString("token", "");
		isTestMode = sharedPreferences.getBoolean("isTestMode", false);
		// copy, since the set returned by SharedPreferences must not be modified
		lovedStories = new HashSet<String>(sharedPreferences.getStringSet("lovedStory", new HashSet<String>()));
		//统计
		MobclickAgent.openActivityDurationTrack(false);
		//在线参数配置
		MobclickAgent.updateOnlineConfig(getApplicationContext());
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());
	}
	
	/**
	 * Stores the isLogin flag, the user JSON and the token in one commit; the in-memory token
	 * changes only after the write.
	 */
	public void setUserInfo(String userBeanStr, String tokenStr){
		user = new Gson().fromJson(userBeanStr, UserBean.class);
		editor.putBoolean("isLogin", true);
		editor.putString("user", userBeanStr);
		editor.putString("token", tokenStr);
		editor.commit();
		token = tokenStr;
	}
	
	public void saveRawData(String key, String value){
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getRawData(String key){
		return sharedPreferences.getString(key, "");
	}
	
	public boolean isLogin(){
		return sharedPreferences.getBoolean("isLogin", false);
	}
	
	public boolean isTestMode(){
		return isTestMode;
	}
	
	public void changeTestMode(){
		isTestMode = !isTestMode;
		editor.putBoolean("isTestMode", isTestMode);
		editor.commit();
	}
	
	/**
	 * Clears only the login flag; the stored user and token, and the in-memory fields, stay as
	 * they were.
	 */
	public void logout(){
		editor.putBoolean("isLogin", false);
		editor.commit();
	}
	
	/**
	 * Adding an ID that is already present leaves the set unchanged but still rewrites it.
	 */
	public void addLovedStory(String storyId){
		lovedStories.add(storyId);
		editor.putStringSet("lovedStory", lovedStories);
		editor.commit();
	}
	
	/**
	 * Writes to preferences only when the ID was present.
	 */
	public void removeLoveStory(String storyId){
		if (lovedStories.contains(storyId)){
			lovedStories.remove(storyId);
			editor.putStringSet("lovedStory", lovedStories);
			editor.commit();
		}
	}
	
	public boolean isLovedStory(String storyId){
		return lovedStories.contains(storyId);
	}
}
