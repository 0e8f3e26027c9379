/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time. Start intents for PLAY, PAUSE,
 * STOP, NEXT and PREV drive it, and it reports state, track, now-playing text, seek position and
 * errors through local broadcasts. A PLAY for a playlist the service does not hold records a
 * pending id and index, then fires the request's load PendingIntent; the static onPlaylistLoaded
 * callback later plays it. playIndex replaces the player and prepares it asynchronously.
 * onPrepared then seeks to startPosition and starts playback if the state is still Preparing, and
 * onCompletion advances with the playlist's moveNext. Each state change goes through setState,
 * which also copies the state into the held playlist.
 */
package com.dallarix.dangdutpantura;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "AudioService";

    private static final String ACTION_PREFIX = "com.dallarix.dangdutpantura.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    private static final String EXTRA_PREFIX = "com.dallarix.dangdutpantura.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.dallarix.dangdutpantura.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The file name of the audio cache map the screen activates.
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    // The running instance, for the static playlist callbacks (set in onCreate, cleared in onDestroy).
    private static volatile AudioService instance;

    // Millis to seek to when the next track is prepared; consumed by that track.
    public int startPosition;

    /**
     * The current player, or null once released. Callbacks from any other player fail the identity
     * checks and are ignored.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer. Position, duration and seek calls use the
     * player only while this is true.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    // The item loaded into the player (the playlist's current index may be moved by others).
    private AudioItem currentItem;
    /**
     * When set, a PLAY of the track last stopped starts again from stoppedPosition.
     */
    private boolean resumeEnabled;
    // Where the last stopped track was, for a PLAY of the same track while resume is enabled.
    private String stoppedUri;
    private int stoppedPosition;
    /**
     * While bound, stop and onUnbind leave the service running; unbound, a stopped service stops
     * itself.
     */
    private boolean bound;

    // A PLAY naming a playlist this service does not hold waits for that playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * -1 means no pending track; this is meaningful only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // The reference is cleared only if it still points to this service, so a later instance's
        // reference is kept.
        if (instance == this)
            instance = null;
        releasePlayer();
        state = PlayerState.Stopped;
        if (playlist != null)
            playlist.playerState = PlayerState.Stopped;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent)
    {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;
        // A started service with nothing to play has no reason to stay once nobody is bound.
        if (state == PlayerState.Stopped)
            stopSelf();
        // Returning true makes the system call onRebind, not onBind, for the next client that
        // binds.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action))
            skip(ACTION_NEXT.equals(action));
        // START only binds / keeps the service alive.
        return START_NOT_STICKY;
    }

    // Action names

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    // Public state

    public void setResumeEnabled(boolean enabled)
    {
        this.resumeEnabled = enabled;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    // Only replaces the reference; a track already playing keeps playing until the next PLAY/STOP.
    public void setPlaylist(Playlist p)
    {
        Playlist old = this.playlist;
        // The old list is marked stopped only when the new one is a different list, so a fresh
        // copy of the same list does not report a false stop.
        if (old != null && old != p && !old.isSameAs(p))
            old.playerState = PlayerState.Stopped;
        this.playlist = p;
        // A new copy of the held list takes over the service's current state.
        if (p != null && p != old && old != null && old.isSameAs(p))
            p.playerState = state;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist or no mode set, the mode reads as OFF; getShuffleMode falls back to
        // SEQUENTIAL the same way.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // A null mode, or no playlist, is ignored.
        if (playlist != null && mode != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    // Preparing counts as playing: the play button is already in its "pause" look then.
    public boolean isPlaying()
    {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    // A track is "held" only while it is preparing, playing or paused; a stopped service has none.
    public boolean hasTrack()
    {
        // After stop, getCurrentItem can still return the playlist's current item, but this
        // returns false.
        return state != PlayerState.Stopped && getCurrentItem() != null;
    }

    // The loaded track while not stopped, otherwise the playlist's current item (null when none).
    public AudioItem getCurrentItem()
    {
        // currentItem is used only while a track is held, because the playlist's current index can
        // be moved by others.
        if (state != PlayerState.Stopped && currentItem != null)
            return currentItem;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        if (item == null)
            return getString(R.string.no_track);
        String text = getTitleOf(item);
        // A title of "Sayang" and an artist of " Via " give "Sayang - Via". With no title, the
        // file name from getTitleOf is used.
        if (item.artist != null && item.artist.trim().length() > 0)
            text += " - " + item.artist.trim();
        return text;
    }

    public int getCurrentPosition()
    {
        // Returns -1 while nothing is prepared, including during preparation; getDuration does the
        // same.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    // Seeks a prepared player; otherwise the position is kept for the next prepared track.
    public void seekTo(int millis)
    {
        // A negative value is clamped to 0. The broadcast carries the clamped value even when it
        // is only stored for the next track.
        if (millis < 0)
            millis = 0;
        if (prepared)
            player.seekTo(millis);
        else
            startPosition = millis;

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        send(intent);
    }

    // Playlist manager callbacks (called on its worker thread)

    public static void onPlaylistLoaded(final Playlist p)
    {
        // The call is moved to the main thread, where the commands run. instance is read there, so
        // a service destroyed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null)
                    service.applyLoadedPlaylist(p);
            }
        });
    }

    public static void onPlaylistExpanded(final Playlist p)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null)
                    service.replacePlaylist(p);
            }
        });
    }

    private void applyLoadedPlaylist(Playlist p)
    {
        // Only the playlist a PLAY is waiting for gets played. Any other load only refreshes a
        // held copy through replacePlaylist.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id))
        {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(p);
            // A pending index of 7 in a five-track list falls back to the list's current index, or
            // to 0 when the list has none.
            if (!p.isValidIndex(index))
                index = p.getCurrentIndex() >= 0 ? p.getCurrentIndex() : 0;
            // startPosition carries any seek made while the playlist was loading.
            playIndex(index, startPosition);
        }
        else
            replacePlaylist(p);
    }

    // Swaps in a new copy of the held playlist, keeping the track being played current.
    private void replacePlaylist(Playlist p)
    {
        Playlist old = this.playlist;
        // Nothing changes when no list is held, when p is the same object, or when p is a
        // different list.
        if (old == null || old == p || !old.isSameAs(p))
            return;

        AudioItem playing = getCurrentItem();
        int index = -1;
        if (playing != null)
        {
            // The track is matched exactly with equals first, then by a uri match that ignores
            // case. A track whose tags differ in the new copy is still found.
            index = p.items.indexOf(playing);
            for (int k = 0; k < p.items.size() && index == -1; k++)
            {
                if (playing.uri.equalsIgnoreCase(p.items.get(k).uri))
                    index = k;
            }
        }
        if (p.isValidIndex(index))
            p.setCurrentIndex(index);
        p.playerState = state;
        this.playlist = p;
    }

    // Commands

    private void handlePlay(Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no index extra, PLAY uses the held list's current track, or 0.
        int defaultIndex = playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultIndex);
        if (index < 0)
            index = 0;   // the screen sends -1 when its playlist has no current track

        // A PLAY without a playlist id refers to the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // Not our playlist: have the playlist manager load it; onPlaylistLoaded plays it.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Without a load intent, the request stays pending until a load of that id arrives
            // through onPlaylistLoaded.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    Log.w(TAG, "playlist load intent cancelled", e);
                }
            }
            return;
        }
        // A PLAY for the held list cancels any PLAY that is waiting for another list.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;

        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // It is the same track when the index is already current and the loaded item has the same
        // uri, ignoring case and outer spaces.
        boolean sameTrack = currentItem != null && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, item);
        if (sameTrack && state == PlayerState.Paused)
        {
            resume();
            return;
        }
        // A PLAY of the track already playing or preparing does not restart it.
        if (sameTrack && (state == PlayerState.Playing || state == PlayerState.Preparing))
            return;

        int position = startPosition;
        // Playback resumes only when stopped, with no seek pending, and for the uri last stopped.
        // After a stop at 42000 ms on "a.mp3", a PLAY of "A.MP3" starts at 42000.
        if (resumeEnabled && position <= 0 && state == PlayerState.Stopped
                && stoppedUri != null && stoppedUri.equalsIgnoreCase(item.uri))
            position = stoppedPosition;
        playIndex(index, position);
    }

    // Paused, the service always holds a player.
    private void resume()
    {
        // If preparation has not finished, onPrepared starts playback because the state is set
        // back to Preparing.
        if (prepared)
        {
            player.start();
            setState(PlayerState.Playing);
        }
        else
            setState(PlayerState.Preparing);   // still preparing: onPrepared starts it
    }

    private void pause()
    {
        // In any other state a PAUSE does nothing.
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
        else if (state == PlayerState.Preparing)
            setState(PlayerState.Paused);   // onPrepared then stays paused
    }

    private void stop()
    {
        // The position is saved only from a prepared player. A stop during preparation keeps the
        // earlier stoppedUri and stoppedPosition.
        if (currentItem != null && prepared)
        {
            stoppedUri = currentItem.uri;
            stoppedPosition = Math.max(0, getCurrentPosition());
        }
        releasePlayer();
        setState(PlayerState.Stopped);
        if (!bound)
            stopSelf();
    }

    // Moves by the modes and shuffle order. Stopped, it only moves the current track and reports its
    // unchanged state, so that the screen redraws its list.
    private void skip(boolean next)
    {
        // moveNext and movePrevious return false when there is nowhere to move; nothing is then
        // sent.
        if (playlist == null || !(next ? playlist.moveNext(Playlist.MoveReason.MANUAL) : playlist.movePrevious()))
            return;
        if (state == PlayerState.Stopped)
            setState(PlayerState.Stopped);
        else
            playIndex(playlist.getCurrentIndex(), 0);
    }

    // Makes index current in the playlist and starts preparing it, seeking to position once prepared.
    private void playIndex(int index, int position)
    {
        // An index outside the list, or no list at all, stops playback.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before currentItem changes, so its late callbacks fail the
        // identity checks.
        releasePlayer();
        currentItem = item;
        startPosition = Math.max(0, position);

        // The state must be Preparing before getNowPlayingText runs, so that getCurrentItem
        // returns the new item. The broadcasts go out as state, then track changed, then text.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(text);

        MediaPlayer mp = new MediaPlayer();
        // The field is set before prepareAsync, so onPrepared and onError recognise this player.
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try
        {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            setDataSource(mp, item);
            mp.prepareAsync();
        }
        catch (Exception e)
        {
            Log.w(TAG, "cannot play " + item.uri, e);
            // Any failure while setting up sends the same stop and error broadcast as a player
            // error.
            failPlayback(item);
        }
    }

    // Cached file first, then an asset, then the URL.
    private void setDataSource(MediaPlayer mp, AudioItem item) throws Exception
    {
        String uri = item.uri;
        // A pinned cache entry is used only if its file still exists. Otherwise the track falls
        // through to the asset or the URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        if (cache != null && cache.isStored(uri))
        {
            String path = cache.getFilePath(uri);
            if (new File(path).exists())
            {
                mp.setDataSource(path);
                return;
            }
        }

        if (item.isAsset())
        {
            // Assets open under the playlist's folder: folder "music" and uri "a.mp3" open
            // "music/a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + uri);
            try
            {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally
            {
                // The descriptor can be closed once setDataSource returns; the finally also closes
                // it when that call fails.
                fd.close();
            }
        }
        else
            mp.setDataSource(uri);
    }

    // MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
            return;
        prepared = true;
        int position = startPosition;
        // The seek is cleared here so it cannot carry over to later tracks.
        startPosition = 0;
        if (position > 0)
            mp.seekTo(position);
        // A track paused during preparation stays paused but prepared, and resume then starts it
        // directly.
        if (state == PlayerState.Preparing)
        {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;
        // When moveNext reports no next track, the playlist has ended and the service stops.
        if (playlist != null && playlist.moveNext(Playlist.MoveReason.TRACK_ENDED))
            playIndex(playlist.getCurrentIndex(), 0);
        else
        {
            stoppedUri = null;   // finished, nothing to resume
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        if (mp != player)
            return true;
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        failPlayback(currentItem);
        return true;
    }

    // Stops, then reports; the error comes last so the screen keeps showing it.
    private void failPlayback(AudioItem item)
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error_track, getTitleOf(item)));
        send(intent);
    }

    // Helpers

    private void releasePlayer()
    {
        MediaPlayer mp = player;
        // The field is cleared before release, so a callback from the old player fails the
        // identity checks.
        player = null;
        prepared = false;
        if (mp != null)
            mp.release();
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
    }

    private void send(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // The title, or the file name when the item has none.
    private static String getTitleOf(AudioItem item)
    {
        if (item.title != null && item.title.trim().length() > 0)
            return item.title.trim();
        String uri = item.uri.trim();
        int slash = uri.lastIndexOf('/');
        return slash >= 0 && slash < uri.length() - 1 ? uri.substring(slash + 1) : uri;
    }
}
