package com.dallarix.dangdutpantura;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background and hand the result to a
 * TrackInfoTaskHandler.
 */
public abstract class LoadTrackInfoTask<Params> extends AsyncTask<Params, Integer, StreamMetadata>
{
    protected final TrackInfoTaskHandler handler;

    protected LoadTrackInfoTask(TrackInfoTaskHandler handler)
    {
        this.handler = handler;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        handler.onProgressChanged(progress);
    }

    @Override
    protected void onPostExecute(StreamMetadata meta)
    {
        // Runs on the main thread; a null result from a failed load is passed on too.
        handler.onCompleted(meta);
    }

    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute after cancel(), so the handler gets one of
        // the two.
        handler.onCancelled();
    }
}
