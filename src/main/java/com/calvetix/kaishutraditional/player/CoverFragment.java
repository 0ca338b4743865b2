/*
 * Shows the player's current story as a title, an author and a cover image. onCreate fetches the
 * shared PlayerManager, onCreateView finds the three views, and update copies the current story
 * into them. Because update reads the story each time, it can be called again whenever the story
 * changes. Page start and end are reported to the analytics agent as the fragment resumes and
 * pauses.
 */
package com.calvetix.kaishutraditional.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetix.kaishutraditional.MyApplication;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.model.StoryBean;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class CoverFragment extends Fragment{
	
	TextView titleLabel = null;
	TextView authorLabel = null;
	ImageView coverImg = null;
	ImageLoader imageLoader;
	MyApplication application;
	PlayerManager playerManager;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (MyApplication) getActivity().getApplication();
        // Assigned in onCreate, which Android runs before onCreateView, so the update call there
        // can already read the current story.
        this.playerManager = PlayerManager.getInstance(application.getApplicationContext());
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_cover, container, false);
        this.imageLoader = ImageLoader.getInstance();
        this.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
        this.authorLabel = (TextView)view.findViewById(R.id.authorLabel);
        this.coverImg = (ImageView)view.findViewById(R.id.coverImg);
        update();
        return view;
    }
      
    public void update(){
    	// Does nothing until onCreateView has found the views, so an early call is harmless; the
    	// call inside onCreateView then fills them.
    	if(this.titleLabel != null && this.authorLabel != null && this.coverImg != null &&  this.playerManager != null){
			StoryBean current = this.playerManager.getCurrentStory();
			// With no current story, the views keep whatever they showed before.
			if(current != null){
				this.titleLabel.setText(current.getName());
				this.authorLabel.setText(current.getAuthor());
				this.imageLoader.displayImage(current.getCover_url(),  this.coverImg);
			}
    	}
    }
    
	@Override
    public void onResume() {
         super.onResume();
         MobclickAgent.onPageStart("CoverFragment");
    }
	@Override
    public void onPause() {
         super.onPause();
         MobclickAgent.onPageEnd("CoverFragment"); 
    }
}
