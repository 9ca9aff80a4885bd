/*
 * Deletes the given paths on a background thread and reports on the main thread whether every
 * delete succeeded; no paths reports true.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so each path is still tried after a failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
