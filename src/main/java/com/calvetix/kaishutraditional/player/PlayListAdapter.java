/*
 * Builds the play list rows, one per StoryBean, each with a cover icon, title, duration text and
 * download button. The button's image and enabled state follow DownloadManager's state for that
 * story. The row whose story id matches storyId is drawn in the highlight colour, and tapping a
 * row asks the owner activity's player binder to play that position. For a story in the EMPTY
 * state, the download button calls the owner activity's addDownloadTask. Callers replace the list
 * with setStoryList and the highlighted id with setStoryId, then notify the adapter.
 */
package com.calvetix.kaishutraditional.player;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetix.kaishutraditional.MyApplication;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.download.DownloadManager;
import com.calvetix.kaishutraditional.model.StoryBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayListAdapter extends BaseAdapter{
	
	private List<StoryBean> storyList = null;
	private Context context = null;
	/**
	 * Supplies the application context, the player binder for row taps and addDownloadTask for the
	 * download button.
	 */
	PlayerActivity ownerActivity;
	ImageLoader imageLoader = null;
	/**
	 * Id of the story to highlight; while it is null, row text colours are never set.
	 */
	private String storyId = null;
	MyApplication application;
	DownloadManager downloadManager;
	
	static public class PlayItemViewHolder{
		ImageView coverImgView;
		TextView titleView;
		TextView durationView;
		RelativeLayout downloadBtn;
		ImageView stateImgView;
	}
	
	public PlayListAdapter(PlayerActivity inputActivity){
		 this.ownerActivity = inputActivity;
		 this.storyList = new ArrayList<StoryBean>();
		 this.context = this.ownerActivity.getApplicationContext();
		 this.imageLoader = ImageLoader.getInstance();
		 application = (MyApplication) this.ownerActivity.getApplication();
		 downloadManager = DownloadManager.getInstance(this.ownerActivity. getApplication());
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy of its contents.
	 */
	public void setStoryList(List<StoryBean> inputList){
		this.storyList = inputList;
	}
	@Override
	public int getCount() {
		return storyList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.storyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private View getPlayItem(final int position,View convertView, final StoryBean story){
		PlayItemViewHolder viewHolder = null;
		
		if(null != convertView)
			viewHolder = (PlayItemViewHolder)convertView.getTag();
		else{
			viewHolder = new PlayItemViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.play_item, null, false);
			viewHolder.coverImgView = (ImageView)convertView.findViewById(R.id.playItemCover);  
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.playItemName);
			viewHolder.durationView = (TextView)convertView.findViewById(R.id.playItemPeriod);
			viewHolder.downloadBtn = (RelativeLayout)convertView.findViewById(R.id.playItemDownloadBtn);
			viewHolder.stateImgView = (ImageView)convertView.findViewById(R.id.playItemDownloadImg);
			convertView.setTag(viewHolder);
		}
		// Each bind resets the icon, title, duration, click listener and download state, so a
		// recycled row keeps nothing of its previous story except its text colours when storyId is
		// null.
		this.imageLoader.displayImage(story.getIcon_url(), viewHolder.coverImgView);
		viewHolder.titleView.setText(story.getName());
		//测试模式下显示下载状态
		if(application.isTestMode()){
			// In test mode the title set above is replaced by the name with the download state
			// appended.
			String state = DownloadManager.getInstance(this.context).getState(story.getId());
			viewHolder.titleView.setText(story.getName() + state);
		}
		viewHolder.durationView.setText(story.getTime_text());
		convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Plays by row position, so the binder's list must use the same order as
            	// storyList. Before the play service has connected the tap does nothing.
            	if (PlayListAdapter.this.ownerActivity.getBinder() == null) {
            		return;
            	}
            	PlayListAdapter.this.ownerActivity.getBinder().playAItemInList(position);
            	if(story != null){
            		String storyId = "KS" + story.getId();
            		Map<String,String> valueMap = new HashMap<String,String>(); 
            		valueMap.put("storyId",storyId);
            		MobclickAgent.onEventValue(ownerActivity, "SelectInPlayList", valueMap, 1);
            	}
            }
        });
		
		if(null != this.storyId){
			// Ids are compared ignoring case; any non-matching row gets the plain colours, so a
			// recycled highlighted row is reset.
			if(story.getId().equalsIgnoreCase(this.storyId)){
				viewHolder.titleView.setTextColor(Color.parseColor("#4ab19a"));
				viewHolder.durationView.setTextColor(Color.parseColor("#4ab19a"));
			} else{
				viewHolder.titleView.setTextColor(Color.parseColor("#ababab"));
				viewHolder.durationView.setTextColor(Color.parseColor("#444343"));
			}
		}
		
		// There are three cases. FINISH shows the finished image and disables the button, EMPTY
		// shows the start image and enables it, and any other state shows the in-progress image
		// and disables it.
		String downloadState = downloadManager.getState(story.getId());
		if(downloadState.equalsIgnoreCase("FINISH")){
			viewHolder.stateImgView.setImageResource(R.drawable.finish_download);
			viewHolder.downloadBtn.setEnabled(false);
		} else{
			if(downloadState.equalsIgnoreCase("EMPTY")){
				viewHolder.stateImgView.setImageResource(R.drawable.begin_download);
				viewHolder.downloadBtn.setEnabled(true);
				// Only this branch attaches a listener; in the other branches the button is
				// disabled, so a listener left from an earlier bind of the recycled view does not
				// fire.
				viewHolder.downloadBtn.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	ownerActivity.addDownloadTask(story);
		            }
		        });
				
			} else{
				viewHolder.stateImgView.setImageResource(R.drawable.doing_download);
				viewHolder.downloadBtn.setEnabled(false);
			}
		}
		
		return convertView;
	}
	
	public void setStoryId(String inputId){
		this.storyId = inputId;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Positions come from the list view and run from 0 to getCount() minus 1.
		final StoryBean story = storyList.get(position);
		return getPlayItem(position, convertView, story);
	}
}
