/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome by local broadcast. Requests arrive as intents carrying LOAD, EXPAND, SAVE or CANCEL
 * actions; onHandleIntent runs them one at a time on a worker thread, while onStartCommand sees
 * CANCEL at once on the main thread and flags the running reader or expander. LOAD reads a file
 * through a PlaylistReader, EXPAND adds tracks from string-array resources through a
 * PlaylistExpander, and SAVE writes through a reader again. The current playlist is kept in a
 * static field shared by all requests and by other classes. Each status change goes both to a
 * field and to shared preferences, so other components can poll progress through the static
 * helpers.
 */
package com.dallarix.dangdutpantura;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio354695_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy write or read these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistReader reader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written to preferences; broadcasts report it through extra_STATUS as
     * the enum constant's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist loadedPlaylist;

    private final static String action_LOAD = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.LOAD";
    private final static String action_EXPAND = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.EXPAND";
    private final static String action_SAVE = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.SAVE";
    final static String action_CANCEL = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.CANCEL";

    public final static String extra_FILENAME = "com.dallarix.dangdutpantura.PlaylistManager.extra.FILENAME";
    public final static String extra_MAX_AGE_MILLISECS = "com.dallarix.dangdutpantura.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String extra_FILES_RES_ID = "com.dallarix.dangdutpantura.PlaylistManager.extra.FILES_RES_ID";
    final static String extra_TITLES_RES_ID = "com.dallarix.dangdutpantura.PlaylistManager.extra.TITLES_RES_ID";
    final static String extra_DESCRIPTIONS_RES_ID = "com.dallarix.dangdutpantura.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String extra_TRACK_TYPES_RES_ID = "com.dallarix.dangdutpantura.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String extra_SAVE_AFTER_EXPANDING = "com.dallarix.dangdutpantura.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    final static String broadcast_PLAYLIST_LOADED = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String broadcast_PLAYLIST_NOT_LOADED = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String broadcast_PLAYLIST_EXPANDED = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String broadcast_PLAYLIST_SAVED = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String broadcast_ERROR = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.ERROR";
    public final static String extra_STATUS = "com.dallarix.dangdutpantura.PlaylistManager.extra.STATUS";
    public final static String extra_PLAYLIST_ID = "com.dallarix.dangdutpantura.PlaylistManager.extra.PLAYLIST_ID";

    public final static String settings_PlaylistManager = "com.dallarix.dangdutpantura.Audio354695.PlaylistManager";
    private static final String setting_STATUS = "STATUS";

    public Audio354695_PlaylistManager()
    {
        super("Audio354695_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A reader is left running while status is SAVING, so a write in progress is not cut
        // short; otherwise a reading or writing reader is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && reader != null &&
                (reader.state == Playlist.PlaylistReader.ReaderState.READING || reader.state == Playlist.PlaylistReader.ReaderState.WRITING))
        {
            // Try to cancel the reader if it's still running
            reader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
        }
        if(expander != null &&
                (expander.state == Playlist.PlaylistExpander.BuilderSource.PENDING || expander.state == Playlist.PlaylistExpander.BuilderSource.RUNNING))
        {
            // Try to cancel the expander if it's still running
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(action_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // Without the extra, playlists older than 24 hours are rejected: 24 * 60 * 60 *
                // 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading because CANCEL may arrive through onStartCommand while
                // loadPlaylist is blocked in the read; a cancelled load is reported as
                // CANCELLED_LOADING even when a playlist was returned.
                if(cancelled || (reader != null && reader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), so
                // receivers can tell a stale file from a missing one through extra_STATUS.
                if(playlist == null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(extra_STATUS, status.name());
                    broadcast.putExtra(extra_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so a receiver that calls
                    // getLoadedPlaylist sees the new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(extra_FILENAME, filename);
                    broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if(action_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = loadedPlaylist;
                if(originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String originalPlaylistId = originalPlaylist.id;
                // Each id must name a string-array resource, since all four are passed to
                // getStringArray; the default 0 names none.
                final int files_resId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                final int titles_resId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                final int descriptions_resId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                final int trackTypes_resId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(extra_FILENAME);
                // An empty filename turns off saving after the expansion whatever the flag says; a
                // missing filename still reads the flag, and savePlaylist then rejects the null
                // name with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) ? intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false) : false;

                Playlist expandedPlaylist = null;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if(originalPlaylist != null)
                {
                    final Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander is built from the original id and filename, so the expanded
                        // playlist can replace the original under the same id.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.filename);
                        if(expander != null)
                        {
                            final String[] files = resources.getStringArray(files_resId);
                            final String[] titles = resources.getStringArray(titles_resId);
                            final String[] descriptions = resources.getStringArray(descriptions_resId);
                            final String[] trackTypes = resources.getStringArray(trackTypes_resId);

                            // These source locations and the owner tag are copied so the new
                            // tracks resolve against the same media and image locations as the
                            // existing ones.
                            expander.mediaBaseUrl = originalPlaylist.mediaBaseUrl;
                            expander.backupMediaBaseUrl = originalPlaylist.backupMediaBaseUrl;
                            expander.localMediaAssetsPath = originalPlaylist.localMediaAssetsPath;
                            expander.imagesBaseUrl = originalPlaylist.imagesBaseUrl;
                            expander.ownerTag = originalPlaylist.ownerTag;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the null result, so an expansion stopped by CANCEL
                // is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if(expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, to replace its copy of the
                    // same playlist and keep the playing track.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the shared one before the broadcast, so a
                    // following SAVE writes the expanded version.
                    loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);

                    if(saveAfterExpanding)
                    {
                        // Runs inside the same request, so status passes EXPANDED then SAVING,
                        // then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or ERROR broadcast
                        // follows the EXPANDED one.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            }
            else if(action_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment, which may have been set from
                // outside through setLoadedPlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(extra_FILENAME));
            }
            else if(action_CANCEL.equals(action))
            {
                // Already handled by onStartCommand() so nothing more to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onHandleIntent would only reach a CANCEL after the running request ends, so cancellation
        // acts here, on arrival, by setting the flag, marking the reader and cancelling the
        // expander before stopping the service.
        if(intent != null && action_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(reader != null)
            {
                reader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; its handler branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge_millisecs)
    {
        reader = new Playlist.PlaylistReader();
        if(reader == null)
        {
            return null;
        }

        try
        {
            Playlist playlist = null;
            // The time is taken before the read, so time spent reading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            reader.read(this, filename);
            if(!reader.isCancelled() && !(reader.state == Playlist.PlaylistReader.ReaderState.FAILED))
            {
                long playlistAge = now - reader.creationTimestamp;
                // The age check applies only when maxAge is positive; with 0, as createLoadIntent
                // sends, any readable file loads. Example: maxAge 86,400,000 and a file written 25
                // hours ago gives age 90,000,000, which exceeds it, so the status is STALE and
                // null is returned; a timestamp in the future gives a negative age, which is also
                // STALE.
                if(!(maxAge_millisecs > 0L && (playlistAge < 0 || playlistAge > maxAge_millisecs)))
                {
                    playlist = new Playlist(reader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the fresh playlist here, before onHandleIntent
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            else if(reader.state == Playlist.PlaylistReader.ReaderState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
            // Null is returned for a stale, failed or cancelled read; after a cancel the status
            // stays LOADING until onHandleIntent sets CANCELLED_LOADING.
            return playlist;
        }
        catch(FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The reader wraps the playlist for writing and is stored in the shared field, so a CANCEL
        // arriving during the write can mark it.
        reader = new Playlist.PlaylistReader(playlist);
        if(reader == null)
        {
            return;
        }

        try
        {
            reader.write(this, filename);
            // Status becomes SAVED only after write returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored preference are updated together, so status held by the service and
     * status read by other components agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatusPreference(setting_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(broadcast_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_STATUS, status.name());

        if(filename != null)
        {
            broadcast.putExtra(extra_FILENAME, filename);
        }

        if(playlistId != null)
        {
            broadcast.putExtra(extra_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getPrefix()
    {
        // Builds the preferences name followed by a dot, for use as a prefix of names derived from
        // it.
        return settings_PlaylistManager + ".";
    }

    private void writeStatusPreference(String preference, PlaylistStatus status)
    {
        // commit writes the change to storage before returning, so a readStatus call in another
        // component right after sees the new value.
        SharedPreferences settings = getSharedPreferences(settings_PlaylistManager, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // Stored as the enum constant's name, which readStatus turns back with valueOf; a
                // stored name with no matching constant makes valueOf throw
                // IllegalArgumentException.
                editor.putString(preference, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(settings_PlaylistManager, Context.MODE_PRIVATE);
        if(settings != null && settings.contains(setting_STATUS))
        {
            status = PlaylistStatus.valueOf(settings.getString(setting_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // Based on the stored preference, not on a live service, so it reports whatever status was
        // written last, even after the service has stopped.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        // Replaces the shared playlist that a later EXPAND or SAVE request will use.
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        final Intent load = new Intent(action_LOAD, null, context, Audio354695_PlaylistManager.class);
        load.putExtra(extra_FILENAME, playlistFilename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so this load accepts a
        // file of any age.
        load.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return load;
    }
}
