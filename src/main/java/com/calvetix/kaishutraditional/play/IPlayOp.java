/*
 * Declares the playback controls a bound client can call: select or play a list index, pause,
 * seek, read the duration and step through the list.
 */
package com.calvetix.kaishutraditional.play;

public interface IPlayOp {
  public void setAItemInList(int index);
  public void playAItemInList(int index);
  public boolean isPlaying();
  public void pause();
  public void setProgress(int sp);
  public int getDuration();
  public void prePlay();
  public void nextPlay();
}
