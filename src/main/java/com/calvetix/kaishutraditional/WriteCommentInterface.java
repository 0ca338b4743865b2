package com.calvetix.kaishutraditional;

/**
 * Callback that opens the comment editor for a story.
 */
public interface WriteCommentInterface {
	public void writeComment(String storyId);
}
