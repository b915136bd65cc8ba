/*
 * Callbacks a DownloadManager run uses to report start, progress, finish, failure and
 * cancellation.
 */
package com.beldelin.soupdate;

public interface DownloadListener {
    void OnStart();
    void OnLoading(long totalsize, long curLoadSize, String curfile);
    void OnDone();
    void OnErr(Exception e);
    void OnCancel();
}
