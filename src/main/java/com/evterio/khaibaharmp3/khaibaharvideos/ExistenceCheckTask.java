package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, checks that none of them is left, and tells the
 * callback on the main thread.
 */
public class ExistenceCheckTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCheckCallback callback;

    public ExistenceCheckTask(DeleteCheckCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean gone = true;
        for (String path : paths)
        {
            File file = new File(path);
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean gone)
    {
        callback.onChecked(gone);
    }
}
