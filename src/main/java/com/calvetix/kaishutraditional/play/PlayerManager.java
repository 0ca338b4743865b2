/*
 * Drives audio playback of a story playlist through one MediaPlayer at a time, held by a single
 * shared instance. playAItem resets the player, then picks either a downloaded file or the story's
 * media URL and prepares it asynchronously. onPrepared starts playback, and onCompletion moves to
 * the next item. currentState gates which MediaPlayer calls are made, so duration, seek and stop
 * only reach a prepared player. Alongside playback, a handler task broadcasts the position every
 * 500 ms. Play, pause and change events are broadcast, and a status-bar notification is kept up to
 * date; its buttons send CTR_ broadcasts that PlayerService turns back into calls here.
 */
package com.calvetix.kaishutraditional.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.calvetix.kaishutraditional.EntranceActivity;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.download.DownloadManager;
import com.calvetix.kaishutraditional.model.Constants;
import com.calvetix.kaishutraditional.model.StoryBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Acts as the completion and prepared listener of every MediaPlayer it creates; attachListener
 * registers it on each new player.
 */
public class PlayerManager implements MediaPlayer.OnCompletionListener, 
      MediaPlayer.OnPreparedListener {
  private MediaPlayer player;
  private Context context;
  public ArrayList<StoryBean> playList;
  public Integer currentIndexInList;
  /**
   * Null until the first reset or preparation; null counts as neither prepared nor playing.
   */
  PlayState currentState;
  Handler playTimeHandler;
  Runnable playTimeThread;
  private DownloadManager downloadManager;
  RemoteViews views;
  private StoryBean currentStory;
  /**
   * Backs a local-file data source. It stays open while the player reads from its descriptor and
   * is closed only in resetPlayer.
   */
  FileInputStream stream;
  private static PlayerManager instance;
  
  /**
   * The context from the first call is kept for the life of the instance; contexts passed later
   * are ignored.
   */
  public static PlayerManager getInstance(Context inputContext) {
    if (instance == null) {
      instance = new PlayerManager(inputContext);
      System.out.println("New PlayerManager()");
    }
    return instance;
  }

  /**
   * Returns 0 until the player is prepared; for example, while an item is still loading (BLANK),
   * callers get 0, not the media length.
   */
  public int getDuration() {
    if (isPrepared()) {
      return player.getDuration();
    }
    else {
      return 0;
    }
  }
  
  /**
   * The states in which the player holds a prepared source.
   */
  private boolean isPrepared() {
    return currentState == PlayState.PLAYING 
          || currentState == PlayState.PREPARED
          || currentState == PlayState.PAUSING;
  }
  
  /**
   * Seeks in the states where getDuration asks the player; a seek is dropped while the item is
   * still loading.
   */
  public void seekTo(int sp) {
    if (isPrepared()) {
      player.seekTo(sp);
    }
  }
  
  public StoryBean getCurrentStory() {
    return currentStory;
  }
  
  public void setCurrentStory(StoryBean inputStory) {
    currentStory = inputStory;
  }
  
  /**
   * Replaces the contents of the existing list object, so anyone holding playList sees the new
   * items; currentIndexInList is left as it was.
   */
  public void setPlayList(ArrayList<StoryBean> inputList) {
    playList.clear();
    playList.addAll(inputList);
  }
  
  /**
   * The MediaPlayer made here is released by the first resetPlayer call, which every load goes
   * through. Progress polling starts immediately.
   */
  private PlayerManager(Context inputContext) {
    player = new MediaPlayer();
    context = inputContext;
    playList = new ArrayList<StoryBean>();
    currentIndexInList = 0;
    downloadManager = DownloadManager.getInstance(inputContext);
    playTimeHandler = new Handler();
    // Reposts itself every 500 ms on the handler created with this object, so polling runs until
    // resetPlayer removes it.
    playTimeThread = new Runnable() {
      public void run() {
          // get the current timeStamp from mediaPlayer
          // broadcast the timestamp
          
          if (currentState == PlayState.PLAYING 
                || currentState == PlayState.PAUSING) {
            int sp = player.getCurrentPosition();
                Intent intent = new Intent();
                intent.setAction(Constants.PROGRESS_ACTION);
                intent.putExtra("progress", sp);
                context.sendBroadcast(intent);
          }
          playTimeHandler.postDelayed(this, 500);
      }
    };
    // Removing first keeps at most one chain of the polling task queued; playAItem does the same
    // before reposting.
    playTimeHandler.removeCallbacks(playTimeThread);
    playTimeHandler.post(playTimeThread);
  }
  
  public void playAItem(StoryBean story) {

    // The same id, compared case-insensitively, resumes the existing player once it has been
    // prepared. After setAItemInList the player is null, and while it loads the state is BLANK, so
    // the same story then takes the full load path below.
    if (currentStory != null 
          && story.getId().equalsIgnoreCase(currentStory.getId())
          && player != null && currentState != PlayState.BLANK) {
      play();
    }
    else {
      currentStory = story;
      try {
        resetPlayer();
          player = new MediaPlayer();
          // An empty path or a missing file falls back to streaming from the story's media URL.
          String localPath = downloadManager.getLocalPath(story.getId());

          if (localPath.length() > 0 && new File(localPath).exists()) {
            System.out.println("Play from localPath " + localPath);
            // Held in the field rather than a local so the descriptor stays valid after this
            // method returns.
            stream = new FileInputStream(localPath);
            player.setDataSource(stream.getFD());
          }
          else {
            player.setDataSource(story.getMedia_url());
          }
          
          // Returns at once; onPrepared later marks the item PREPARED and starts it. Until then
          // currentState stays BLANK.
          player.prepareAsync();
        attachListener();
        // Tells listeners the current story has changed before any audio starts.
        sendChangeAction();
        // resetPlayer stopped polling, so it is restarted for the new item.
        playTimeHandler.removeCallbacks(playTimeThread);
        playTimeHandler.post(playTimeThread);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Assumes a prepared player; it is reached from onPrepared and from the resume branch of
   * playAItem.
   */
  public void play() {
    player.start();
    currentState = PlayState.PLAYING;
    sendPlayAction();
  }
  
  /**
   * Sets BLANK and stops progress polling. Polling resumes only when playAItem posts it again. The
   * player is stopped only when it has been prepared, the states where stop() is allowed.
   */
  private void resetPlayer() {
    // Read before currentState is overwritten, because isPrepared depends on it.
    boolean prepared = isPrepared();
    currentState = PlayState.BLANK;
    playTimeHandler.removeCallbacks(playTimeThread);
    
    if (player != null) {
      if (prepared) {
        player.stop();
      }
      // After release the field is nulled, so the next load must create a fresh MediaPlayer, as
      // playAItem does.
      player.reset();
      player.release();
      player = null;
    }
    
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      stream = null;
    }
  }
  
  /**
   * Releases the player and removes the app's notifications; currentStory stays set, but with the
   * player gone, playing it again takes the full load path.
   */
  public void exit() {
    resetPlayer();
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) context
        .getSystemService(ns);
    mNotificationManager.cancelAll();
  }
  
  /**
   * An index at or past the end of the list is ignored, and currentIndexInList keeps its old
   * value.
   */
  public void playAItemInList(int index) {
    if (index < playList.size()) {
      currentIndexInList = index;
      StoryBean story = playList.get(index);
      playAItem(story);
    }
  }
  
  /**
   * Acts only when no story is current yet. It selects the item and announces the change without
   * playing, and it leaves the player released, so a later play loads it.
   */
  public void setAItemInList(int index) {
    if (index < playList.size() && currentStory == null) {
      currentIndexInList = index;
      StoryBean story = playList.get(index);
      currentStory = story;
      resetPlayer();
      sendChangeAction();
    } 
  }
  
  /**
   * Example: with 3 items at index 2, 2 + 1 < 3 fails, so nothing plays and false is returned.
   */
  public boolean playNext() {
    boolean moved = false;
    if (currentIndexInList + 1 < playList.size()) {
      currentIndexInList++;
      playAItemInList(currentIndexInList);
      moved = true;
    }
    
    return moved;
  }
  
  /**
   * At index 0 nothing changes and false is returned; otherwise the previous item is loaded or
   * resumed.
   */
  public boolean playPre() {
    boolean moved = false;
    
    if (currentIndexInList > 0) {
      currentIndexInList--;
      playAItemInList(currentIndexInList);
      moved = true;
    }
    
    return moved;
  }
  
  /**
   * Acts only in PLAYING; in any other state the call does nothing and sends no broadcast.
   */
  public void pause() {
    if (isPlaying()) {
      player.pause();
      currentState = PlayState.PAUSING;
      sendPauseAction();
    }
  }
  
  public boolean isPlaying() {
    return (currentState == PlayState.PLAYING);
  }

  /**
   * Advances through the list; after the last item playNext finds no next item, so nothing more is
   * played.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    playNext();
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    currentState = PlayState.PREPARED;
    play();
  }

  private void attachListener() {
    player.setOnCompletionListener(this);
    player.setOnPreparedListener(this);
  }
  
  /**
   * updateNotification runs after the state change, so the notification button shows pause.
   */
  private void sendPlayAction() {
    // start updating notification
    Intent intent = new Intent();
    intent.setAction(Constants.PLAY_ACTION);
    context.sendBroadcast(intent);
    updateNotification();
  }
  
  private void sendChangeAction() {
    Intent intent = new Intent();
    intent.setAction(Constants.CHANGE_ACTION);
    context.sendBroadcast(intent);
  }
  
  private void sendPauseAction() {
    // start updating notification
    Intent intent = new Intent();
    intent.setAction(Constants.PAUSE_ACTION);
    context.sendBroadcast(intent);
    updateNotification();
  }
  
  /**
   * Returns null when the response is not HTTP 200 or when any exception is thrown. Both connect
   * and read time out after 10 s. It blocks, so updateNotification calls it from a worker thread.
   */
  public InputStream getImageStream(String path) {
    InputStream is = null;
    try {
      URL url = new URL(path);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setReadTimeout(10000);
      conn.setConnectTimeout(10000);
      conn.setRequestMethod("GET");

      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        is = conn.getInputStream();
        return is;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return is;
  }
  
  /**
   * Always posts under id 1, so each call replaces the previous player notification. Tapping it
   * opens EntranceActivity; dismissing it sends CTR_EXIT_ACTION, which PlayerService handles by
   * exiting and stopping itself.
   */
  private void replaceNotification(RemoteViews views, String tickerInfo) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) context
        .getSystemService(ns);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
        context);
    
    Intent activityIntent = new Intent(context, EntranceActivity.class);
    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, 
          new Intent(Constants.CTR_EXIT_ACTION), 
          PendingIntent.FLAG_UPDATE_CURRENT);

    mBuilder.setContent(views)
        .setWhen(System.currentTimeMillis())
        .setTicker(tickerInfo)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setOngoing(false).setContentIntent(contentIntent)
        .setDeleteIntent(deleteIntent)
        .setSmallIcon(R.drawable.status_bar_icon);

    Notification notify = mBuilder.build();
    mNotificationManager.notify( 1, notify);
  }

  /**
   * Builds fresh views for the current story. It posts them at once without a cover, and a worker
   * thread later fetches the cover and reposts.
   */
  private void updateNotification() {
    final StoryBean story = getCurrentStory();
    views = new RemoteViews(context.getPackageName(),
        R.layout.player_status_bar);
    views.setTextViewText(R.id.statusbar_trackname, 
        story.getName());

    
    final String tickerInfo = "正在播放" + story.getName();

    // While playing, the button shows pause and sends CTR_PAUSE_ACTION; otherwise it shows play
    // and sends CTR_PLAY_ACTION.
    if (isPlaying()) {
      views.setImageViewResource(R.id.statusbar_playBtn, R.drawable.status_pause);
      views.setOnClickPendingIntent(R.id.statusbar_playBtn, pause_PendingIntent());
    }
    else {
      views.setImageViewResource(R.id.statusbar_playBtn, R.drawable.status_play);
      views.setOnClickPendingIntent(R.id.statusbar_playBtn, play_PendingIntent());
    }
    views.setOnClickPendingIntent(R.id.statusbar_next, next_PendingIntent());
    views.setOnClickPendingIntent(R.id.statusbar_close, close_PendingIntent());
    // The worker keeps this call's views and posts them only while no later call has replaced them.
    final RemoteViews storyViews = views;
    
    new Thread(new Runnable() {
      public void run() {
        Bitmap rawBitmap = BitmapFactory.decodeStream(getImageStream(story.getIcon_url()));
        if (rawBitmap != null && storyViews == views) {
        // The cover is scaled to a fixed 120 by 120 pixels, whatever the source size.
        final int WX_THUMB_SIZE = 120;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(rawBitmap, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
        storyViews.setImageViewBitmap(R.id.statusbar_cover, thumbBmp);
        replaceNotification(storyViews, tickerInfo);
        }
      }
    }).start();

    // Posted before the cover arrives, so the notification does not wait on the network.
    replaceNotification(views, tickerInfo);
  }

  /**
   * Every button uses request code 0, but each has a different action, so each gets its own
   * PendingIntent.
   */
  private PendingIntent close_PendingIntent() {
    Intent intent = new Intent(Constants.CTR_EXIT_ACTION);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    return pendingIntent;
  }
  
  private PendingIntent pre_PendingIntent() {
    Intent intent = new Intent(Constants.CTR_PRE_ACTION);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    return pendingIntent;
  }
  
  private PendingIntent pause_PendingIntent() {
    Intent intent = new Intent(Constants.CTR_PAUSE_ACTION);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    return pendingIntent;
  }
  
  private PendingIntent next_PendingIntent() {
    Intent intent = new Intent(Constants.CTR_NEXT_ACTION);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    return pendingIntent;
  }
  
  private PendingIntent play_PendingIntent() {
    Intent intent = new Intent(Constants.CTR_PLAY_ACTION);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    return pendingIntent;
  }
}
