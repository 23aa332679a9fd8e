/*
 * Installs the help content in a fixed chain. First it deletes and recreates the LsHelp folder on
 * the first SD card path and calls AssetsManager.InitCopyRes. Then, if each listed expansion file
 * is already on disk, it checks every zip entry's CRC and extracts the entries that AssetsManager
 * maps to a path; otherwise it asks the UI to confirm a download. Downloads run through the Play
 * expansion downloader library, whose client stub feeds state and progress callbacks back here,
 * and a completed download re-enters the same validate-then-extract chain. Results reach the
 * screen only through MainUI, and a failed validation or extraction deletes the expansion files so
 * the next attempt starts from scratch.
 */
package com.cyroto.landstarhelp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * 1、客户端服务类 构造 DownloaderClientMarshaller.CreateStub
 * 2、DownloaderClientMarshaller.startDownloadServiceIfRequired 检测扩展文件，没下载则调起客户端，直接下载
 * 3、或者用户主动调用下载
 * 4、检测下载的APK文件
 */

class ExpansionFileController implements IDownloaderClient {
    /**
     * 主扩展文件：版本号与文件大小
     */
    private static final XAPKFile[] XAPKS = new XAPKFile[]{
            new XAPKFile(true, 18, 148561974L)
    };

    /**
     * Client-side stub the downloader service calls back through; onStart and onStop tie its
     * binding to the hosting activity.
     */
    private IStub mDownloaderClientStub;

    private Activity mContext;
    private MainUI mMainUI;
    /**
     * Proxy to the download service; stays null until onServiceConnected runs, which is why the
     * pause and resume requests check it first.
     */
    private IDownloaderService mRemoteService;

