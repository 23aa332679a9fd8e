/*
 * Looks paths up through java.util.zip, so getInputStream throws NullPointerException for a path
 * the zip lacks, where the library returns null.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the Play expansion zip library's reader, over java.util.zip.
 */
public class ZipResourceFile {
    private final ZipFile mZipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries() {
        List<? extends ZipEntry> entries = Collections.list(mZipFile.entries());
        ZipEntryRO[] result = new ZipEntryRO[entries.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ZipEntryRO(mZipFile.getName(), entries.get(i));
        }
        return result;
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        return mZipFile.getInputStream(mZipFile.getEntry(assetPath));
    }

    public static final class ZipEntryRO {
        private final String mZipFileName;
        public final String mFileName;
        /**
         * -1 when the zip stores none.
         */
        public final long mCRC32;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }
}
