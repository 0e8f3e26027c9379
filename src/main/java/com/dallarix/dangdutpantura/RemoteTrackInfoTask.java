package com.dallarix.dangdutpantura;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL. The result is null on failure, and the shared default
 * when the file has no title, artist, album or year tag.
 */
public class RemoteTrackInfoTask extends LoadTrackInfoTask<String>
{
    public RemoteTrackInfoTask(TrackInfoTaskHandler handler)
    {
        super(handler);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Surrounding spaces are trimmed from the URL, and no request headers are sent.
            retriever.setDataSource(uris[0].trim(), new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        }
        catch (Exception e)
        {
            // Any failure gives null, whether from a bad URL, the network or reading tags.
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    /**
     * The catch is needed because release() declares IOException on newer SDKs.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // nothing left to free
        }
    }
}
