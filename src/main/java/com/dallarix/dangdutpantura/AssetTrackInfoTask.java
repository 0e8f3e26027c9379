/*
 * Reads the title, artist, album and year tags of a packaged asset on the task's background thread
 * using MediaMetadataRetriever. The handler passed to the constructor goes to LoadTrackInfoTask.
 * readTags and tag turn a retriever that already has its data source into one StreamMetadata, and
 * RemoteTrackInfoTask reuses readTags.
 */
package com.dallarix.dangdutpantura;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's tags. The result is null on failure, and the shared default when the file
 * has no title, artist, album or year tag.
 */
public class AssetTrackInfoTask extends LoadTrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(TrackInfoTaskHandler handler)
    {
        super(handler);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds)
    {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length limit reading to the asset's own region, because an asset
            // descriptor can point into a larger packaged file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // Runs on success and on failure, so the retriever is released and the asset
            // descriptor closed whether tags were read or not.
            RemoteTrackInfoTask.release(retriever);
            try
            {
                fd.close();
            }
            catch (IOException e)
            {
                // already closed
            }
        }
    }

    /** Shared with RemoteTrackInfoTask. */
    static StreamMetadata readTags(MediaMetadataRetriever retriever)
    {
        StreamMetadata meta = new StreamMetadata();
        meta.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        meta.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        meta.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        meta.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track is treated as untagged only when all four tags are empty: a file with just a
        // year tag keeps its own metadata.
        boolean empty = meta.songTitle.isEmpty() && meta.artist.isEmpty() && meta.album.isEmpty() && meta.year.isEmpty();
        return empty ? StreamMetadata.getDefault() : meta;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" and whitespace is trimmed, so a tag made only of spaces counts
        // as empty in readTags.
        return value != null ? value.trim() : "";
    }
}
