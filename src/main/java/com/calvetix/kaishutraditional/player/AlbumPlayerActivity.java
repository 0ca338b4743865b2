/*
 * A PlayerActivity subclass that adds no fields or methods of its own.
 */
package com.calvetix.kaishutraditional.player;

public class AlbumPlayerActivity extends PlayerActivity{
}
