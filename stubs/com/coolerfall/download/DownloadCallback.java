/*
 * Stand-in for the download library's DownloadCallback, which no registry here serves. Every
 * method is called on the main thread.
 */
package com.coolerfall.download;

public abstract class DownloadCallback {

    public abstract void onStart(int downloadId, long totalBytes);

    public abstract void onProgress(int downloadId, long bytesWritten, long totalBytes);

    public abstract void onSuccess(int downloadId, String filePath);

    public abstract void onFailure(int downloadId, int statusCode, String errMsg);
}
