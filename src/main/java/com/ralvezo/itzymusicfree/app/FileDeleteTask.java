package com.ralvezo.itzymusicfree.app;

import android.os.AsyncTask;

/**
 * Deletes a file in the background: execute(path). The callback gets the result on the main
 * thread; deleting a file that is not there gives false.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any others are ignored. A directory that is not empty is
        // not removed.
        return new java.io.File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
