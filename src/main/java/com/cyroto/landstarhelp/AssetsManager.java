package com.cyroto.landstarhelp;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Places the help on the external storage: the pages bundled in the assets' LsHelp folder, and the
 * entries of the expansion file, both under LsHelp/.
 */
public class AssetsManager {
    private static final String HELP_FOLDER = "LsHelp";

    private static Context sContext;

    /**
     * Hands over the context whose assets InitCopyRes copies.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Copies the bundled help into LsHelp/, keeping the paths below it. Throws on any failure.
     */
    public static void InitCopyRes() throws IOException {
        copyAsset(sContext.getAssets(), HELP_FOLDER);
    }

    private static void copyAsset(AssetManager assets, String path) throws IOException {
        String[] names = assets.list(path);
        File target = new File(UtilSDCardManager.GetFirstSDCardPath() + path);
        // A folder lists its children; a file lists nothing.
        if (names.length > 0) {
            target.mkdirs();
            for (String name : names) {
                copyAsset(assets, path + "/" + name);
            }
            return;
        }
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buf = new byte[1024];
            int count;
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * The path under LsHelp/ for a file entry of the expansion file, its parent folders made, or ""
     * for a folder entry.
     */
    public static String getUnZipFilePath(String entryName) {
        if (entryName.endsWith("/")) {
            return "";
        }
        File file = new File(UtilSDCardManager.GetFirstSDCardPath() + HELP_FOLDER + "/" + entryName);
        file.getParentFile().mkdirs();
        return file.getPath();
    }
}
