/*
 * Runs a music playlist screen: it shows a Playlist in a RecyclerView through PlaylistAdapter and
 * drives playback by binding to AudioService and sending it play, pause, stop, previous and next
 * intents. Expandable playlists go through Audio354695_PlaylistManager, which loads, expands and
 * saves them as a file and reports back by local broadcasts that PlaylistManagerReceiver applies;
 * other playlists are built directly from string-array resources in onCreate. onStart binds the
 * audio and cache services and registers the receivers, and onStop reverses this, so methods that
 * touch audioService or audioCacheService guard against them being null. The playlist, both
 * service references and the track-info fields are shared by the lifecycle callbacks, the managed
 * dialogs, the context-menu actions and the background CacheSyncTask, and dialog and menu state is
 * carried across recreation in the instance-state bundle.
 */
package com.dallarix.dangdutpantura;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the control buttons and for PlaylistAdapter row clicks and
 * context menus, so refreshPlaylistAdapter hands this to the adapter for those roles. Track rows
 * are identified by their playlist index, which also serves as the context menu item id.
 */
public class Audio354695 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Variant label passed with this activity to the shared ParentReachability check in
     * isParentReachable.
     */
    private static final String VARIANT = "material";
    /**
     * Static, so one reachability checker is shared by every instance of this activity, including
     * recreated ones.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Intent extra holding the zero-based track to play on arrival; onCreate copies it into
     * autoPlayTrack, and a missing extra gives -1, meaning no auto play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * This key and the two below go into the per-activity getPreferences store in
     * saveListPosition; only LIST_INDEX is read back, by restoreListPosition.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * This key and those down to STATUS_TEXT name entries of the instance-state bundle;
     * onSaveInstanceState writes them and onCreate reads them back, so both sides must use the
     * same constants.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog fills
     * it. The progress dialog starts the metadata fetch whose result then opens the track info
     * dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Stays -1 when no entry of the array matches this class, and is then passed as is to
     * ActivityTitles.getTitle when share text falls back to the screen title.
     */
    int activityIndex = -1; // index in R.array.activity_000_classes - set onCreate()
    /**
     * Last text passed to setTrackTitle. It is kept even if the title view is missing, so
     * onSaveInstanceState can carry it and updatePlaybackUi can tell whether the no_track
     * placeholder is showing.
     */
    private String statusText;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so code should not
     * hold on to an older reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;
    /**
     * True when the playlist comes through the playlist manager's load, expand and save cycle
     * instead of straight from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistAdapter and onServiceConnected start track 0 once the service is
     * available; both clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent. It waits here until both the playlist and the
     * service exist, and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when false.
     * Saved in the bundle so a recreation during a load keeps it.
     */
    private boolean refreshNeeded;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * then replays the animation, and showRefreshAction clears the flag.
     */
    private boolean progressPending;
    /**
     * Set while a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation read once in onCreate; stays -1 if no default display is available.
     */
    private int displayRotation = -1;

    /**
     * Assigned in serviceConnection.onServiceConnected and set to null only in onDestroy, so it
     * can still refer to the service after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call in onStart until onStop, so onStart does not bind again while
     * a connection is pending; onStop also uses it to release a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    /**
     * Cache service instance delivered by cacheServiceConnection. While it is null, several
     * context-menu actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Each receiver below is non-null only while registered with broadcastManager; onStart creates
     * and registers it, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created with the activity on its main thread; the track info code posts dialog changes
     * through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Background pass started once the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Local broadcast bus carrying the audio, ringtone and playlist manager messages this screen
     * listens to; receivers are registered on it in onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoDialogView;
    /**
     * Scroll offset of the track info text, applied by a post after the text is set in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; setStreamTrackInfo fills them and the instance-state
     * bundle keeps them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog; cleared when the fetch completes,
     * is cancelled or fails, and saved in the bundle with the other dialog state.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    LoadTrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewTrackUri compares
     * against it to skip repeating that fetch. Volatile so a write made on another thread is seen
     * by the main thread.
     */
    volatile String lastHtmlError;
    /**
     * True while the track info dialog should be shown; its OK and cancel handlers clear it, and
     * it is saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Refresh action item, null when the menu is not built yet or the item was removed;
     * showRefreshAction falls back to progressPending in that case.
     */
    private MenuItem refreshMenuItem;
    private static boolean defaultEnabled = true;

    /**
     * Switches for the ringtone, notification, alarm and share context entries and for pinning
     * share as a toolbar action; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Request codes for the storage permission request. The first three also serve as the
     * context-menu group ids of the ringtone, notification and alarm entries, and map to the
     * RingtoneManager types in onRequestPermissionsResult and setRingtoneWithPermission.
     */
    private static final int REQUEST_WRITE = 1;
    private static final int REQUEST_NOTIFICATIONS = 2;
    private static final int REQUEST_ALARMS = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and checked in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_WRITE = 50;

    /**
     * Ringtone request waiting on a permission step: the request code and the playlist index of
     * the track. Both are -1 when nothing is pending and are reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Default stream type, read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Toolbar swatch color, also painted behind the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Tints for the control icons: primary for active controls and texts, secondary for shuffle
     * and repeat while off. applyThemeColors replaces the initial values in onCreate when the
     * toolbar theme attribute resolves.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;

    /**
     * These views are looked up lazily and cached; setting one to null forces a fresh findViewById
     * on next use, which playTrackAt and onStop rely on.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;

    /**
     * Single reusable toast, so showToast replaces the text instead of queueing messages.
     */
    private Toast toast = null;

    /**
     * Visibility the blinker applies next to the current time text; flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Class names of the activities in the app's list, read from resources; onCreate also scans
     * this array to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Only MEDIA_MOUNTED counts here, so read-only storage makes ringtone setting refuse, while
     * CacheSyncTask also accepts MEDIA_MOUNTED_READ_ONLY for its existence checks.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A toolbarColor of -1 leaves the controls background alone but still re-tints the icons; a
     * toolbarTextColor of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
    {
        if (toolbarColor != -1)
        {
            toolbarSwatchColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio354695_activity_title);
    }

    /**
     * Delegates to the shared reachability checker with this activity and its variant.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, VARIANT);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally empty
    }

    /**
     * Setup order matters: the list view and layout manager must exist before the playlist is
     * built, because refreshPlaylistAdapter attaches the adapter and restores the scroll position.
     * Saved state is read before the playlist branch because refreshNeeded, playlistExpandable and
     * the open-dialog flags steer it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio354695_activity_title);

        // set up the music_controls
        ViewStub controlsViewStub = findViewById(R.id.music_controls);
        // The stub may be absent from the layout; when present it is replaced by the controls
        // layout, and if inflation returns nothing the stub is hidden.
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null)
                controlsViewStub.setVisibility(View.GONE);
        }

        // get buttons and set onclick listeners
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // Each control is optional in the layout, so every listener is attached only when its view
        // was found.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // set up the list view
        this.recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so the list can skip re-measuring
        // itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // determine the index for this activity
        if (activityIndex == -1)
        {
            // Entries are class names relative to the package, so each is prefixed with the
            // package and a dot; an entry matching at position 2 makes activityIndex 2.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = this.getClass().getName();
            String packageName = this.getPackageName() + ".";
            int i = 0;
            for (String activityClass : activityClasses)
            {
                if (thisClassName.equals(packageName + activityClass))
                {
                    activityIndex = i;
                    break;
                }

                i++;
            }
        }

        // read saved instance state
        boolean showingDialog = false;
        // After recreation the bundle restores dialog and menu state; on a fresh start these
        // fields keep their defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // showingDialog records that either the info dialog or the progress dialog was open,
            // which changes the playlist load below.
            if (showingTrackInfo)
                showingDialog = true;

            lastHtmlError = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                showingDialog = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved title back on screen at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // check received intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // A load or expand already running will broadcast its result, so no new load starts.
        // refreshNeeded and playlistExpandable are computed only on a fresh start, because the
        // bundle carries them otherwise.
        if (Audio354695_PlaylistManager.isLoadingOrExpanding(this))
        {
            // We are in the middle of a load/expand cycle
            if (savedInstanceState == null)
            {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }

            // If the load/expand operation is in expand mode, display the refresh
            // icon animation until it completes
            if (Audio354695_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            // Not currently loading or expanding a playlist
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists come from the manager's saved file through startPlaylistLoad;
            // the result arrives as a broadcast handled by PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                // read playlist from file and expand if needed, then load
                refreshNeeded = true;
                // Cached playlist files up to a day old are reused; anything older is reloaded.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // With a dialog being restored, the age limit becomes zero instead of one day.
                if (showingTrackInfo || showingDialog)
                    maxAgeMillis = 0L;
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Playlist file is not being used, init playlist and
                // adapter directly from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as expandPlaylist uses for the playlist it builds.
                builder.id = "Audio354695/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCE;

                Resources res = getResources();
                // The four resource arrays are passed together and read as parallel lists, one
                // entry per track.
                builder.setTracks(res.getStringArray(R.array.Audio354695_track_files),
                        res.getStringArray(R.array.Audio354695_track_titles),
                        res.getStringArray(R.array.Audio354695_track_descriptions),
                        res.getStringArray(R.array.Audio354695_track_types));

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                // playlist and audioService are still null here, so the modes come from saved
                // preferences, defaulting to SEQUENTIAL and OFF.
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerTag = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        // determine screen orientation
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Called from the fetch tasks' completion handlers. The task and pending item are cleared
     * first, so a state save after this point no longer records a fetch in progress; the dialog
     * swap itself is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata meta)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null; // done getting info, so clear pending
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog entirely, so the next showDialog
                    // builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(item, meta);
                    // A new result always opens at the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackUri(item.uri);
                }
            });
        }
    }

    /**
     * Turns a fetch result into the dialog fields. Null metadata and the shared default instance,
     * compared by reference, both mean no metadata: title only, empty station text.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata meta)
    {
        String infoText;
        if (meta != null && meta != StreamMetadata.getDefault())
        {
            // update metadata fields
            String newLine = System.getProperty("line.separator");
            // With a song title, the item title and the song are joined by two line breaks; for
            // example item title Radio and song Tune give Radio, a blank line, then Tune. An empty
            // song title leaves just the item title.
            trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + newLine + newLine + meta.getSongTitle() : item.title;

            // Any non-zero status reads as online.
            String statusLine = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listenersLine = getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
            String peakLine = getString(R.string.metadata_peak_listeners, meta.peakListeners);
            String maxLine = getString(R.string.metadata_max_listeners, meta.maxListeners);
            String bitrateLine = getString(R.string.metadata_bitrate, meta.bitrate);

            // A file's tags (no status page) have no station lines.
            infoText = !meta.fromStream ? "" : statusLine + newLine +
                    listenersLine + newLine +
                    peakLine + newLine +
                    maxLine + newLine +
                    bitrateLine;
        }
        else
        {
            trackInfoTitle = item.title;
            infoText = "";
        }

        // Empty station text hides that section in onPrepareDialog, as do empty artist, album or
        // year.
        trackInfoShoutcast = infoText;
        trackInfoArtist = meta != null ? meta.artist : "";
        trackInfoAlbum = meta != null ? meta.album : "";
        trackInfoYear = meta != null ? meta.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only within
     * maxAgeMillis. Success arrives as PLAYLIST_LOADED and a missing file as PLAYLIST_NOT_LOADED,
     * which PlaylistManagerReceiver answers with expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.LOAD", null, this, Audio354695_PlaylistManager.class);
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.FILENAME", "Audio354695_playlist.json");
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then performs any pending
     * auto play. Auto play needs both a playlist and a known service; when the service is missing,
     * autoPlayTrack is left for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists are swapped into it.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore list position (needs to go before auto play)
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // start auto play after load from file
            if (autoPlayTrack >= 0)
            {
                // An explicit track starts only if the service is stopped, or paused on a
                // different playlist. For example, if it is paused on this same playlist nothing
                // restarts, but the request is still consumed.
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track or the pending flag there is nothing to start.
                if (!autoPlayPending)
                    return;

                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences store, holds the
     * shuffle and repeat choices.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.dallarix.dangdutpantura.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the local playlist, then the service, then OFF. loadSavedRepeatMode
     * returns a value whenever preferences open, using OFF when none was saved, so the later
     * fallbacks matter only if getSettingsPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode != null)
            return mode;

        if (playlist != null)
            return playlist.repeatMode;

        if (audioService != null)
            return audioService.getRepeatMode();

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same precedence as getEffectiveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode != null)
            return mode;

        if (playlist != null)
            return playlist.shuffleMode;

        if (audioService != null)
            return audioService.getShuffleMode();

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so only
     * names written by setRepeatMode belong under this key.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * Reads the PLAYLIST_MODE key written by setShuffleMode; an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Scrolls to the saved first row, or to the top when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition gives -1 when no
     * row is fully visible, for example with an empty list, and that becomes 0. commit writes
     * synchronously, so the value is stored before this method returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null)
                    {
                        // Player state and current index are written alongside the position.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saving on every pause means restoreListPosition, run whenever the adapter refreshes, returns
     * to where the user left the list.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed from the manager's last
     * recorded status: EXPANDED triggers a new expand, SAVED reloads the file with a one-day
     * limit, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio354695_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Returning from the write-settings screen, the result code is ignored and permission is
     * rechecked directly. If it is now granted and a request is pending, the storage permission
     * step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SYSTEM_WRITE)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the one sent from pendingRequestCode; each of the three maps to its
     * ringtone type and uses pendingItemId. An empty grant array or a denial does nothing, and the
     * pending values are cleared after every outcome, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE:
                // An empty result array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Saves dialog, fetch and menu state for onCreate. The pending track is written only when set,
     * so its absence on restore means no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingTrackItem);

        outState.putString(LAST_BAD_HTML, this.lastHtmlError);

        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoDialogView != null)
        {
            View scrollView = this.trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(PROGRESS_PENDING, this.progressPending);
        outState.putBoolean(REFRESH_NEEDED, this.refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * True when the service holds this screen's playlist by isSameAs, whether it is playing,
     * paused or stopped; receivers and controls use it to tell whether service events belong to
     * this screen.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Write-settings consent is a runtime question only from API 23 on; earlier versions return
     * true.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * carrying the id, type, modes and owner is handed over with setLoadedPlaylist before the
     * intent, which carries the four array ids, the file name and a save-after flag. The refresh
     * animation starts now and stops on PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio354695_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio354695/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerTag = this.getClass().getName();
        Audio354695_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.FILES_RES_ID", R.array.Audio354695_track_files);
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio354695_track_titles);
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio354695_track_descriptions);
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio354695_track_types);
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.FILENAME", "Audio354695_playlist.json");
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist is handed over with setLoadedPlaylist before the SAVE intent goes out;
     * PLAYLIST_SAVED is broadcast back afterwards.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action.SAVE", null, this, Audio354695_PlaylistManager.class);
        intent.putExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.FILENAME", "Audio354695_playlist.json");
        Audio354695_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    // toggles the current time text to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text between visible and invisible; starting with
            // blinkVisible false, the first tick hides it.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and current time; it
     * stops rescheduling itself as soon as the service is not playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getCurrentPosition();
            // -1 means the service has no position; the text then falls back to 0:00.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * statusText is updated before the view lookup, so saved state keeps the text even when the
     * view is missing.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Stops blinking and forces the time back to visible so it is not left hidden mid-blink.
     */
    private void resetBlinkIndicator()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick after the blinker's delay; the running flag prevents posting a second
     * chain while it is already blinking.
     */
    private void startBlinker()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Resets the bar and time text to zero, looking up the seek bar again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * file system whether the cached file exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Selects the index in the local playlist, then, if the adapter has a track there and the
     * service is known, gives the service this playlist starting from position 0 without resume
     * and sends it the play action with the index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            // set playlist in audio service
            audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dallarix.dangdutpantura.extra.TRACK_INDEX", index);

            // tell the service to start playing
            startService(serviceIntent);

            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // wait for service to actually connect
            if (!serviceBound)
            {
                // Binding with the play intent leads to onServiceConnected, which refreshes the
                // controls; when already bound the refresh happens here instead.
                this.bindRequested = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // manually update buttons and seek bar just in case they
                // haven't updated from the broadcast messages yet
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the request, then ensures storage permission. Without it, a rationale dialog may
     * come first: its OK requests the permission, whose answer arrives in
     * onRequestPermissionsResult, while its cancel button or back press clears the pending
     * request. With permission already granted, the matching ringtone type is set at once and the
     * pending values cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission; check whether a rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code comes back in
                                        // onRequestPermissionsResult and selects the ringtone type
                                        // there.
                                        ActivityCompat.requestPermissions(Audio354695.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }

                        });
            }
            else
            {
                // No rationale to give, so request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We already have permission so directly call the function which does the work.
            switch (requestCode)
            {
                case REQUEST_WRITE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATIONS:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARMS:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and that a ringtone is set only on a device with telephony; each failure
     * shows a long toast. When all pass, the item, the playlist folder and the type go to
     * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dallarix.dangdutpantura.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.dallarix.dangdutpantura.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dallarix.dangdutpantura.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three used by the callers here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String s;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return s;
    }

    /**
     * Assumes telephony when the manager is unavailable; PHONE_TYPE_NONE, as on a device with no
     * phone radio, means none, which hides the ringtone context entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * False for a null URI or for the URI whose last metadata fetch failed, so onPrepareDialog
     * shows default info for that stream instead of fetching again; it becomes fetchable again
     * only after a failure on another URI replaces lastHtmlError.
     */
    private boolean isNewTrackUri(String uri)
    {
        return uri != null && !uri.equals(lastHtmlError);
    }

    /**
     * Explains the need, then opens the system screen where the user lets this app change system
     * settings. Its return lands in onActivityResult with REQUEST_SYSTEM_WRITE; the pending
     * request is cleared on cancel or on the negative button.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects which app's switch the settings screen
                                // shows.
                                intent.setData(Uri.parse("package:com.dallarix.dangdutpantura"));
                                startActivityForResult(intent, REQUEST_SYSTEM_WRITE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }

                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Row clicks arrive with the adapter position; negative values, such as
     * RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Items not marked handled here, including the shuffle choices, are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // Scrolls to the playing row when the playlist has a current index, otherwise
                // tells the user there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;

                // Save the current list position first:
                saveListPosition();

                // The position is saved first, so the list returns to the same place when the
                // expanded playlist's adapter refresh calls restoreListPosition.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.share:
                handled = true;

                // determine what text to show
                String nowPlayingText = "";
                // Share text prefers the service's now-playing text plus a web-link track's URI;
                // without a service track it describes the local current item; failing both, it
                // names the screen's title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebLink())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                // Plain-text send intent; the system picks or asks for the receiving app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Builds the title with any of artist, album and year in parentheses, then a web-link URI;
     * with no title, the URI alone. For example, title Song, artist Band, no album and year 1999
     * give Song (Band, 1999). The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                text = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Parts are comma separated inside one pair of parentheses, so only the present
                // fields appear.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += item.artist;
                        if (hasAlbum)
                            text += ", " + item.album;

                        if (hasYear)
                            text += ", " + item.year;
                    }
                    else if (hasAlbum)
                    {
                        text += item.album;
                        if (hasYear)
                            text += ", " + item.year;
                    }
                    else if (hasYear)
                    {
                        text += item.year;
                    }

                    text += ")";
                }

                if (item.isWebLink())
                {
                    // append the track URL
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * saves PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // local playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Shuffling builds a new order for the local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // audio service playlist
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copied = false;
                // The local order is copied to the service only when it fits: the service list is
                // empty or has as many items as the order, for example 12 each; otherwise the
                // service playlist shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null &&
                        (p.items == null || p.items.size() == 0 || playlist.shuffleOrder.size() == p.items.size()))
                {
                    // put them both in the same order for current session
                    p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }

                if (!copied)
                    p.shuffle();
            }
        }

        // update the shuffle indicator
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The service's mode is set through setRepeatMode and the local playlist takes the field
     * directly; the indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // audio service playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // local playlist copy
        if (playlist != null)
            playlist.repeatMode = mode;

        // update the repeat indicator
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Applies the loaded playlist to the audio service, keeping the service's current track where possible
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist, the new one is simply installed.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkInitialized();
                Playlist current = this.playlist;
                boolean same = true;
                // same is true when the local playlist is the service's instance or matches it
                // field by field, including items and shuffle order; then no track search is
                // needed.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerTag, current.ownerTag)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                            same = false;
                    }
                    else
                        same = false;
                }

                if (!same)
                {
                    // A service holding some other playlist is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new list is searched, first for an equal item, then for
                    // the same URI ignoring case. For example, if the current track moved from
                    // index 3 to index 5 in the new list, index 5 is selected.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (serviceTrack != null)
                        {
                            // look for the same item first
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++)
                                {
                                    if (serviceTrack.equals(newPlaylist.items.get(k)))
                                    {
                                        trackIndex = k;
                                        break;
                                    }
                                }
                            }

                            // then for an item with the same URI
                            if (trackIndex == -1)
                            {
                                String uri = serviceTrack.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri))
                                        {
                                            trackIndex = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // No match leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The service's player state is copied so the new playlist reports the same state
                // as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks the submenu entries matching the effective modes each time the menu is shown; any
     * repeat mode other than ALL_TRACKS or ONE_TRACK checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled = false;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem mode;
                // set the selected checkmark
                mode = shuffleMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                MenuItem mode;
                // set the selected checkmark
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (effectiveRepeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                mode = repeatMenu.findItem(repeatModeId);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Share is pinned to the toolbar with its icon when enabled and removed otherwise. Refresh
     * stays only while refreshNeeded; its item is kept in refreshMenuItem, and a refresh animation
     * requested before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the content ad again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    private void showRefreshAction()
    {
        // Start the refresh icon animation, or remember to start it once the menu item exists
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            // Clearing the flag here stops onCreateOptionsMenu from replaying the animation later.
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Also clears a pending request, so a rebuilt menu does not restart the animation.
     */
    private void hideRefreshAction()
    {
        // Stop the refresh icon animation:
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Binds the audio and cache services, registers the three receivers, then draws the controls;
     * audioService may still be null at that point, which updatePlaybackUi shows as the idle
     * state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // get default stream type
        streamType = PodcastPreferences.getStreamType(this);

        // bind to Service
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;

            // this will call onServiceConnected()
            Intent startIntent = new Intent("com.dallarix.dangdutpantura.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dallarix.dangdutpantura.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the audio cache; onServiceConnected activates the cache and starts the sync
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // setup events receiver
        if (this.audioServiceReceiver == null)
        {
            // setup intent filter to listen to service messages
            IntentFilter intentFilter = new IntentFilter();
            // Playback actions the service broadcasts; AudioServiceReceiver ignores them unless
            // the service holds this playlist.
            intentFilter.addAction("com.dallarix.dangdutpantura.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dallarix.dangdutpantura.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dallarix.dangdutpantura.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dallarix.dangdutpantura.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dallarix.dangdutpantura.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            // The two outcomes reported by SetRingtoneService.
            intentFilter.addAction("com.dallarix.dangdutpantura.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dallarix.dangdutpantura.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            // Results of the manager's load, expand and save requests.
            intentFilter.addAction("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: may save the playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio354695_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save playlist to file as long as we're not
            // in the middle of a save or expand operation already
            savePlaylistToFile();
        }

        if (this.cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background pass; its loops also check isCancelled.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindRequested is cleared along with serviceBound so onStart binds again next time. A
        // requested bind is released too, even before its connection has arrived.
        if (this.serviceBound || this.bindRequested)
        {
            // unbind from service
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // onStart binds the cache each time, so it is released even before its connection arrives
        unbindService(cacheServiceConnection);
        this.cacheServiceBound = false;

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared so the next onStart looks them up fresh; the refresh animation is stopped
        // because the receivers that would end it are gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Redraws the controls from the service. When the service is absent or holds another playlist,
     * the seek bar is disabled and shows zeros, the title shows no_track and the list redraws.
     * Otherwise it mirrors duration, position and title, starts the progress poll while playing,
     * and installs the seek listener.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (this.audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);

                // default look when not playing
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // get actual state of audio service
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when none is shown yet or the
                    // no_track placeholder is there, so a message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();
                    if (duration != -1)
                        timeText = TimeFormatter.format(duration);
                    else
                        timeText = "0:00";

                    setTotalTimeText(timeText);

                    // Starts the once-a-second poll in progressRunnable.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // add listener to allow seeking to position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // only if drag was generated from user input
                        // and audio service valid, pass the position
                        if (fromUser && audioService != null)
                        {
                            // Seeking is sent only while the service still holds this playlist,
                            // but the time text follows the thumb either way.
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // update display to matched playing state
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the managed dialogs. The track info dialog keeps its content view in
     * trackInfoDialogView and clears showingTrackInfo on OK or cancel, so onSaveInstanceState
     * records it as closed; the progress dialog is indeterminate and its cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch, clears the pending track
                        // so state saves no longer record it, and discards the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides any whose text
     * is null or empty; for the progress dialog it starts the right fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoDialogView != null)
                {
                    // set text fields
                    TextView textView = trackInfoDialogView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // Falls back to the track_has_no_title string when the title is null or
                        // empty.
                        String trackTitleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(trackTitleText);
                    }

                    // show artist info if we have it
                    View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                    textView = trackInfoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // no artist info, so hide views
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // show album info if we have it
                    View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                    textView = trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // no album info, so hide views
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // show year info if we have it
                    View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                    textView = trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // no year info, so hide views
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // show Shoutcast info if we have it
                    View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // no Shoutcast info, so hide views
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // show description info if we have it
                    View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
                    textView = trackInfoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            // restore the scroll position after the text is set
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
                            // Posting waits for the new text to be laid out, so the saved offset
                            // is not limited by the old content height.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        // no description info, so hide views
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // Dispatches on the pending track: live streams fetch station metadata, assets read
            // tags from the packaged file, and anything else reads tags from its URI. Each
            // completion goes through showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // live stream, so try to get the station metadata
                    if (isNewTrackUri(item.uri))
                    {
                        this.pendingTrackItem = item;

                        TrackInfoTaskHandler taskHandler = new TrackInfoTaskHandler()
                        {
                            @Override
                            public void onProgressChanged(Integer[] progress)
                            {
                            }

                            @Override
                            public void onCompleted(StreamMetadata meta)
                            {
                                // A null result records the URI, so the next request for this
                                // stream skips the fetch and shows default info.
                                if (meta == null)
                                    lastHtmlError = item.uri;
                                showTrackInfo(item, meta);
                            }

                            @Override
                            public void onCancelled()
                            {
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(taskHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // A stream whose last fetch failed shows the default metadata, which
                    // setStreamTrackInfo treats as none.
                    showTrackInfo(item, StreamMetadata.getDefault());
                    return;
                }

                // no metadata feed, so read the track's own tags
                this.pendingTrackItem = item; // must be set before new task
                TrackInfoTaskHandler taskHandler = new TrackInfoTaskHandler()
                {
                    @Override
                    public void onProgressChanged(Integer[] progressParams)
                    {
                    }

                    @Override
                    public void onCompleted(StreamMetadata meta)
                    {
                        showTrackInfo(item, meta);
                    }

                    @Override
                    public void onCancelled()
                    {
                    }
                };

                // Asset tracks are opened from the packaged assets, under the playlist folder when
                // one is set.
                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(taskHandler);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // For example, folder music and uri a.mp3 give music/a.mp3; a null or
                        // empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the info dialog still opens with just
                        // the title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    setStreamTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskHandler);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            }
            else
            {
                // With no pending track, the progress dialog is removed straight away.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Item ids are playlist indexes and group ids select the action; an id of -1 and unknown
     * groups go to the base class. Every recognized group returns true, even when its checks stop
     * it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem track = null;
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 opens the progress dialog, whose onPrepareDialog starts the info fetch for the
        // stored track.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                track = this.playlist.getItem(itemId);
                if (track != null)
                {
                    this.pendingTrackItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
        }
        else
        {
            switch (groupId)
            {
                // Groups 1 to 3 first need the write-settings permission on API 23 and up, then
                // storage permission, before SetRingtoneService runs.
                case REQUEST_WRITE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSystemSettings())
                            this.setRingtoneWithPermission(REQUEST_WRITE, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE, itemId);
                    }
                    break;

                case REQUEST_NOTIFICATIONS:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSystemSettings())
                            this.setRingtoneWithPermission(REQUEST_NOTIFICATIONS, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_NOTIFICATIONS, itemId);
                    }
                    break;

                case REQUEST_ALARMS:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSystemSettings())
                            this.setRingtoneWithPermission(REQUEST_ALARMS, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARMS, itemId);
                    }
                    break;

                // Group 4 shares a description of the tapped track rather than the playing one.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Group 11 downloads and then plays. The play request is wrapped in a
                // PendingIntent carrying the track index, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the saved playlist file, and it is handed to
                // the cache service with the download.
                case 11:
                    // download in background and play
                    if (this.playlist != null)
                    {
                        track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Request codes come from RequestCodeGenerator because PendingIntent
                            // matching ignores extras; reusing one code with flags 0 would return
                            // an earlier intent still holding another track's extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;

                            Intent intent = new Intent("com.dallarix.dangdutpantura.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dallarix.dangdutpantura.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.dallarix.dangdutpantura.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                intent.putExtra("com.dallarix.dangdutpantura.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.dallarix.dangdutpantura.extra.PLAYLIST_MANAGER_PREFIX", Audio354695_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.dallarix.dangdutpantura.extra.TITLE", trackTitle);

                            Intent loadIntent = Audio354695_PlaylistManager.createLoadIntent(this, "Audio354695_playlist.json");
                            intent.putExtra("com.dallarix.dangdutpantura.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the download directly; otherwise the
                                // same request travels as a DOWNLOAD intent.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // AudioCacheService not yet available
                                    Intent downloadIntent = new Intent("com.dallarix.dangdutpantura.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Group 12 downloads without playing, by direct call when bound or by intent
                // otherwise.
                case 12:
                    // download only
                    if (this.playlist != null)
                    {
                        track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (this.audioCacheService == null)
                            {
                                // AudioCacheService not yet available
                                Intent intent = new Intent("com.dallarix.dangdutpantura.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", track.uri);
                                intent.putExtra("com.dallarix.dangdutpantura.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                this.audioCacheService.download(track.uri);
                        }
                    }
                    break;

                // Group 13 cancels only a queued or downloading entry, through a CANCEL intent to
                // FileDownloader carrying the URI, a timestamp and the active cache file name; it
                // needs the cache service bound.
                case 13:
                    // Stop download
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        track = this.playlist.getItem(itemId);
                        if (track != null)
                        {
                            AudioCacheService service = this.audioCacheService;
                            String uri = track.uri;
                            if (service.cacheMap != null && uri != null && uri.length() > 0)
                            {
                                CacheItem.CacheState state = service.cacheMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.dallarix.dangdutpantura.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.dallarix.dangdutpantura.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.dallarix.dangdutpantura.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 and 17 act only when the tapped row is the current track of this
                // playlist in the service, sending pause or stop respectively.
                case 16:
                    if (audioService != null && this.playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && this.playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Group 18 restarts: for the current track the service seeks to 0; with the cache
                // bound, the track's stored progress is reset to 0 as well. The list redraws if
                // either happened.
                case 18:
                    if (audioService != null && this.playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (this.audioCacheService != null)
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Group 19 deletes the track's cached file, by direct call or by DELETE intent.
                case 19:
                    if (this.playlist != null)
                    {
                        track = this.playlist.getItem(itemId);
                        if (track != null)
                        {
                            if (this.audioCacheService == null)
                            {
                                // AudioCacheService not yet available
                                Intent intent = new Intent("com.dallarix.dangdutpantura.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dallarix.dangdutpantura.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            else
                                this.audioCacheService.deleteCache(track.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the long-press menu for the row at itemId; an invalid index or missing playlist gives
     * no entries. Each entry uses the row index as its item id and its group id as the action code
     * read back in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int itemId)
    {
        if (this.playlist != null && this.playlist.isValidIndex(itemId))
        {
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null)
            {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);

            // Playback and cache entries need the track itself.
            if (track != null)
                addPlaybackAndCacheEntries(contextMenu, track, itemId);
        }
    }

    /**
     * Adds the entries of groups 11-19 where their handler in onContextItemSelected acts on the
     * track; 14 and 15 share one handler, so only 14 (Play) is added.
     */
    private void addPlaybackAndCacheEntries(ContextMenu contextMenu, AudioItem track, int itemId)
    {
        contextMenu.add(14, itemId, 0, R.string.audio_context_menu_play);

        // current is true only when the service holds this playlist and the row is its current
        // index; the caller has already checked that playlist is non-null.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
        if (current && audioService.isPlaying())
            contextMenu.add(16, itemId, 0, R.string.audio_context_menu_pause);
        if (current && !audioService.isStopped())
            contextMenu.add(17, itemId, 0, R.string.audio_context_menu_stop);
        // Restart is offered when it can seek the current track or reset cached progress.
        if (current || audioCacheService != null)
            contextMenu.add(18, itemId, 0, R.string.audio_context_menu_restart);

        if (track.isDownloadable() && !track.type.isLiveStream())
        {
            // Without the cache service the state counts as NONE, so only the download entries are
            // offered.
            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getCacheItem(track.uri).state : CacheItem.CacheState.NONE;
            // A running download offers stop, a stored file offers delete, and anything else
            // offers both download-and-play and download only.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                contextMenu.add(13, itemId, 0, R.string.audio_context_menu_stop_download);
            else if (audioCacheService != null && audioCacheService.isStored(track.uri))
                contextMenu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
            else
            {
                contextMenu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, itemId, 0, R.string.audio_context_menu_download);
            }
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            // always show the newest text
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Cancels any info fetch and drops the pending track and service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * On connect, activates the shared cache file, merges an older per-screen cache file into it,
     * and starts CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // we've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // now activate the cache
            AudioCacheService cacheService = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                // A service already holding a map for another file: if no file name is recorded,
                // the new file is activated with true; otherwise the current map is stored and
                // saved under its own name before switching with false. A service with no map just
                // activates the file.
                if (cacheService.cacheMap != null)
                {
                    // already activated
                    if (!filename.equals(cacheService.currentFileName))
                    {
                        if (cacheService.currentFileName == null ||
                            cacheService.currentFileName.length() <= 0)
                        {
                            cacheService.activateCache(filename, true);
                        }
                        else
                        {
                            // persist the currently active cache before switching
                            AudioCacheService.putCacheMap(cacheService.currentFileName, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.activateCache(filename, false);
                        }
                    }
                }
                else
                {
                    cacheService.activateCache(filename, false);
                }
            }

            // merge the activity's old cache file into the current one
            cacheService = audioCacheService;
            // The per-screen file is merged and deleted by AudioCacheLoader unless it was marked
            // not found or is already the active file.
            filename = "Audio354695_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.wasNotFoundMarked(cacheService, filename)
                    && !filename.equals(cacheService.currentFileName))
            {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.dallarix.dangdutpantura.extra.FILENAME", filename);
                loadIntent.putExtra("com.dallarix.dangdutpantura.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }

            // check the cache entries against their files and the playing state
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields, so it receives the activity before execute.
            cacheSyncTask.activity = Audio354695.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * On connect, refreshes the controls, adopts or seeds the service playlist, then performs any
     * pending auto play. If the service holds a playlist isSameAs this one, the local reference
     * becomes the service's instance so both share index and order; if it holds none or an empty
     * one, it receives this playlist. A non-empty different playlist stays as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // we've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // update the appropriate playback UI
            updatePlaybackUi();

            // A paused session resumes blinking on reconnect.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlinker();

            // Apply service playlist to local playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // replace local playlist with audio service playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // playlist is not set in the audio service yet
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // The explicit track takes precedence over the first-track flag; both are cleared
                // once played.
                if (autoPlayTrack >= 0)
                {
                    // auto-play specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // pending auto-play - start with the first track (index zero)
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // now that audio service is connected, show the correct settings
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Off uses the plain shuffle icon in the secondary tint; on keeps the current icon and
     * switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK end in the primary tint,
     * and OFF in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * When both buttons exist, exactly one is visible; pause shows only while the service plays
     * this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean shouldShowPause = playing && this.isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(shouldShowPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(shouldShowPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dispatches control taps by view id. Play hands the service this playlist and its current
     * index; previous and next go through the service when it holds this playlist, otherwise they
     * only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // set playlist in audio service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is requested.
                serviceIntent.putExtra("com.dallarix.dangdutpantura.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dallarix.dangdutpantura.extra.PLAYER_TYPE", 0);

                // tell the service to start playing
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // set prev track
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // set next track
                playlist.moveNext(Playlist.MoveReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            String toastText = "";
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
            // new mode.
            switch (mode)
            {
                case OFF:
                    // set it to single
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    break;

                case ONE_TRACK:
                    // set it to all
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    break;

                case ALL_TRACKS:
                    // set it to off
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Constant event label read around play, refresh and download actions.
     */
    private static String getEventName()
    {
        return "audio_event";
    }

    /**
     * Sets both tints, then paints the controls: play, pause, previous, next, title and both times
     * in the primary tint, shuffle and repeat in the secondary tint until the indicator updates
     * re-tint them by mode.
     */
    private void applyThemeColors(int textColor)
    {
        // -1 means no swatch text color: the primary tint comes from the toolbar theme, and stays
        // unchanged when that attribute does not resolve.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        }
        else
            this.primaryTint = textColor;

        this.secondaryTint = this.primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The secondary tint is derived from the same theme, with the primary tint passed along;
        // without the theme it equals the primary tint.
        if (toolbarTheme != 0)
            this.secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryTint);

        // apply colors to widgets
        ImageView view;
        view = findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryTint);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryTint);
        view = findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryTint);
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * playlist; with no service known, every message is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                // ignore broadcast messages that aren't targeting this activity during playback
                return;
            }

            if ("com.dallarix.dangdutpantura.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dallarix.dangdutpantura.extra.STATE");
                intent.getIntExtra("com.dallarix.dangdutpantura.extra.PLAYER_TYPE", 0);

                // valueOf expects the STATE extra to hold a PlayerState name; a null or unknown
                // name throws.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    case Preparing:
                        // get the title of item being prepared
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // During preparation the pause button shows and the position restarts at
                        // zero.
                        updatePlayPauseButtons(true);
                        resetBlinkIndicator();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless the no_track placeholder is showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkIndicator();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing redraws everything, which also restarts the progress poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkIndicator();
                        break;

                    // Paused keeps the time text blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // always update the icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dallarix.dangdutpantura.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need the seek bar, which onStop clears.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.dallarix.dangdutpantura.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.dallarix.dangdutpantura.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dallarix.dangdutpantura.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty one is blanked while
                // the service is stopped, unless no_track is showing.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.dallarix.dangdutpantura.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.dallarix.dangdutpantura.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.dallarix.dangdutpantura.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService outcomes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dallarix.dangdutpantura.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dallarix.dangdutpantura.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists take the saved shuffle
     * and repeat choices, are synced with the service and shown, and are handed to the service
     * when it had no playlist or was using the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sync the service only if it has no playlist or is using this one
                boolean playlistIsAudioService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // playlistIsAudioService above was computed against the old local playlist, so it
                // must be taken before playlist is replaced below.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio354695_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The user's saved modes override whatever modes the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // save the new playlist to the filesystem
                    savePlaylistToFile();

                    if (playlistIsAudioService)
                    {
                        // sync audio service to new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restarts the paused blink after the full redraw.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startBlinker();
                }
            }
            else if ("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no saved file, so expand the playlist (and save after expanding)
                expandPlaylist();
            }
            else if ("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except the file is not saved again here, since the expand
                // request asked the manager to save after expanding.
                boolean playlistIsAudioService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio354695_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (playlistIsAudioService)
                    {
                        // sync audio service to new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when no playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dallarix.dangdutpantura.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING needs handling here; valueOf throws if the status is
                    // not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass reconciling each track's cache entry with the storage and with the service's
     * play state. It reads the activity's fields from the worker thread, stops early when
     * cancelled, and returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheServiceConnection before execute.
         */
        Audio354695 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // determine storage availability
                boolean isMedia = false;
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still allows the existence checks.
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                    isMedia = true;

                // get cache settings
                boolean cacheEnabled = CacheSettings.isEnabled();

                // With the service known, play states are reconciled too; without it, only the
                // stored files are checked.
                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no row counts as the current track.
                    AudioItem current;
                    if (isPlaying)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    int numberOfTracks = activity.playlist.size();
                    for (int j = 0; j < numberOfTracks && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = false;
                        // Rows and the current item match by normalized URI, ignoring case.
                        if (current != null && item.uri != null && current.uri != null)
                            isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));

                        if (activity.audioCacheService.hasCacheFile(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A stored entry whose file is gone, or whose storage is unavailable,
                            // is unpinned.
                            if (cacheItem.stored)
                            {
                                if (!(isMedia && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    // file not there any more
                                    activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unpinned entry is pinned when its file exists,
                                // else reset to NONE.
                                if (isMedia && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are restarted only when caching is enabled and the
                            // track is downloadable and not live.
                            if (cacheEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentTrack))
                            {
                                // Playing or streaming entries that are not the service's current
                                // track of this playlist are marked STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while playing, PAUSED
                        // while paused, and left alone when stopped.
                        if (isPlaying && isCurrentTrack)
                        {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(uri, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int numberOfTracks = activity.playlist.size();
                    for (int j = 0; j < numberOfTracks && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasCacheFile(uri))
                        {
                            // without the audio service only the cached files can be verified
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Stored entries with their file present need nothing, otherwise they
                            // are unpinned; non-stored entries matter only when DOWNLOADED.
                            if (cacheItem.stored)
                            {
                                if (isMedia && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setPinned(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isMedia && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }

                            // Each path that reaches here changed an entry.
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                // just trigger UI redraw with latest data
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
