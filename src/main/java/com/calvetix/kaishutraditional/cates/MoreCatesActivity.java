/*
 * Shows category groups in an expandable list, filling it first from a cached JSON response and
 * then from a network POST when nothing is cached or the cache is at least three minutes old. Both
 * loadFromCache and a successful network reply go through parseResult, which rebuilds
 * moreCatesList and calls update so MoreCatesAdapter redraws. A reply with code 200 is stored
 * through saveToCache, together with its fetch time in seconds, and later loadFromCache calls read
 * both. needUpdate starts true in onCreate and only loadFromCache can clear it, so loadFromCache
 * must run before the check that calls loadData.
 */
package com.calvetix.kaishutraditional.cates;

import android.content.Context;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calvetix.kaishutraditional.BaseActionBarActivity;
import com.calvetix.kaishutraditional.MyApplication;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.tools.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreCatesActivity extends BaseActionBarActivity {

	ExpandableListView catesListView;
	MoreCatesAdapter catesAdapter;

	Context context;
	/**
	 * Set to false only when a cached response exists and its timestamp is under 180 seconds old;
	 * onCreate reads it to decide whether to fetch.
	 */
	boolean needUpdate;
	ArrayList<MoreCatesModel> moreCatesList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_categories);
		moreCatesList = new ArrayList<MoreCatesModel>();

		catesListView = (ExpandableListView) findViewById(R.id.moreCategories);
		// Removes the default arrow, because the adapter draws its own expand or collapse icon in
		// each group row.
		catesListView.setGroupIndicator(null);
		catesAdapter = new MoreCatesAdapter(this, catesListView);
		catesListView.setAdapter(catesAdapter);
		application = (MyApplication) getApplication();

		context = getApplicationContext();
		needUpdate = true;
		 // Must run before the check below, since it is the only place needUpdate can become
		 // false.
		 loadFromCache();
		 if (needUpdate) {
		 loadData();
		 }

	}

	/**
	 * 解析从网络得到的JSON数据
	 * 
	 * @param response
	 */
	private void parseResult(JSONObject response) {
		try {

			// Expects the path result, view_content, show_data, more_show_category; if any level
			// is missing this throws before the list is replaced, and the catch below leaves the
			// view unchanged.
			JSONArray catesArray = response.getJSONObject("result")
					.getJSONObject("view_content").getJSONObject("show_data")
					.getJSONArray("more_show_category");

			moreCatesList = new ArrayList<MoreCatesModel>();

			for (int i = 0; i < catesArray.length(); i++) {
				JSONObject moreCateItem = catesArray.getJSONObject(i);
				// Gson maps each array element onto MoreCatesModel field by field.
				MoreCatesModel moreCateModel = new Gson().fromJson(
						moreCateItem.toString(), MoreCatesModel.class);
				moreCatesList.add(moreCateModel);
			}

			update();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 先从本地获取数据，这样界面可以快速显示 同时获取更新时间，来决定是不是从网络获取数据
	 */
	private void loadFromCache() {
		String categoriesStr = application.getRawData("more_categories");
		// An empty string means nothing is cached, so needUpdate stays true and the network fetch
		// runs.
		if (categoriesStr.length() > 0) {
			try {
				parseResult(new JSONObject(categoriesStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String categoriesUpdateStr = application
					.getRawData("more_categories_update");
			if (categoriesUpdateStr.length() > 0) {
				// The stored value is whole seconds since the epoch, as written by saveToCache.
				long lastSeconds = Integer.parseInt(categoriesUpdateStr);
				long currentSeconds = new Date().getTime() / 1000;
				// 每次从网络获取是有时间间隔的，这里设置为3分钟
				if (currentSeconds - lastSeconds < 180) {
					// For example, a stored 1000 and a current 1150 give 150, which is under 180,
					// so the fetch is skipped; at 1180 or later it runs.
					needUpdate = false;
				}
			}
		}
	}

	/**
	 * 保存从网络获取的内容以及更新时间
	 * 
	 * @param cacheStr
	 */
	private void saveToCache(String cacheStr) {
		application.saveRawData("more_categories", cacheStr);

		// Seconds, not milliseconds, so the value matches the 180-second comparison in
		// loadFromCache.
		String dateStr = String.valueOf(new Date().getTime() / 1000);
		application.saveRawData("more_categories_update", dateStr);
	}

	/**
	 * 重新渲染视图
	 */
	private void update() {
		// parseResult builds a new list object each time, so it has to be handed to the adapter
		// here before notifying, or the old list would still be drawn.
		catesAdapter.setMoreCatesList(moreCatesList);
		catesAdapter.notifyDataSetChanged();
		// 默认展开前两个类别
		if (moreCatesList.size() >= 2) {
			// Only reached with two or more groups; a single group stays collapsed.
			catesListView.expandGroup(0);
			catesListView.expandGroup(1);
		}
	}

	/**
	 * Posts a request for page 1 with a page size of 100; the reply is handled asynchronously by
	 * the handler below.
	 */
	private void loadData() {

		JSONObject json = new JSONObject();
		try {
			json.put("page_num", "1");
			json.put("page_size", "100");
			json.put("open_params", "[\"100026100002\"]");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println(json.toString());
		String userInfoUrl = application.getDataUrl("/res/show_category/more/list");		
		RestClient.post(getApplicationContext(), userInfoUrl, json,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, final Header[] headers,
							JSONObject response) {
						try {
							int code = response.getInt("code");
							System.out.println(response);
							// The body carries its own status code: only 200 is parsed and cached,
							// and any other value shows the server's msg as a toast.
							if (200 == code) {
								parseResult(response);
								// Stores the whole response, which is the same shape that
								// parseResult reads back in loadFromCache.
								saveToCache(response.toString());
								
							} else {

								String msg = response.getString("msg");
								Toast.makeText(context, msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A transport-level failure only shows a generic retry message, and any
						// list already loaded from the cache stays on screen.
						Toast.makeText(context, "网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
	}

}
