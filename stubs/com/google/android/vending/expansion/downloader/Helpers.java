/*
 * States map to texts by plain array index, so a state outside 1 to 16 throws
 * ArrayIndexOutOfBoundsException, unlike the library, whose switch gives an unknown-state text.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

/**
 * Stand-in for the Play downloader library's helpers: the expansion file's name and place, and a
 * text for each download state.
 */
public class Helpers {
    /**
     * Indexed by state - 1, in IDownloaderClient's order.
     */
    private static final int[] STATE_TEXTS = {
            R.string.state_idle,
            R.string.state_fetching_url,
            R.string.state_connecting,
            R.string.state_downloading,
            R.string.state_completed,
            R.string.state_paused_by_request,
            R.string.state_paused_wifi_disabled_need_cellular_permission,
            R.string.state_paused_need_cellular_permission,
            R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_wifi,
            R.string.state_paused_roaming,
            R.string.state_paused_sdcard_unavailable,
            R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url,
            R.string.state_failed_canceled,
            R.string.state_failed
    };

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName()
                + "/" + fileName;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        return STATE_TEXTS[state - 1];
    }
}
