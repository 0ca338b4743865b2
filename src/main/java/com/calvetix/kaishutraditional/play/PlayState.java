/*
 * States the player manager tracks; BLANK is set on reset and while a new item loads.
 */
package com.calvetix.kaishutraditional.play;

public enum PlayState {
  BLANK,
  PLAYING,
  PAUSING,
  STOP,
  PREPARED
}
