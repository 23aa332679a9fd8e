package com.cyroto.landstarhelp;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's download service for its expansion file.
 */
public class LandStarDownloaderService extends DownloaderService {
}
