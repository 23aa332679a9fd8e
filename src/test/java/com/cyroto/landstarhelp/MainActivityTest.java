/*
 * Checks what launch and reload leave in LsHelp/, on screen and in the last_install preference.
 * The cases are no expansion file, a good one and one whose CRC no longer matches. It also checks
 * SimpleRoundProgressDialog's title, text and cancel behaviour.
 */
package com.cyroto.landstarhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void launchCopiesTheBundledHelpAndAsksToDownload() throws Exception {
        MainActivity activity = host.launch();

        // With no expansion file on storage, the copy of the bundled LsHelp assets is expected to
        // leave index.html as the only file.
        assertEquals(Collections.singletonList("index.html"), AppHost.helpFiles());
        assertEquals(activity.getString(R.string.helpInstall), host.text(R.id.tvTips));
        assertEquals("(en_US)", host.text(R.id.tvLanguage));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_reload).getVisibility());
        assertEquals(activity.getString(R.string.msg_confirm_download), host.dialogMessage());
        assertTrue(host.lastInstall());
    }

    @Test
    public void reloadInstallsAgainIntoAnEmptiedFolder() throws Exception {
        MainActivity activity = host.launch();
        // The install never writes this file, and only index.html is expected after reload, so the
        // folder must be emptied before copying.
        assertTrue(new File(AppHost.helpFolder(), "stray.html").createNewFile());

        activity.findViewById(R.id.btn_reload).performClick();
        host.settle();

        assertEquals(Collections.singletonList("index.html"), AppHost.helpFiles());
    }

    @Test
    public void launchWithAGoodExpansionFileUnpacksItWithoutAsking() throws Exception {
        AppHost.writeExpansionFile(false);
        MainActivity activity = host.launch();

        // The pages/ folder entry gets "" from getUnZipFilePath and makes no file, while
        // pages/b.html has its parent folder made first. helpFiles lists regular files only,
        // sorted.
        assertEquals(Arrays.asList("a.html", "index.html", "pages/b.html"), AppHost.helpFiles());
        assertEquals("alpha", AppHost.read("a.html"));
        assertEquals("beta", AppHost.read("pages/b.html"));
        assertEquals(activity.getString(R.string.helpInstall), host.text(R.id.tvTips));
        assertNull(host.dialogMessage());
        assertTrue(host.lastInstall());
    }

    @Test
    public void launchWithABadCrcDeletesTheExpansionFile() throws Exception {
        // badCrc turns b.html's bytes into BETA while the stored CRC still matches beta, so the
        // check of the entry against its CRC is expected to fail.
        AppHost.writeExpansionFile(true);
        MainActivity activity = host.launch();

        assertFalse(AppHost.expansionFile().exists());
        assertEquals(activity.getString(R.string.text_validation_failed), host.text(R.id.tvTips));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reload).getVisibility());
        assertFalse(host.lastInstall());
    }

    @Test
    public void simpleRoundProgressDialogShowsItsTextWithNoTitleAndCannotBeCancelled() {
        SimpleRoundProgressDialog dialog = new SimpleRoundProgressDialog(host.launch(), R.string.helpInstallIng);
        dialog.show();

        TextView tips = dialog.findViewById(R.id.tvTips);
        assertEquals(dialog.getContext().getString(R.string.helpInstallIng), tips.getText().toString());
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
