package com.dallarix.dangdutpantura;

/**
 * Callbacks of a LoadTrackInfoTask, called on the thread that runs the task's UI callbacks.
 */
public interface TrackInfoTaskHandler
{
    /**
     * Receives the values the task publishes while it runs.
     */
    void onProgressChanged(Integer[] progress);

    /** meta is null when the info could not be read. */
    void onCompleted(StreamMetadata meta);

    void onCancelled();
}
