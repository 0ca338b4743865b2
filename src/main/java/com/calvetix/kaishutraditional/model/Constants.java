/*
 * Holds the broadcast action strings shared by the player and its controls. PLAY, PAUSE, CHANGE
 * and PROGRESS report player events to listeners. The CTR_ actions carry notification button
 * commands to the player service. DOWNLOAD_STATE_CHANGE is the download counterpart.
 */
package com.calvetix.kaishutraditional.model;

public class Constants {
  public static String PLAY_ACTION = "com.calvetix.play";
  public static String PAUSE_ACTION = "com.calvetix.pause";
  public static String CHANGE_ACTION = "com.calvetix.change";
  /**
   * PlayerManager sends this every 500 ms while playing or paused, with the position in
   * milliseconds under the extra "progress".
   */
  public static String PROGRESS_ACTION = "com.calvetix.progress";
  /**
   * PlayerService registers a receiver for the play, pause, pre, next and exit commands.
   */
  public static String CTR_PLAY_ACTION="com.calvetix.ctr_play";
  public static String CTR_PAUSE_ACTION="com.calvetix.ctr_pause";
  public static String CTR_PRE_ACTION="com.calvetix.ctr_pre";
  public static String CTR_NEXT_ACTION="com.calvetix.ctr_next";
  public static String CTR_EXIT_ACTION="com.calvetix.ctr_exit";
  public static String CTR_CLOSE_ACTION="com.calvetix.ctr_close";
  public static String DOWNLOAD_STATE_CHANGE = "com.calvetix.download_change";
}