    public ExpansionFileController(Activity context, MainUI mainUI) {
        this.mContext = context;
        this.mMainUI = mainUI;

        // Registers this object as the callback target for LandStarDownloaderService; binding
        // happens later, in onStart or downloadExpansionFile.
        this.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LandStarDownloaderService.class);
    }

    /**
     * 安装/解压 Assets文件夹 的文件
     */
    public void install() {
        unZipAssetFile();
    }

    /**
     * 下载扩展文件
     */
    public void download() {
        // When every listed file already exists, the download is skipped and CRC validation starts
        // directly, which then leads to extraction.
        if (!expansionFilesDelivered()) {
            downloadExpansionFile();
        } else {
            validateXAPKZipFiles();
        }
    }

    /**
     * Returns true only when the save path built from each XAPKS entry exists; size and content
     * are left to validateXAPKZipFiles.
     */
    private boolean expansionFilesDelivered() {
        for (XAPKFile xf : XAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            File file = new File(Helpers.generateSaveFileName(mContext, fileName));
            if (!file.exists()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes whichever listed files are present so a bad or half-used zip is fetched again next
     * time; the result of delete is ignored.
     */
    private void deleteExpansionFiles() {
        for (XAPKFile xf : XAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            File file = new File(Helpers.generateSaveFileName(mContext, fileName));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void downloadExpansionFile() {
        try {
            if (null != mDownloaderClientStub) {
                // Dropping and re-binding the stub ensures it is connected before the service is
                // started and begins sending state callbacks.
                mDownloaderClientStub.disconnect(mContext);
                mDownloaderClientStub.connect(mContext);
            }

            Intent launchIntent = mContext.getIntent();
            // The notification relaunches this same activity class with the launching intent's
            // action and categories. NEW_TASK together with CLEAR_TOP reuses the task and clears
            // anything above an existing instance.
            Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            // The library starts the service only if it finds something missing.
            // NO_DOWNLOAD_REQUIRED here means it saw nothing to fetch even though a file was
            // absent, so it is reported as a start failure.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent,
                    LandStarDownloaderService.class);
            if (DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED == startResult) {
                mMainUI.setStatus(false, mContext.getString(R.string.start_download_failed));
            }
        } catch (Exception e) {
            // Any exception while binding or starting ends in the same start_download_failed
            // status.
            e.printStackTrace();
            mMainUI.setStatus(false, mContext.getString(R.string.start_download_failed));
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Runs once the stub binds: builds the service proxy and gives it the stub's messenger, so
        // state and progress updates flow back to this object.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Terminal means the download stopped without finishing. Idle, connecting, fetching URL,
        // downloading and completed keep it running; every other state, including unknown ones
        // through default, is terminal.
        boolean terminalState = true;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                terminalState = false;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                terminalState = false;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                terminalState = false;
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                terminalState = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                terminalState = true;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                terminalState = true;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                terminalState = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                terminalState = true;
                break;

            default:
                terminalState = true;
                break;
        }

        if (terminalState) {
            // Only these four pauses are resolved without the user, and two of them arrive through
            // the default branch. Any other terminal state, such as roaming, SD card unavailable
            // or failed, is shown using the library's message for that state.
            if (IDownloaderClient.STATE_PAUSED_NEED_WIFI == newState ||
                    IDownloaderClient.STATE_PAUSED_WIFI_DISABLED == newState ||
                    IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION == newState ||
                    IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION == newState) {
                // Allow downloading over cellular and continue without asking the user
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
            } else {
                mMainUI.setStatus(false, mContext.getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
            }
        } else if (IDownloaderClient.STATE_COMPLETED == newState) {
            // A finished download goes through the same validate-then-extract chain as files that
            // were already on disk.
            validateXAPKZipFiles();
        }

    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Multiplying before dividing keeps integer precision: 3 of 8 bytes gives 300 / 8 = 37,
        // whereas dividing first would give 0.
        long percent = progress.mOverallProgress * 100 / progress.mOverallTotal;

        mMainUI.updateProgressMsg(mContext.getString(R.string.downloading) + percent + "%");
    }

    /**
     * Runs off the UI thread. It recomputes a CRC32 over every entry's uncompressed bytes and
     * compares it with the stored value; success moves on to unZipExpansionFile, failure deletes
     * the files and reports text_validation_failed.
     */
    private void validateXAPKZipFiles() {
        AsyncTask<Object, Void, Boolean> validationTask = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mMainUI.updateProgressMsg(mContext.getString(R.string.helpInstallIng));
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : XAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
                    fileName = Helpers.generateSaveFileName(mContext, fileName);
                    ZipResourceFile zrf;
                    // Buffer of 262144 bytes, reused for every entry of this file.
                    byte[] buf = new byte[1024 * 256];
                    DataInputStream dis = null;
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                        /**
                         * Calculate a CRC for every file in the
                         * Zip file, comparing it to what is stored in
                         * the Zip directory. Note that for compressed
                         * Zip files we must extract the contents to
                         * do this comparison.
                         */
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            // Entries whose stored CRC is -1 are skipped unchecked.
                            if (-1 != entry.mCRC32) {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                try {
                                    dis = new DataInputStream(
                                            zrf.getInputStream(entry.mFileName));

                                    while (length > 0) {
                                        // Hashes at most one buffer per pass. A 614400-byte entry
                                        // is read as 262144, 262144 and 90112 bytes. readFully
                                        // demands the whole chunk, so a short stream throws and
                                        // the outer catch fails validation.
                                        int seek = (int) (length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                    }

                                    if (crc.getValue() != entry.mCRC32) {
                                        Log.e("LVLDL",
                                                "CRC does not match for entry: "
                                                        + entry.mFileName);
                                        Log.e("LVLDL",
                                                "In file: " + entry.getZipFileName());

                                        // The first mismatch fails everything; later entries and
                                        // files are not checked, and the finally block still
                                        // closes the stream.
                                        return false;
                                    }
                                } finally {
                                    if (dis != null) {
                                        try {
                                            dis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Failing to open the zip or read an entry counts as invalid, so
                        // onPostExecute deletes the files.
                        e.printStackTrace();
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // onPostExecute runs on the UI thread, so MainUI is updated directly from here.
                if (result) {
                    unZipExpansionFile();
                } else {
                    deleteExpansionFiles();
                    mMainUI.setStatus(false, mContext.getString(R.string.text_validation_failed));
                }
            }
        };
        validationTask.execute(new Object());
    }


    /**
     * Copies expansion zip entries to the paths AssetsManager chooses. It reports success, or on
     * any error deletes the expansion files and reports unzip_failed.
     */
    private void unZipExpansionFile() {
        AsyncTask<Object, Void, Boolean> unZipTask = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mMainUI.updateProgressMsg(mContext.getString(R.string.helpInstallIng));
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : XAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
                    fileName = Helpers.generateSaveFileName(mContext, fileName);
                    ZipResourceFile zrf;
                    byte[] buf = new byte[1024];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();

                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            BufferedInputStream bis = null;
                            BufferedOutputStream bos = null;
                            try {
                                // Entries with a null or empty mapped path are skipped, so only
                                // entries AssetsManager maps are written.
                                String unZipFilePath = AssetsManager.getUnZipFilePath(entry.mFileName);
                                if (!TextUtils.isEmpty(unZipFilePath)) {                                //不为空
                                    bis = new BufferedInputStream(zrf.getInputStream(entry.mFileName));
                                    bos = new BufferedOutputStream(new FileOutputStream(unZipFilePath));

                                    // Copies until read returns -1 at end of stream.
                                    // FileOutputStream opens without append, so an existing target
                                    // file is overwritten.
                                    int count = bis.read(buf);
                                    while (count > 0) {
                                        bos.write(buf, 0, count);
                                        count = bis.read(buf);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // One bad entry aborts the whole run. Files already written stay,
                                // but the zip is deleted in onPostExecute, so the next run
                                // downloads again.
                                return false;
                            } finally {
                                // Closing bos flushes its buffered tail to disk.
                                try {
                                    if (null != bis) {
                                        bis.close();
                                    }
                                    if (null != bos) {
                                        bos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    // The message stays empty on success because setStatus shows the install tips
                    // instead.
                    mMainUI.setStatus(true, "");
                } else {
                    deleteExpansionFiles();
                    mMainUI.setStatus(false, mContext.getString(R.string.unzip_failed));
                }
            }
        };
        unZipTask.execute(new Object());
    }

    /**
     * First step of every install and reload. It recreates the help folder, calls
     * AssetsManager.InitCopyRes, then continues with the expansion file or asks for a download.
     */
    private void unZipAssetFile() {
        AsyncTask<Object, Void, Boolean> unZipTask = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mMainUI.updateProgressMsg(mContext.getString(R.string.helpInstallIng));
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    //删除目录
                    String strSDCardPath = UtilSDCardManager.GetFirstSDCardPath();
                    // An existing folder is removed and made fresh, so files from an earlier
                    // install do not survive.
                    String strLSHelpPath = strSDCardPath + "LsHelp/";

                    if (UtilSDCardManager.IsExisted(strLSHelpPath)) {
                        UtilSDCardManager.deleteFolder(strLSHelpPath);
                    }
                    UtilSDCardManager.CreateFolder(strLSHelpPath);

                    //解压文件
                    AssetsManager.InitCopyRes();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    // A present expansion file is validated and extracted now. Otherwise the asset
                    // step alone counts as success and the user is asked whether to download.
                    if (expansionFilesDelivered()) {
                        validateXAPKZipFiles();
                    } else {
                        mMainUI.setStatus(true, "");
                        mMainUI.confirmDownload();
                    }
                } else {
                    mMainUI.setStatus(false, mContext.getString(R.string.unzip_failed));
                }
            }
        };

        unZipTask.execute(new Object());
    }

    /**
     * Must be called from the activity's onStart so the stub binds while the screen is visible;
     * onStop unbinds it.
     */
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(mContext);
        }
    }

    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mContext);
        }
    }

    /**
     * Pause and resume do nothing until onServiceConnected has created the proxy.
     */
    public void requestPauseDownload() {
        if (null != mRemoteService) {
            mRemoteService.requestPauseDownload();
        }
    }

    public void requestResumeDownload() {
        if (null != mRemoteService) {
            mRemoteService.requestContinueDownload();
        }
    }

    /**
     * One expansion file to look for: the main-or-patch flag and version passed to Helpers to
     * build its file name, plus a size.
     */
    private static class XAPKFile {
        final boolean mIsMain;
        final int mFileVersion;
        final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
