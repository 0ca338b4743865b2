/*
 * Feeds a grid with one centred text cell per CateModel showing its name; positions double as item
 * ids.
 */
package com.calvetix.kaishutraditional.cates;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One cell per category of a group, showing its name.
 */
public class CateItemAdapter extends BaseAdapter {

	private Context context;
	private List<CateModel> cateList;

	public CateItemAdapter(Context context, List<CateModel> cateList) {
		this.context = context;
		this.cateList = cateList;
	}

	@Override
	public int getCount() {
		return cateList.size();
	}

	@Override
	public Object getItem(int position) {
		return cateList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are cast straight to TextView, which holds because getView only ever
		// creates TextViews.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			// 20 above and below in pixels, since setPadding takes pixels, not dp.
			textView.setPadding(0, 20, 0, 20);
		}
		textView.setText(cateList.get(position).getName());
		return textView;
	}
}
