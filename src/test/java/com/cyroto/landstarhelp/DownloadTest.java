/*
 * Drives the expansion download through AppHost. Each test launches MainActivity, then either
 * answers the prompt or feeds a state or progress straight into the activity's
 * ExpansionFileController. settle() then runs the main looper and the stub service's starts before
 * the screen is read. The stub DownloaderService refuses every licence check, so a started or
 * continued download is expected to end on the unlicensed text.
 */
package com.cyroto.landstarhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final AppHost host = new AppHost();

    private String stateText(int resId) {
        return host.app.getString(resId);
    }

    private void answerPrompt(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void confirmEndsInTheUnlicensedState() {
        MainActivity activity = host.launch();
        // The positive answer starts the service with the pending intent as an extra. settle()
        // hands that start to the stub service, and its refusal reaches the activity as
        // STATE_FAILED_UNLICENSED.
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        host.settle();

        assertEquals(stateText(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                host.text(R.id.tvTips));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reload).getVisibility());
    }

    @Test
    public void cancelStartsNoService() {
        host.launch();
        answerPrompt(AlertDialog.BUTTON_NEGATIVE);

        // launch() already drained the queue, so any start or bind caused by the cancel would show
        // up here.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aWifiPauseContinuesTheDownload() {
        host.launch();
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        host.settle();
        host.activity.setStatus(true, "");

        // A wifi pause is expected to make the controller ask for a continue. The stub answers
        // with another refusal, so the tips show the unlicensed text, not a paused one.
        host.expansion().onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_WIFI);
        host.settle();

        assertEquals(stateText(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                host.text(R.id.tvTips));
    }

    @Test
    public void progressShowsTheTruncatedPercentInTheOpenDialog() {
        host.launch();
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        // Only the main looper runs here, not settle(), so the queued start never reaches the stub
        // service and no state comes before the progress.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // 74280987 is exactly half of 148561974, so the expected percent is 50.
        progress.mOverallProgress = 74280987L;
        progress.mOverallTotal = 148561974L;

        host.expansion().onDownloadProgress(progress);

        assertEquals(stateText(R.string.downloading) + "50%", host.dialogMessage());
    }

    @Test
    public void completedUnpacksTheExpansionFile() throws Exception {
        host.launch();
        // The file is written after launch, so launch took the download path. The completed state
        // then finds a file to unpack beside the bundled index.html.
        AppHost.writeExpansionFile(false);

        host.expansion().onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        host.settle();

        assertEquals(Arrays.asList("a.html", "index.html", "pages/b.html"), AppHost.helpFiles());
        assertTrue(host.lastInstall());
    }

    @Test
    public void theAlarmStartsTheDownloadService() {
        new LandStarAlarmReceiver().onReceive(host.app, new Intent(host.app, LandStarAlarmReceiver.class));

        assertEquals(LandStarDownloaderService.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pauseAfterTheBindReachesTheService() {
        host.launch();

        // The pause reaches the stub service as a message, and its reply goes to the client
        // messenger recorded after the bind. settle() runs both hops on the main looper.
        host.expansion().requestPauseDownload();
        host.settle();

        assertEquals(stateText(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request),
                host.text(R.id.tvTips));
    }

    @Test
    public void stopDisconnectsTheClient() {
        host.launch();
        host.controller.stop();

        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }
}
