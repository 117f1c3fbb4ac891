/*
 * The callback given at construction receives the doInBackground result through onPostExecute on
 * the main thread.
 */
package com.mivorio.dev872461.app995822;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A path that does not exist counts as deleted; only a file still present afterwards
            // fails. The loop goes on past a failure.
            if (!file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleteResult(success);
    }
}
