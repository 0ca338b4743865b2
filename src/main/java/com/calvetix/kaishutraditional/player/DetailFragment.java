/*
 * Shows the current story's details and its comments in a pull-to-refresh list backed by
 * DetailAdapter. update copies the story into the adapter's header, empties the comments and
 * requests page 1 from the server. Pulling from the list end requests the page after the last one
 * loaded. A successful response either replaces the shared commentList (page 1) or extends it, and
 * records the page in currentPageNum. The fragment also serves as the adapter's
 * WriteCommentInterface, opening the comment editor for a story id.
 */
package com.calvetix.kaishutraditional.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvetix.kaishutraditional.MyApplication;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.WriteCommentActivity;
import com.calvetix.kaishutraditional.WriteCommentInterface;
import com.calvetix.kaishutraditional.model.CommentBean;
import com.calvetix.kaishutraditional.model.StoryBean;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.tools.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailFragment extends Fragment implements WriteCommentInterface {
    public DetailAdapter adapter; 
    private PullToRefreshListView listView;
    PlayerManager playerManager;
    MyApplication application;
    public ArrayList<CommentBean> commentList;
	/**
	 * Last page loaded successfully; update resets it to 1.
	 */
	int currentPageNum = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (MyApplication) getActivity().getApplication();
        this.playerManager = PlayerManager.getInstance(application.getApplicationContext());
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.view_detail, container, false);
        // Passes this fragment as the callback for the header's write-comment area.
        adapter = new DetailAdapter(getActivity().getApplicationContext(),this); 
        listView = ((PullToRefreshListView)view.findViewById(R.id.comment_listview));
        listView.setAdapter(adapter);
        listView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
        listView.getLoadingLayoutProxy().setPullLabel("准备加载");
        listView.getLoadingLayoutProxy().setReleaseLabel("释放以加载");
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
    		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    			PullToRefreshBase.Mode refreshMode = refreshView.getCurrentMode();
    			// Only a pull from the end loads more; a pull in any other direction sends no
    			// request here.
    			if(PullToRefreshBase.Mode.PULL_FROM_END == refreshMode){
    				StoryBean current = playerManager.getCurrentStory();
    				if(current != null)
    					requestCommentList(current,currentPageNum + 1);  			
    			}
    		}
    	});
        // Must exist before the update call below, because update clears it.
        commentList = new ArrayList<CommentBean>();
        
        update();
        return view;
    }
    
    public void update(){
    	if(this.adapter != null && this.listView != null && this.playerManager != null) {
    		StoryBean current = this.playerManager.getCurrentStory();
    		if(current != null){
    			this.adapter.setName(current.getName());
    			this.adapter.setAuthor(current.getAuthor());
    			this.adapter.setPublisher(current.getPublisher());
    			this.adapter.setSummary(current.getSummary());
    			this.adapter.setStoryId(current.getId());
    			this.adapter.notifyDataSetChanged();
    			
    			// Once a response has handed this list to the adapter, both share it, so clearing
    			// and notifying empties the shown comments before page 1 arrives.
    			commentList.clear();
    			adapter.notifyDataSetChanged();
    			currentPageNum  = 1;
    			requestCommentList(current,this.currentPageNum);
    		}
    	}
    }
     
    
    /**
     * Posts media_id, page_num and page_size 15, both numbers sent as strings, to the comments
     * endpoint. The handler runs asynchronously when the response arrives, after this method has
     * returned.
     */
    public void requestCommentList(StoryBean story, int pageNum){
		 JSONObject json = new JSONObject();  
		 try {
			json.put("media_id",story.getId());
			json.put("page_num", String.valueOf(pageNum));
			json.put("page_size", "15");
		 } catch (JSONException e1) {
		   	e1.printStackTrace();
		 }
		 
		 String commentUrl = application.getDataUrl("/res/media/comments");
		 RestClient.post(getActivity().getApplicationContext(),commentUrl,json, new JsonHttpResponseHandler() {
			 public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				System.out.println(statusCode);              
				// Both the HTTP status and the body's own code must be 200; a body code other than
				// 200 shows the server's msg as a toast.
				if (200 == statusCode) {
					 try {
						 int code = response.getInt("code");
						 if(code == 200){
							JSONArray array = response.getJSONObject("result").getJSONArray("comments"); 
							// An empty page changes nothing: the list, the adapter and the page
							// number stay as they were.
							if(array.length() > 0){
						   		// Page 1 replaces the shown comments; a later page is added to
						   		// them, so pulling to page 2 shows comments 1 to 30.
						   		if (1 == pageNum)
						   			commentList.clear();
							    for(int i = 0; i < array.length(); i++){
							   		Gson gson = new Gson();
							   		CommentBean comment = gson.fromJson(array.get(i).toString(), CommentBean.class);
							   		commentList.add(comment);
							   	} 
							   					    
							    adapter.setCommentList(commentList);
							    adapter.notifyDataSetChanged();
							    // Recorded only after comments were added: with page 2 loaded, an
							    // empty or failed request for page 3 leaves currentPageNum at 2,
							    // so the next pull asks for page 3 again.
							    currentPageNum = pageNum;
							}
						 } else{
							String msg = response.getString("msg");
							Toast.makeText(application,msg, Toast.LENGTH_SHORT).show();
						 }
					 } catch (JSONException e) {
						e.printStackTrace();
					 }
				}
				// Reached on every onSuccess path, including a status other than 200 or a caught
				// JSON error, so the pull indicator stops.
				listView.onRefreshComplete();
			}
			 // On failure the comments and page number stay as they were; a toast is shown and the
			 // pull indicator is stopped.
			 public void onFailure(int statusCode, Header[] headers,
	                    Throwable throwable, JSONObject errorResponse) {
	                Toast.makeText(application,"网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
	               listView.onRefreshComplete();
	            }
	            
	     });
	}

	 /**
	  * Called from the adapter's header row; passes the story id to WriteCommentActivity under the
	  * extra key storyId.
	  */
	 public void writeComment(String storyId){
       	Intent intent = new Intent();
       	intent.putExtra("storyId", storyId);
    	intent.setClass(DetailFragment.this.getActivity(), WriteCommentActivity.class);
    	startActivity(intent);
	 }
	 
	 @Override
	 public void onResume() {
	     super.onResume(); 
	     MobclickAgent.onPageStart("DetailFragment");
	     UmengEvent("ViewStoryDetail");
	 }
	 @Override
	 public void onPause() {
	     super.onPause();
	     MobclickAgent.onPageEnd("DetailFragment"); 
	 }
	 
	 /**
	  * Reports an analytics event with the current story's id prefixed by KS, so id 42 is sent as
	  * KS42; with no current story nothing is sent.
	  */
	 private void UmengEvent(String eventId){
		 StoryBean current = this.playerManager.getCurrentStory();
		 if(null != current){
			 String storyId = "KS" + current.getId();
			 Map<String,String> valueMap = new HashMap<String,String>(); 
			 valueMap.put("storyId",storyId);
			 MobclickAgent.onEventValue(getActivity(), eventId, valueMap, 1);
		 }
	 }
}
