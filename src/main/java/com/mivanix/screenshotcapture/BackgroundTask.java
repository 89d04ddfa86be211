package com.mivanix.screenshotcapture;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Runs after each save with the service as Context. Records the newest capture in the "Screenshot
 * Capture" folder under the "finalPath" preference, which the preview's upload button shares.
 */
public class BackgroundTask extends AsyncTask<Context, Void, String> {

    @Override
    protected String doInBackground(Context... contexts) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture").listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        File newest = files[0];
        for (File file : files) {
            if (file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(contexts[0]).edit()
                .putString("finalPath", newest.getAbsolutePath()).commit();
        return newest.getAbsolutePath();
    }
}
