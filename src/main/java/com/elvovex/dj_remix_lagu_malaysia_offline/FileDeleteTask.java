package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, and reports the result on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
