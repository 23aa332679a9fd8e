package com.cyroto.landstarhelp;

import android.os.Environment;

import java.io.File;

/**
 * The external storage that the help is installed on.
 */
public class UtilSDCardManager {
    /**
     * The external storage root, ending in "/".
     */
    public static String GetFirstSDCardPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    public static boolean IsExisted(String path) {
        return new File(path).exists();
    }

    /**
     * Deletes the folder and everything below it.
     */
    public static void deleteFolder(String path) {
        File folder = new File(path);
        File[] children = folder.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteFolder(child.getPath());
            }
        }
        folder.delete();
    }

    public static boolean CreateFolder(String path) {
        return new File(path).mkdirs();
    }
}
