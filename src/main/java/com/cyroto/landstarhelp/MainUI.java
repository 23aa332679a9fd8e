/*
 * Callbacks through which the expansion file controller reports progress, results and download
 * prompts.
 */
package com.cyroto.landstarhelp;

import android.support.annotation.NonNull;

public interface MainUI {
    void setStatus(boolean isSuccess, @NonNull String message);

    void updateProgressMsg(@NonNull String message);

    void confirmDownload();
}
