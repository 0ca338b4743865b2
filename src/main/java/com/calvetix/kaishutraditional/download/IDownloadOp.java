/*
 * Declares download operations: queue a task and look up a story's local file path.
 */
package com.calvetix.kaishutraditional.download;

public interface IDownloadOp {
  public void addATask(DownloadTask dTask);
  public String getLocalPath(String story_id);
}
