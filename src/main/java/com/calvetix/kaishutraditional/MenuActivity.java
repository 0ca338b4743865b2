/*
 * Shows the navigation menu as its own screen. onCreate resets the three entries to their normal
 * style and highlights the one whose label matches the inherited openTitle. It then wires each
 * entry to open its screen and finish this one, so the menu leaves the back stack. Tapping the
 * quit area or the title region closes the menu without navigating anywhere.
 */
package com.calvetix.kaishutraditional;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetix.kaishutraditional.cates.MoreCatesActivity;
import com.calvetix.kaishutraditional.player.PlayerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MenuActivity extends BaseActionBarActivity {
	RelativeLayout quitLayout;
	Button albumBtn;
	Button categoriesBtn;
	Button activityBtn;
	ImageView titleBottomView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		albumBtn = (Button)this.findViewById(R.id.albumBtn);
		albumBtn.setTextColor(Color.parseColor("#282828"));
		albumBtn.setBackgroundResource(R.drawable.menu_box);
		categoriesBtn = (Button)this.findViewById(R.id.categoryBtn);
		categoriesBtn.setTextColor(Color.parseColor("#282828"));
		categoriesBtn.setBackgroundResource(R.drawable.menu_box);
		activityBtn = (Button)this.findViewById(R.id.activityBtn);
		activityBtn.setTextColor(Color.parseColor("#282828"));
		activityBtn.setBackgroundResource(R.drawable.bottom_menu);
		
		// The comparison is against each button's displayed text, ignoring case; a title that
		// matches no label leaves all three entries unhighlighted.
		if (this.openTitle.equalsIgnoreCase(albumBtn.getText().toString())){
			albumBtn.setTextColor(Color.parseColor("#4ab19a"));
			albumBtn.setBackgroundResource(R.drawable.menu_box_pressed);
		} else if (this.openTitle.equalsIgnoreCase(categoriesBtn.getText().toString())){
			categoriesBtn.setTextColor(Color.parseColor("#4ab19a"));
			categoriesBtn.setBackgroundResource(R.drawable.menu_box_pressed);
		} else if (this.openTitle.equalsIgnoreCase(activityBtn.getText().toString())){
			activityBtn.setTextColor(Color.parseColor("#4ab19a"));
			activityBtn.setBackgroundResource(R.drawable.bottom_menu_pressed);
		}
		
		
		quitLayout = (RelativeLayout)this.findViewById(R.id.quitLayout);
	    ImageLoaderConfiguration options = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(options);
		
		//菜单不可见
		quitLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		//专辑
		albumBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MenuActivity.this, PlayerActivity.class);
				intent.putExtra("openTitle", "传统故事");
				intent.putExtra("openUrl", "/res/show_category/media/list");
				// Same fixed title, list URL and category parameter array that LoginActivity opens
				// after a successful login.
				intent.putExtra("openParams", "[\"100016100001\",\"100016100002\",\"100016100003\",\"100016100004\",\"100016100005\",\"100016100006\",\"100016100007\",\"100016100008\",\"100016100009\"]");
				startActivity(intent);
				finish();
            }
			
		});
		
		//分类
		categoriesBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MenuActivity.this, MoreCatesActivity.class);
				intent.putExtra("openTitle", "分类");
				startActivity(intent);
				finish();
			}
			
		});
		
		//活动
		activityBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MenuActivity.this, ActDetailActivity.class);
				// The activity page address gets a fixed query naming the platform and app
				// appended before it is passed on as openUrl.
				String hostUrl="http://promo.example/huodong.html";
				String query = "plat_code=ANDR&app_name=KaiShuTraditional";
				hostUrl = hostUrl + "?" + query;
				intent.putExtra("openUrl", hostUrl);
				intent.putExtra("openTitle", "活动");
				startActivity(intent);
				finish();
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reads views from the action bar's custom view, which must already be set when onResume
		// runs; the title shows openTitle and the header images switch to the menu-open look.
		TextView titleView = (TextView)actionBar.getCustomView().findViewById(R.id.titleView);
		titleView.setText(openTitle);
		titleBottomView = (ImageView)actionBar.getCustomView().findViewById(R.id.title_bottom_img);
		titleBottomView.setImageResource(R.drawable.menu_head);
		ImageView menuIconView = (ImageView)actionBar.getCustomView().findViewById(R.id.menu_icon);
		menuIconView.setImageResource(R.drawable.menu_hide_img);
		
		View titleMenuView = actionBar.getCustomView().findViewById(R.id.titleRegion);
		// Set again on every resume, replacing the earlier listener; tapping the title region
		// closes the menu.
		titleMenuView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
