/*
 * Gives each install of the app a stable id string. The first id() call writes a random UUID to a
 * file in the app's files folder if none exists, then reads the file back and caches the text in a
 * static field. Later calls return the cached text without touching the disk.
 */
package com.evrelio.pearson.helpers;

import android.util.Log;

import com.evrelio.pearson.content.AppDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this installation of the app: a random UUID made on first use and kept in a file in
 * the app's files folder, so it stays the same until the app's data is cleared.
 * toString() gives the id.
 */
public class Installation {
    private static final String TAG = Installation.class.getSimpleName();
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Cached id, shared by every instance; null until the first successful id() call.
     */
    private static String sID = null;

    @Override
    public String toString() {
        return id();
    }

    /**
     * Synchronized so two threads making the first call at once cannot both create or both read
     * the file. AppDetails.appContext must be set before the first call. An I/O failure is logged
     * and rethrown unchecked, which leaves sID null so the next call tries again.
     */
    private static synchronized String id() {
        if (sID == null) {
            File installation = new File(AppDetails.appContext.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                Log.e(TAG, "Cannot read or write the installation id: " + e);
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            // The file's whole length is read, so the id is exactly the text that was written,
            // such as the 36 characters of a UUID string.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
