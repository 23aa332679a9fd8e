package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Play downloader library's progress report, in bytes.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
