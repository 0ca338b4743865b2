/*
 * Runs the player screen: three swipeable pages (play list, cover, detail) with a dot indicator,
 * and a control bar that sends commands to the play service through the IPlayOp binder. The play
 * and download services are started and bound in onStart and unbound in onStop. State comes back
 * as broadcasts, caught by a receiver that lives from onResume to onPause. Each control bar
 * handler checks for a null binder, because the binder is null until the play service connects.
 * The back key opens an exit dialog, whose exit button broadcasts the same exit action the
 * receiver uses to finish this activity.
 */
package com.calvetix.kaishutraditional.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.kaishutraditional.BaseActionBarActivity;
import com.calvetix.kaishutraditional.ExitDialog;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.ShareActivity;
import com.calvetix.kaishutraditional.download.DownloadService;
import com.calvetix.kaishutraditional.download.DownloadTask;
import com.calvetix.kaishutraditional.download.IDownloadOp;
import com.calvetix.kaishutraditional.model.Constants;
import com.calvetix.kaishutraditional.model.StoryBean;
import com.calvetix.kaishutraditional.play.IPlayOp;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.play.PlayerService;
import com.calvetix.kaishutraditional.tools.RestClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends BaseActionBarActivity {

	/**
	 * Set by PlayOpServiceConnection when the play service connects and cleared when it
	 * disconnects.
	 */
	IPlayOp binder;
	IDownloadOp downloadBinder;
	/**
	 * Shared singleton that the screen reads for the current story, its list index and the playing
	 * state, while commands go to the service through binder.
	 */
	PlayerManager playerManager;
	BroadcastReceiver receiver;

	ViewPager mPager;
	PlayListFragment playListFragment ;
	CoverFragment coverFragment ;
	DetailFragment detailFragment ;
	
	/**
	 * Reloaded from playerManager on each resume and on each CHANGE_ACTION broadcast.
	 */
	StoryBean currentStory ;
	
	/*
	 * Control Tool bar control button
	 */
	Button shareBtn ;
	Button loveBtn ;
	Button preBtn ;
	Button nextBtn ;
	Button playBtn ;
	SeekBar playSeekBar ;
	TextView durationView ,currentProgressView ;
	/*
	 * Page Dots
	 */
	ImageView dotA ,dotB ,dotC ;
	/**
	 * Dot order matches page order (0 play list, 1 cover, 2 detail), so onPageSelected can index
	 * this list directly by page position.
	 */
	ArrayList<ImageView> dotList ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are made anew below and reload their data, so after a rotation or a restore
		// no saved fragments are brought back beside them.
		super.onCreate(null);

		setContentView(R.layout.activity_player);
		
		playerManager = PlayerManager.getInstance(getApplicationContext());
		currentStory = null ;
		
		initFragments();
		initControlBar();
	}

	private void initFragments() {
		dotList = new ArrayList<ImageView>() ;
		dotA = (ImageView)findViewById(R.id.toolbarDotA);
		dotB = (ImageView)findViewById(R.id.toolbarDotB);
		dotC = (ImageView)findViewById(R.id.toolbarDotC);
		dotList.add(dotA);
		dotList.add(dotB);
		dotList.add(dotC);
		// The pager starts on page 0, so its dot is marked selected before any page change is
		// reported.
		dotList.get(0).setImageResource(R.drawable.dot_select);
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		playListFragment = new PlayListFragment(openUrl ,openParams) ;
		fragments.add(playListFragment);
		coverFragment = new CoverFragment();
		fragments.add(coverFragment);
		detailFragment = new DetailFragment();
		fragments.add(detailFragment);
		
		PlayerFragmentAdapter adapter = new PlayerFragmentAdapter(getSupportFragmentManager(), fragments);

		mPager = (ViewPager) findViewById(R.id.pager);
		// With three pages, a limit of 2 keeps every page attached while another is shown, so
		// update() calls reach pages the user is not viewing.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The bound 3 matches the three dots added above; every dot is reset before the
				// selected one is marked.
				for(int i = 0; i < 3; i++){
					dotList.get(i).setImageResource(R.drawable.dot_normal) ;
				}
				dotList.get(position).setImageResource(R.drawable.dot_select) ;
			}
		});
	}

	private void regReceiver() {
		// Register Receiver
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equalsIgnoreCase(Constants.CHANGE_ACTION)) {
					currentStory = playerManager.getCurrentStory();
					if (currentStory != null) {
						// A story change refreshes all three pages and the love button, then
						// resets the time labels and seek bar for the new story.
						coverFragment.update();
						detailFragment.update();
						playListFragment.update();
						String storyId = currentStory.getId();
						if (!application.isLovedStory(storyId)) {
							loveBtn.setBackgroundResource(R.drawable.love_btn_normal);
						} else {
							loveBtn.setBackgroundResource(R.drawable.love_btn_selected);
						}
						durationView.setText(currentStory.getTime_text());
						currentProgressView.setText("0:00");
						// The story duration is in seconds and the bar works in milliseconds, the
						// same unit as PROGRESS_ACTION; for example, 125 s gives a max of 125000.
						playSeekBar.setMax(currentStory.getDuration() * 1000);
					}
				}
				else if (action.equalsIgnoreCase(Constants.PLAY_ACTION)) {
					playBtn.setBackgroundResource(R.drawable.paus_btn_style);
					// Replaces the max set on story change with the value reported by the play
					// service, once it is connected.
					if (binder != null) {
						playSeekBar.setMax(binder.getDuration());
					}
				} else if (action.equalsIgnoreCase(Constants.PAUSE_ACTION)) {
					playBtn.setBackgroundResource(R.drawable.play_btn_style);
				} else if (action.equalsIgnoreCase(Constants.PROGRESS_ACTION)) {
					// Progress in milliseconds; 0 if the broadcast carries no "progress" extra.
					int progress = intent.getIntExtra("progress", 0);
					currentProgressView.setText(changeToSeconds(progress));
					playSeekBar.setProgress(progress);
				}
				else if (action.equalsIgnoreCase(Constants.CTR_EXIT_ACTION)) {
					// Sent by this screen's exit dialog, so choosing exit closes the player
					// whichever screen it came from.
					PlayerActivity.this.finish();
				}
				else if(action.equalsIgnoreCase(Constants.DOWNLOAD_STATE_CHANGE)){
					
					if(playListFragment != null){
						playListFragment.update();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.PLAY_ACTION);
		filter.addAction(Constants.PAUSE_ACTION);
		filter.addAction(Constants.CHANGE_ACTION);
		filter.addAction(Constants.PROGRESS_ACTION);
		filter.addAction(Constants.CTR_EXIT_ACTION);
		filter.addAction(Constants.DOWNLOAD_STATE_CHANGE) ;
		// Registered here from onResume and unregistered in onPause, so updates arrive only while
		// the screen is in front; a new receiver object is made on each resume.
		this.registerReceiver(receiver, filter);
		System.out.println("Reg Receiver");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The service is started before binding, so unbinding in onStop releases the connection
		// without ending a started service.
		initPlayerService();
		initDownloadService();
	}

	@Override
	public void onStop() {
		super.onStop();
		RestClient.cancel(getApplicationContext());
		// Unbinds the connection objects made in the last onStart, through the same application
		// context that bound them.
		getApplicationContext().unbindService(conn);
		getApplicationContext().unbindService(downloadConn);
	}

	@Override
	public void onResume() {
		super.onResume();
		regReceiver();
		
		// Broadcasts sent while paused were not received, so the story, love state, times and play
		// button are rebuilt from playerManager here.
		currentStory = playerManager.getCurrentStory() ;
		if (currentStory != null) {
			String storyId = currentStory.getId();
			if (!application.isLovedStory(storyId)) {
				loveBtn.setBackgroundResource(R.drawable.love_btn_normal);
			} else {
				loveBtn.setBackgroundResource(R.drawable.love_btn_selected);
			}
			durationView.setText(currentStory.getTime_text());
			currentProgressView.setText("0:00");
			// Same millisecond max as the CHANGE_ACTION branch; a later PLAY_ACTION replaces it
			// with the service's own duration.
			playSeekBar.setMax(currentStory.getDuration() * 1000);
		}
		if (playerManager.isPlaying()) {
			playBtn.setBackgroundResource(R.drawable.paus_btn_style);
		} else {
			playBtn.setBackgroundResource(R.drawable.play_btn_style);
		}
		
		if(detailFragment != null){
			detailFragment.update();
		}
		
		if(playListFragment != null){
			playListFragment.setOpenParams(openParams);
			playListFragment.setOpenUrl(openUrl) ;
		}
		// Each resume goes back to the play list page.
		mPager.setCurrentItem(0);
		
		MobclickAgent.onPageStart("PlayerActivity"); // 统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override 
	protected void onNewIntent(Intent newIntent){
		super.onNewIntent(newIntent);
		// Keeps getIntent() returning the latest intent when an existing instance is brought back
		// instead of a new one being created.
		this.setIntent(newIntent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(receiver);
		MobclickAgent.onPageEnd("PlayerActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy() ;
	}

	public IPlayOp getBinder() {
		return binder;
	}

	private PlayOpServiceConnection conn;

	private class PlayOpServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on PlayerService returning a binder that implements IPlayOp.
			binder = (IPlayOp) service;

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	private void initPlayerService() {
		conn = new PlayOpServiceConnection();
		Intent bindIntent = new Intent(this, PlayerService.class);
		this.startService(bindIntent);
		// Binding goes through the application context, which is why onStop unbinds through it
		// too.
		boolean flag = getApplicationContext().bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
		System.out.println("Bind Flag is " + flag + conn);
	}

	private DownloadOpServiceConnection downloadConn;

	private class DownloadOpServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (IDownloadOp) service;

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadBinder = null;
		}

	};

	private void initDownloadService() {
		downloadConn = new DownloadOpServiceConnection();
		Intent bindIntent = new Intent(this, DownloadService.class);
		this.startService(bindIntent);
		boolean flag = getApplicationContext().bindService(bindIntent, downloadConn, Context.BIND_AUTO_CREATE);
		System.out.println("Download Bind Flag is " + flag + downloadConn);
	}

	/*
	 * UMENG 统计事件
	 */
	private void UmengEvent(String eventId) {
		StoryBean story = playerManager.getCurrentStory();
		if(story != null){
			String storyId = "KS" + story.getId();
			Map<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("storyId", storyId);
			MobclickAgent.onEventValue(this, eventId, valueMap, 1);
		}

	}

	/*
	 * Control Tool Bar Initial
	 */
	private void initControlBar() {
		// Set Share Btn
		shareBtn = (Button) findViewById(R.id.toolbarShare);
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing needs both a connected service and a current story, otherwise a short
				// toast is shown.
				if (binder == null || playerManager.getCurrentStory() == null) {
					Toast.makeText(PlayerActivity.this, "当前没有播放故事", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(PlayerActivity.this, ShareActivity.class);
					UmengEvent("ShareBtnClick");
					startActivity(intent);
				}
			}
		});
		// Loved Btn 初始化会在onResume中
		
		loveBtn = (Button) findViewById(R.id.toolbarLove);
		loveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(binder == null || playerManager.getCurrentStory() == null){
					Toast.makeText(PlayerActivity.this, "当前没有播放故事", Toast.LENGTH_SHORT).show();
				} else {
					StoryBean story = playerManager.getCurrentStory();
					String storyId = story.getId();
					// Toggles the stored loved state, and the button background follows the new
					// state.
					if (application.isLovedStory(storyId)) {
						// 已经收藏则取消，按钮设置为普通
						application.removeLoveStory(storyId);
						loveBtn.setBackgroundResource(R.drawable.love_btn_normal);
						UmengEvent("RemoveLoveClick");
					} else {
						application.addLovedStory(storyId);
						loveBtn.setBackgroundResource(R.drawable.love_btn_selected);
						UmengEvent("LoveBtnClick");
					}
				}
			}
		});
		// Pre Btn
		preBtn = (Button) findViewById(R.id.preBtn);
		preBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (binder != null) {
					binder.prePlay();
					UmengEvent("PreBtnClick");
				}
			}
		});
		// Next Btn
		nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (binder != null) {
					binder.nextPlay();
					UmengEvent("NextBtnClick");
				}
			}
		});
		// Play&Paus Btn
		playBtn = (Button) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (binder == null) {
					return;
				}
				if (!binder.isPlaying()) {
					// When not playing, the item at the manager's current index is played through
					// the list call rather than a separate resume call.
					binder.playAItemInList(playerManager.currentIndexInList) ;
				} else {
					binder.pause();
				}
			}
		});
		// Seek Bar Listener
		playSeekBar = (SeekBar) findViewById(R.id.seekBar);
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeking happens once, when the finger lifts, not on every move of the thumb.
				int progress = seekBar.getProgress();
				currentProgressView.setText(changeToSeconds(progress));
				System.out.println("Change to Progress:" + progress);
				if (binder != null) {
					binder.setProgress(progress);
					UmengEvent("ChangeSlider");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for user drags and for setProgress from PROGRESS_ACTION alike, so the time
				// label tracks the bar either way.
				currentProgressView.setText(changeToSeconds(progress));
			}
		});
		// Text View Set
		currentProgressView = (TextView) findViewById(R.id.playtime);
		durationView = (TextView) findViewById(R.id.totaltime);
	}

	/**
	 * Integer division drops the leftover milliseconds, for example 125000 ms gives 125 s, then 2
	 * min and 5 s, shown as "2:05"; anything under 1000 ms shows "0:00".
	 */
	private String changeToSeconds(int milliSeconds) {
		int totalSeconds = milliSeconds / 1000;
		int min = totalSeconds / 60;
		int sec = totalSeconds % 60;
		return String.format("%d:%02d", min, sec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false ;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	public void addDownloadTask(StoryBean story){
		// Until the download service has connected, downloadBinder is null and the tap does nothing.
		if (downloadBinder != null) {
			downloadBinder.addATask(new DownloadTask(story)) ;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True marks the back key as handled, so the default back action does not run and only the
		// dialog's buttons decide what happens.
		boolean flag = true ;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			final ExitDialog dialog = new ExitDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)) ;
			dialog.show();
			dialog.cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			// Closes only this screen; no call here stops the services started in onStart.
			dialog.minBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					PlayerActivity.this.finish(); 
				}
			});
			// Broadcasts CTR_EXIT_ACTION, which this activity's own receiver handles by finishing
			// it.
			dialog.exitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					Intent intent = new Intent() ;
					intent.setAction(Constants.CTR_EXIT_ACTION) ;
					sendBroadcast(intent) ;
				}
			});
		}else{
			flag = super.onKeyDown(keyCode, event) ;
		}
		return flag ;
	}

}
