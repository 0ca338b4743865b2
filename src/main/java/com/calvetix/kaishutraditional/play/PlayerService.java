/*
 * Exposes the shared PlayerManager to bound clients through a binder that implements IPlayOp. A
 * receiver registered in onCreate maps the CTR_ broadcasts from notification buttons onto the same
 * binder calls. Audio focus is handled too: focus is requested before each play, playback pauses
 * on loss, and it resumes on regain only when a transient loss caused the pause.
 */
package com.calvetix.kaishutraditional.play;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import com.calvetix.kaishutraditional.model.Constants;

public class PlayerService extends Service  {
  PlayOpBinder binder;
  PlayerManager manager;
  BroadcastReceiver receiver;
  
  AudioManager mAudioManager;
  /**
   * True only when playback was paused by a transient focus loss; only then does regaining focus
   * resume it.
   */
  boolean mPausedByTransientLossOfFocus;
  AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    manager = PlayerManager.getInstance(getApplicationContext());
    binder = new PlayOpBinder();
    initReceiver();
    
    mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
      public void onAudioFocusChange(int focusChange) {
          switch (focusChange) {
          case AudioManager.AUDIOFOCUS_GAIN:
              // Resuming goes through playAItemInList, so a prepared current story resumes without
              // reloading and focus is requested again.
              if (!binder.isPlaying() && mPausedByTransientLossOfFocus) {
                  mPausedByTransientLossOfFocus = false;
                  int index = manager.currentIndexInList;
                  binder.playAItemInList(index);
              }
              break;
          // A permanent loss clears the flag, so a later gain will not restart playback.
          case AudioManager.AUDIOFOCUS_LOSS:
              if (binder.isPlaying()) {
                  mPausedByTransientLossOfFocus = false;
                  binder.pause();
              }
              break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          // Ducking is treated the same as a transient loss: playback pauses rather than lowering
          // volume.
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              if (binder.isPlaying()) {
                  mPausedByTransientLossOfFocus = true;
                  binder.pause();
              }
              break;
          }
      };
    };
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The start intent's action is read but not acted on; START_NOT_STICKY means the system does
    // not recreate the service after killing it.
    @SuppressWarnings("unused")
    String action = intent.getAction();
    
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Undoes the registration made in initReceiver and gives up audio focus held for playback.
    unregisterReceiver(receiver);
    
    mAudioManager.abandonAudioFocus(mAudioFocusListener);
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    System.out.println("Service on Bind");
    return binder;
  }

  private void initReceiver() {
    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        if (binder != null) {
        String action = intent.getAction();
  
        // Plays the current index, which for a prepared current story resumes instead of
        // reloading.
        if (action.equalsIgnoreCase(Constants.CTR_PLAY_ACTION)) {
          int index = manager.currentIndexInList;
          binder.playAItemInList(index);
        }
        if (action.equalsIgnoreCase(Constants.CTR_PAUSE_ACTION)) {
          binder.pause();
        }
        if (action.equalsIgnoreCase(Constants.CTR_PRE_ACTION)) {
          binder.prePlay();
        }
        if (action.equalsIgnoreCase(Constants.CTR_NEXT_ACTION)) {
          binder.nextPlay();
        }
        // Releases the player and clears notifications; stopSelf then leads to onDestroy, which
        // unregisters this receiver and abandons focus.
        if (action.equalsIgnoreCase(Constants.CTR_EXIT_ACTION)) {
          manager.exit();
          stopSelf();
        }
      
        }
      }
      
    };
    
    IntentFilter filter = new IntentFilter();

    filter.addAction(Constants.CTR_PLAY_ACTION);
    filter.addAction(Constants.CTR_PAUSE_ACTION);
    filter.addAction(Constants.CTR_PRE_ACTION);
    filter.addAction(Constants.CTR_NEXT_ACTION);
    filter.addAction(Constants.CTR_EXIT_ACTION);
    
    registerReceiver(receiver, filter);
    
  }
  
  /**
   * Only playAItemInList requests audio focus; the other calls forward straight to the manager.
   */
  private class PlayOpBinder extends Binder implements IPlayOp {

    @Override
    public void setAItemInList(int index) {
      manager.setAItemInList(index);
    }

    @Override
    public void playAItemInList(int index) {
      // Asks for long-term music focus before every play request, including resumes.
      mAudioManager.requestAudioFocus(mAudioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
      manager.playAItemInList(index);
    }

    @Override
    public boolean isPlaying() {
      return manager.isPlaying();
    }

    @Override
    public void pause() {
      manager.pause();
    }

    @Override
    public void setProgress(int sp) {
      // Seeks only when a story is current; the manager further drops the seek unless the player
      // is prepared.
      if (manager.getCurrentStory() != null) {
        manager.seekTo(sp);
      }
    }

    @Override
    public int getDuration() {
      // Returns 0 when no story is current; the manager also returns 0 while the item is loading.
      if (manager.getCurrentStory() != null) {
        return manager.getDuration();
      }
      else {
        return 0;
      }
    }

    @Override
    public void prePlay() {
      manager.playPre();
    }

    @Override
    public void nextPlay() {
      manager.playNext();
    }
    
  }
}
