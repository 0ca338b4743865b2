/*
 * Adapts the list of category groups to an ExpandableListView. Each group row shows the group's
 * name and an expand or collapse icon. Each group has a single child row that holds a grid of that
 * group's categories. The child row builds a new CateItemAdapter over the group's category list,
 * and a tap on a grid item opens PlayerActivity with that category's name and open parameters.
 * Group rows and child rows use the same alternating background by group index, so a grid matches
 * its group. setMoreCatesList replaces the whole list, and the caller must then notify the
 * adapter.
 */
package com.calvetix.kaishutraditional.cates;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.player.PlayerActivity;

import java.util.ArrayList;

public class MoreCatesAdapter extends BaseExpandableListAdapter {

	private LayoutInflater layoutInflater;
	private Context parentContext;
	/**
	 * setMoreCatesList replaces this reference without copying it, and every row lookup indexes it
	 * by group position.
	 */
	ArrayList<MoreCatesModel> moreCatesList;
	ExpandableListView listview;

	public MoreCatesAdapter(Context context, ExpandableListView listview) {
		this.listview = listview;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.parentContext = context;
		moreCatesList = new ArrayList<MoreCatesModel>();
	}

	public ArrayList<MoreCatesModel> getMoreCatesList() {
		return moreCatesList;
	}

	public void setMoreCatesList(ArrayList<MoreCatesModel> moreCatesList) {
		this.moreCatesList = moreCatesList;
	}

	@Override
	public int getGroupCount() {
		return moreCatesList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// One child per group: the whole category list is shown inside one grid row rather than as
		// separate children.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return moreCatesList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The only child position is 0, so this returns the group's first category, not the grid
		// as a whole.
		return moreCatesList.get(groupPosition).getCategory_list()
				.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids for both groups and children.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		// The two views are looked up only when a new row is inflated; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.cates_group, null);
			viewHolder = new GroupViewHolder();
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.cates_group_name);
			viewHolder.iconView = (TextView) convertView
					.findViewById(R.id.cates_group_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		// Even groups get one colour and odd groups the other, so groups 0 and 2 share a
		// background; getChildView applies the same rule.
		if (groupPosition % 2 == 0) {
			convertView.setBackgroundColor(Color.parseColor("#d1eae2"));
		} else {
			convertView.setBackgroundColor(Color.parseColor("#eef6f4"));
		}

		viewHolder.textView.setText(moreCatesList.get(groupPosition).getName());

		// isExpanded comes from the list view, so the icon follows the group's current state on
		// every redraw.
		if (isExpanded) {
			viewHolder.iconView.setBackgroundResource(R.drawable.expend_icon);
		} else {
			viewHolder.iconView.setBackgroundResource(R.drawable.collapse_icon);
		}

		return convertView;
	}

	class GroupViewHolder {
		TextView textView;
		TextView iconView;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is ignored and a new grid row is inflated each time, so the grid and its
		// adapter are always built for the current group.
		View view = this.layoutInflater.inflate(R.layout.cates_grid, null);

		if (groupPosition % 2 == 0) {
			view.setBackgroundColor(Color.parseColor("#d1eae2"));
		} else {
			view.setBackgroundColor(Color.parseColor("#eef6f4"));
		}

		CateItemAdapter adapter = new CateItemAdapter(parentContext,
				moreCatesList.get(groupPosition).getCategory_list());

		CatesGridView cateGridView = (CatesGridView) view
				.findViewById(R.id.cates_gridview);
		cateGridView.setAdapter(adapter);

		// groupPosition is final so that the listener looks up the tapped item in the group this
		// row was built for.
		cateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out
						.println(moreCatesList.get(groupPosition)
								.getCategory_list().get(position).getName());
				
				// position indexes the same category list that the grid's adapter was given.
				CateModel cateModel = moreCatesList.get(groupPosition)
						.getCategory_list().get(position);
				
				String cateName = cateModel.getName();
				String cateParams = cateModel.getOpen_params();

				Intent intent = new Intent(parentContext, PlayerActivity.class);

				intent.putExtra("openTitle", cateName);
				// Every category opens the same fixed media-list path; only the title and the open
				// parameters differ between categories.
				intent.putExtra("openUrl", "/res/show_category/media/list");
				intent.putExtra("openParams", cateParams);
				// 启动子Activity
				parentContext.startActivity(intent);
			}
		});

		adapter.notifyDataSetChanged();
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
