/*
 * Runs File.delete on the first path given to execute() in the background, then passes its true or
 * false result to the callback from onPostExecute on the main thread. A path must be supplied,
 * because only paths[0] is read.
 */
package com.mivorio.dev626263.app690063;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean deleteSuccessful);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleteSuccessful) {
        callback.onComplete(deleteSuccessful);
    }
}
