package com.cyroto.landstarhelp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plays Android's part around the app: runs the background work of its AsyncTasks, binds it to a
 * LandStarDownloaderService that Robolectric built, runs each service start on that service, and
 * reads what the user sees.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final LandStarDownloaderService service =
            Robolectric.buildService(LandStarDownloaderService.class).create().get();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private int mStartId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LandStarDownloaderService.class), service.onBind(null));
    }

    MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Runs the main thread and the service starts until nothing is left to do.
     */
    void settle() {
        Intent start;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            start = shadowOf(app).getNextStartedService();
            // Robolectric lists each bind among the started services too: the app's binds carry
            // no extras, its starts do.
            if (null != start && null != start.getExtras()) {
                service.onStartCommand(start, 0, ++mStartId);
            }
        } while (null != start);
    }

    ExpansionFileController expansion() {
        return ReflectionHelpers.getField(activity, "mController");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean lastInstall() {
        return app.getSharedPreferences("ls7help", Context.MODE_PRIVATE).getBoolean("last_install", false);
    }

    /**
     * The message of the open dialog shown last, or null when none is open.
     */
    String dialogMessage() {
        String message = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                message = shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        return message;
    }

    static File helpFolder() {
        return new File(Environment.getExternalStorageDirectory(), "LsHelp");
    }

    static List<String> helpFiles() throws IOException {
        List<String> files = new ArrayList<>();
        Files.walk(helpFolder().toPath()).filter(Files::isRegularFile).sorted()
                .forEach(p -> files.add(helpFolder().toPath().relativize(p).toString()));
        return files;
    }

    static File expansionFile() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.cyroto.landstarhelp/main.18.com.cyroto.landstarhelp.obb");
    }

    /**
     * Writes the expansion file: a.html, the folder pages/ and pages/b.html. With badCrc, b.html's
     * bytes no longer match the CRC stored for it.
     */
    static File writeExpansionFile(boolean badCrc) throws IOException {
        File file = expansionFile();
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Uncompressed, so that the entries' bytes stand in the file as they are.
            zip.setLevel(Deflater.NO_COMPRESSION);
            String[][] entries = {{"a.html", "alpha"}, {"pages/", ""}, {"pages/b.html", "beta"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        if (badCrc) {
            String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            Files.write(file.toPath(), bytes.replace("beta", "BETA").getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    static String read(String helpPath) throws IOException {
        return new String(Files.readAllBytes(new File(helpFolder(), helpPath).toPath()), StandardCharsets.UTF_8);
    }
}
