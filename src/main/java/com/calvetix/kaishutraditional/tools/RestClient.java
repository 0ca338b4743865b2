/*
 * Sends JSON POST requests through one shared asynchronous HTTP client, building full URLs from
 * two fixed base hosts and adding common client fields to each body. Callers build a URL with
 * getLoginUrl or getDataUrl and pass it to post; requests can be cancelled per Context or all at
 * once.
 */
package com.calvetix.kaishutraditional.tools;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	private static final String BASE_LOGIN_URL = "https://login.appservice.example";
	private static final String BASE_DATA_URL = "https://api.appservice.example";
	/**
	 * One static client serves every caller, so cancelAll stops requests started from any Context.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	public static void cancelAll(){
		client.cancelAllRequests(true);
	}
	public static void cancel(Context context){
		client.cancelRequests(context, true);
	}
	public static void post(Context context,String url,JSONObject inputObj,AsyncHttpResponseHandler responseHandler){
		StringEntity entity = null;
		try {
			// formatJson changes the caller's JSONObject in place, so the caller's object also
			// gains the common fields.
			entity = new StringEntity(formatJson(inputObj).toString(),"utf-8");
		} catch (UnsupportedEncodingException e1) {	
			e1.printStackTrace();
		}
			
		client.post(context, url, entity,"application/json", responseHandler);	
	}
	public static String getLoginUrl(String relativeUrl) {
		// No separator is added, so relativeUrl must begin with a slash.
		return BASE_LOGIN_URL + relativeUrl;
	}
	public static String getDataUrl(String relativeUrl) {
		return BASE_DATA_URL + relativeUrl;
	}
	// Adds the common client fields to every request body.
	private static JSONObject formatJson(JSONObject inputObj){
		try {
			// put replaces any existing value under the same key, so a caller's own lat or lon is
			// overwritten.
			inputObj.put("lat", "");
			inputObj.put("lon", "");
			inputObj.put("app_name", "KaiShuTraditional");
			inputObj.put("app_ver", "1.0");
			inputObj.put("plat_code", "ANDR");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return inputObj;
	}
}
