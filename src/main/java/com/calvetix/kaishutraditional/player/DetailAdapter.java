/*
 * Feeds a list view whose first row is a story header and whose remaining rows are comments, one
 * per CommentBean. The header shows name, author, publisher, summary and a write-comment area. Row
 * 0 and the other rows use separate layouts and holders, and getItemViewType keeps recycled views
 * of one kind from being reused for the other. Header texts come from the setters and the comments
 * from setCommentList, after which callers notify the adapter. Tapping the comment area passes the
 * stored story id to the WriteCommentInterface given at construction.
 */
package com.calvetix.kaishutraditional.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.WriteCommentInterface;
import com.calvetix.kaishutraditional.model.CommentBean;

import java.util.ArrayList;
import java.util.List;

public class DetailAdapter extends BaseAdapter{
	private List<CommentBean> commentList;
	private String name;
	private String author;
	private String publisher;
	private String summary;
	private String storyId;
	WriteCommentInterface commentInterface;

	private Context context;
	/**
	 * The two values returned by getItemViewType; they must stay within 0 to getViewTypeCount()
	 * minus 1.
	 */
	private final int TYPE_DETAIL = 0;
	private final int TYPE_COMMENT = 1;
	
	static public class DetailViewHolder{
		TextView titleView;
		TextView authorView;
		TextView publisherView;
		TextView summaryView;
		LinearLayout commentLayout;
	}
	
	static public class CommentViewHolder{
		ImageView avatarView;
		TextView  authorView;
		TextView  dateView;
		TextView  contentView;
	}
	
	/**
	 * Starts with an empty comment list and fixed default header texts, which remain until the
	 * setters replace them; storyId stays null until setStoryId is called.
	 */
	public DetailAdapter(Context inputContext, WriteCommentInterface inputInterface){
		 this.commentList = new ArrayList<CommentBean>();
		 this.context = inputContext;
		 this.name = "故事名称";
		 this.author = "作者信息";
		 this.publisher = "出版社信息";
		 this.summary = "故事简介信息";
		 this.commentInterface = inputInterface;
	}
	
	public void setStoryId(String inputStoryId){
		this.storyId  = inputStoryId;
	}
	public void setName(String name){
		this.name = name;
	}
	
	public void setAuthor(String author){
		this.author = author;
	}
	
	public void setPublisher(String publisher){
		this.publisher = publisher;
	}
	
	public void setSummary(String summary){
		this.summary = summary;
	}
	
	/**
	 * Keeps the given list itself, so later changes the caller makes to it appear on the next
	 * notify.
	 */
	public void setCommentList(List<CommentBean> inputList){
		this.commentList = inputList;
	}
	
	@Override
	public int getCount() {
		// Adds one row for the header: 15 comments give 16 rows, and an empty list still gives the
		// header alone.
		return this.commentList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Shifts by one for the header: position 0 has no item and returns null, and position 3
		// returns comment index 2.
		return position >= 1 ?this.commentList.get(position - 1) : null; 
	}

	@Override
	public int getViewTypeCount(){
		return 2;
	}
	
	@Override
	public int getItemViewType(int position){
		return (0 == position ? TYPE_DETAIL : TYPE_COMMENT);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private View getDetailItem(View convertView){
		DetailViewHolder viewHolder;
		if(null != convertView)
			viewHolder = (DetailViewHolder)convertView.getTag();
		else{
			viewHolder = new DetailViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.detail_item, null);
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.detailTitleLabel);  
			viewHolder.authorView = (TextView)convertView.findViewById(R.id.detailAuthorLabel);
			viewHolder.publisherView = (TextView)convertView.findViewById(R.id.detailPublisherLabel);
			viewHolder.summaryView = (TextView)convertView.findViewById(R.id.detailSummaryLabel);
			viewHolder.commentLayout = (LinearLayout)convertView.findViewById(R.id.commentBtnArea);
			convertView.setTag(viewHolder);
		}
			
		viewHolder.titleView.setText(this.name);
		viewHolder.authorView.setText(this.author);
		viewHolder.publisherView.setText(this.publisher);
		viewHolder.summaryView.setText(this.summary);
		// A new listener is attached on every bind. It reads storyId when tapped, not when bound,
		// so a later setStoryId takes effect without rebinding; taps before any id is set do
		// nothing.
		viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if(storyId != null)
            		commentInterface.writeComment(storyId);
            }
        });
		return convertView;
	}
	
	private View getCommentItem(View convertView, CommentBean comment){
		CommentViewHolder viewHolder;
		// A recycled view of this type already carries a CommentViewHolder in its tag, set when it
		// was first inflated.
		if(null != convertView)
			viewHolder = (CommentViewHolder)convertView.getTag();
		else{
			viewHolder = new CommentViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.comment_item, null);
			viewHolder.avatarView = (ImageView)convertView.findViewById(R.id.commentHead); 
			viewHolder.authorView = (TextView)convertView.findViewById(R.id.commentUserName);
			viewHolder.dateView = (TextView)convertView.findViewById(R.id.commentDate);
			viewHolder.contentView = (TextView)convertView.findViewById(R.id.commentContent);
			convertView.setTag(viewHolder);
		}
		
		// Only a sex value of f or F selects the female avatar; any other value gets the male one.
		if(comment.getSex().equalsIgnoreCase("f"))
			viewHolder.avatarView.setImageResource(R.drawable.femal_avatar);
		else
			viewHolder.avatarView.setImageResource(R.drawable.male_avatar);
		
		viewHolder.authorView.setText(comment.getNick_name());
		viewHolder.dateView.setText(comment.getDate());
		viewHolder.contentView.setText(comment.getContent());
		return convertView;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentBean comment = null;
		View view = null;
		int type = this.getItemViewType(position);
		
		Log.i("-------","--------type = " + type);
		// Every position other than 0 falls to the default branch and is drawn as a comment.
		switch(type){
			case TYPE_DETAIL:{
				view = this.getDetailItem(convertView);
			}
			break;
			default:{
				comment = (CommentBean)this.getItem(position);
				view = getCommentItem(convertView,comment);
			}
		}
		return view;
	}

}
