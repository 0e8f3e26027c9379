/*
 * Robolectric tests that drive the Audio354695 screen and the AudioService through taps, menu
 * items and main-looper time, then check the player state, the visible controls and the broadcasts
 * heard. launch builds the activity, and ready settles the runner and then registers a local
 * receiver that records each broadcast in heard; start does both in that order. ShadowMediaPlayer
 * media info, set per data source or for any source through anySource, gives the duration a
 * prepared track reports. UI helpers call runner.settle after acting, and a few tests check
 * Playlist and TimeFormatter directly without the screen.
 */
package com.dallarix.dangdutpantura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dallarix.dangdutpantura.AudioService.PlayerState.*;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Created by launch only when null, so a second launch in the same test, such as after the
     * activity is destroyed, keeps the same runner.
     */
    ServiceRunner runner;
    ActivityController<Audio354695> controller;
    Audio354695 activity;
    /**
     * Filled in arrival order and compared to exact lists. Because ready settles before it
     * registers the receiver, broadcasts raised while the screen starts are not recorded.
     */
    final List<String> heard = new ArrayList<>();

    void start() throws Exception
    {
        launch();
        ready();
    }

    /**
     * Registers one receiver for state, position and error broadcasts. It is never unregistered
     * within a test, so calling ready again would record each broadcast twice.
     */
    void ready() throws Exception
    {
        runner.settle();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // The state extra wins when present. Otherwise the greedy regex strips everything
                // up to the last dot of the action, so an action ending in ".POSITION_CHANGED" is
                // recorded as "POSITION_CHANGED".
                heard.add(state != null ? state : intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    void launch() throws Exception
    {
        if (runner == null)
            runner = new ServiceRunner();
        // setup takes the activity through create, start and resume and makes it visible before
        // returning it.
        controller = Robolectric.buildActivity(Audio354695.class).setup();
        activity = controller.get();
    }

    static void anySource(int duration)
    {
        // Sets a provider that gives every data source the same duration with no preparation
        // delay, so any track prepares and reports duration milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(duration, 0));
    }

    AudioService service()
    {
        return runner.get(AudioService.class);
    }

    View row(int i)
    {
        // Rows are the children of the RecyclerView's first child view group, not the recycler's
        // own children, so i indexes into that inner container.
        return ((ViewGroup)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    String text(int id)
    {
        return ScreenTest.text(activity, id);
    }

    int shown(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    void click(int id) throws Exception
    {
        tap(activity.findViewById(id));
    }

    void tap(View view) throws Exception
    {
        view.performClick();
        runner.settle();
    }

    void menu(int id) throws Exception
    {
        shadowOf(activity).clickMenuItem(id);
        runner.settle();
    }

    void idle(long millis) throws Exception
    {
        // Advances the main looper's clock by millis and runs the tasks that fall due. Playback
        // time moves with it, so 1000 ms of idling moves the shown time by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.settle();
    }

    @Test
    public void tapPlaysAssetUrlOrCachedFile() throws Exception
    {
        // File-descriptor data sources are keyed as "fd@" plus their offset. This lets the asset
        // played through a descriptor be matched at the next step using the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        start();
        long offset = activity.getAssets().openFd("audio/dangdut_malam.wav").getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fd@" + offset), new MediaInfo(5000, 0));
        // Row 1 is the asset "Dangdut Malam", whose descriptor key has the 5000 ms media info.
        tap(row(1));

        // Preparing comes before Playing, with nothing earlier, because the receiver was
        // registered after startup settled.
        assertEquals(List.of("Preparing", "Playing"), heard);
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals("Dangdut Malam", text(R.id.track_title));
        assertEquals(5000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
        // 1000 ms idle puts the position at 1000, shown as "0:01"; another 1000 reaches 2000,
        // shown as "0:02".
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(1).isActivated() && !row(0).isActivated());

        // Row 3 plays its playlist URI directly, so that URI gets its own media info.
        String stream = service().getPlaylist().getUri(3);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new MediaInfo(5000, 0));
        tap(row(3));
        assertEquals(Playing, service().getPlayerState());

        String remote = service().getPlaylist().getUri(2);
        // The empty file is entered in the cache map under row 2's remote URI and pinned only
        // while the row is tapped. Only the cached path gets media info here.
        File cached = new File(activity.getCacheDir(), "goyang.mp3");
        cached.createNewFile();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setPath(remote, cached.getPath());
        cache.setPinned(remote, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(5000, 0));
        tap(row(2));
        cache.setPinned(remote, false);
        assertEquals(Playing, service().getPlayerState());
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() throws Exception
    {
        anySource(10000);
        start();
        tap(row(0));
        // Worked example: 2000 ms of playing, then pause. The position read at pause must not move
        // during the 500 ms idle, while the current-time text is expected to be hidden at that
        // point.
        idle(2000);
        click(R.id.pause);
        int at = service().getCurrentPosition();
        assertEquals(Paused, service().getPlayerState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        idle(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        assertEquals(at, service().getCurrentPosition());

        click(R.id.play);
        idle(1000);
        assertEquals(Playing, service().getPlayerState());
        // Resuming from about 2000 ms and idling 1000 ms gives 3000 ms, shown as "0:03".
        assertEquals("0:03", text(R.id.time_current));

        // Stop is expected to reset both the shown time and the title.
        menu(R.id.stop);
        assertEquals(Stopped, service().getPlayerState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheBarSeeks() throws Exception
    {
        anySource(10000);
        start();
        tap(row(0));
        SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 7000 ms must become the
        // service position, raise a position broadcast and show "0:07".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        runner.settle();
        assertEquals(7000, service().getCurrentPosition());
        assertTrue(heard.contains("POSITION_CHANGED"));
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveByShuffleOrderOrLocally() throws Exception
    {
        anySource(10000);
        launch();
        // performClick without settle, before ready, while the service holds no playlist yet, is
        // expected to show the no-playlist toast.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        ready();
        int first = service().getPlaylist().getCurrentIndex();
        click(R.id.next);
        // The four-row playlist wraps, so if first is 3, next selects row 0.
        assertTrue(row((first + 1) % 4).isActivated());
        click(R.id.prev);
        assertTrue(row(first).isActivated());
        // Next and previous while nothing plays only move the selection and leave the player
        // stopped.
        assertEquals(Stopped, service().getPlayerState());

        click(R.id.indicator_shuffle);
        tap(row(0));
        // shuffleOrder lists track indexes in play order. With order [2, 0, 3, 1], track 0 sits at
        // position 1, so next must pick order[2], which is 3.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        int at = order.indexOf(0);
        click(R.id.next);
        int next = order.get((at + 1) % 4);
        assertEquals(next, service().getPlaylist().getCurrentIndex());
        assertEquals(Playing, service().getPlayerState());
        assertTrue(row(next).isActivated());
    }

    @Test
    public void endOfTrackMovesByRepeatMode() throws Exception
    {
        anySource(1000);
        start();
        // Row 3 is the last of four. With the initial repeat mode, the end of its 1000 ms track
        // stops playback and row 3 stays selected.
        tap(row(3));
        idle(1000);
        assertEquals(Stopped, service().getPlayerState());
        assertTrue(row(3).isActivated());

        // With repeat all, the end of the last track wraps to index 0 and keeps playing.
        menu(R.id.repeat_mode_all);
        tap(row(3));
        idle(1000);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals(Playing, service().getPlayerState());

        // With repeat single, the track at index 0 plays again, so heard shows a fresh Preparing,
        // Playing and the index stays 0.
        menu(R.id.repeat_mode_single);
        heard.clear();
        idle(1000);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), heard);
    }

    @Test
    public void shuffleAndRepeatTogglePersistAndReachTheService() throws Exception
    {
        start();
        click(R.id.indicator_shuffle);
        // Each repeat click is expected to advance the mode: first to the current song, then to
        // all songs. The menu item then sets single again.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // A PopupMenu only supplies an empty Menu to inflate into, so onPrepareOptionsMenu can be
        // checked for the checked items.
        Menu menu = new PopupMenu(activity, row(0)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());

        // Destroying the activity and starting again with the same runner checks that the modes
        // come back from what was saved and that the repeat icon matches ONE_TRACK.
        controller.pause().stop().destroy();
        runner.settle();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        ImageView repeat = (ImageView)activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsListeningToAndGotoShowsToast() throws Exception
    {
        anySource(10000);
        start();
        tap(row(0));
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For row 0 the shared text is the title alone.
        assertEquals("Listening to Dangdut Pagi", sent.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        AudioItem item = service().getPlaylist().getItem(2);
        item.artist = "Rhoma";
        item.year = "1999";
        service().getPlaylist().setCurrentIndex(2);
        menu(R.id.share);
        // With artist and year set, the expected text adds them in parentheses, followed by the
        // item's URI.
        assertEquals("Listening to Goyang Pantura (Rhoma, 1999) " + item.uri,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // An index of -1 means no current track, so going to it is expected to show a toast.
        service().getPlaylist().setCurrentIndex(-1);
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpreparableTrackShowsErrorAndStops() throws Exception
    {
        start();
        // Preparing row 2's URI throws IOException, which must produce Preparing, Stopped, ERROR
        // and a title that reports the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service().getPlaylist().getUri(2)), new IOException("bad"));
        tap(row(2));
        assertEquals("Unable to play Goyang Pantura", text(R.id.track_title));
        assertEquals(List.of("Preparing", "Stopped", "ERROR"), heard);
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThenPlays() throws Exception
    {
        anySource(10000);
        // No activity is built here; the service is started alone through the runner.
        runner = new ServiceRunner();
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist("dangdut_pagi.wav", "dangdut_malam.wav");
        new Playlist.PlaylistReader(playlist).write(context, "Audio354695_playlist.json");

        Intent load = Audio354695_PlaylistManager.createLoadIntent(context, "Audio354695_playlist.json");
        // The service is asked to play track 1 of a playlist it does not hold, with a
        // PendingIntent that wraps the manager's load intent for the file written above. The test
        // expects the playlist to be loaded and then track 1 to play.
        context.startService(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        runner.settle();
        assertEquals(playlist.id, service().getPlaylist().id);
        // The titles equal the file names because playlist passes files as both of its first two
        // arrays.
        assertEquals("dangdut_malam.wav", service().getCurrentItem().title);
        assertEquals(Playing, service().getPlayerState());
    }

    static Playlist playlist(String... files)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio354695/playlist_0";
        builder.ownerTag = Audio354695.class.getName();
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        // Each track's third and fourth arrays are filled with "ASSET".
        return builder.setTracks(files, files, types, types).build();
    }

    @Test
    public void movesByRepeatModeAndShuffleOrder()
    {
        Playlist p = playlist("a", "b", "c");
        p.setCurrentIndex(2);
        // At the last of three tracks with the initial repeat mode, a track end returns false and
        // the index stays at 2.
        assertFalse(p.moveNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 on a track end, but a manual move still advances and wraps from
        // 2 to 0.
        assertTrue(p.moveNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        // With order [1, 2, 0] and current track 1, track ends step through 2, 0 and then wrap to
        // 1.
        p.setCurrentIndex(1);
        int[] expected = {2, 0, 1};
        for (int index : expected)
        {
            assertTrue(p.moveNext(Playlist.MoveReason.TRACK_ENDED));
            assertEquals(index, p.getCurrentIndex());
        }
        // Track 1 is first in the order, so previous wraps to the last entry, track 0.
        p.movePrevious();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Track 0 is last in the order, so with repeat OFF a track end returns false and stays.
        assertFalse(p.moveNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void formatsTimes()
    {
        // Negative input shows "0:00". 59999 ms truncates to 59 s. 3605000 ms is 1 h 0 min 5 s,
        // which adds an hours field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    public void reloadedPlaylistKeepsThePlayingTrack() throws Exception
    {
        anySource(10000);
        start();
        tap(row(1));

        Context context = RuntimeEnvironment.getApplication();
        // The rewritten file swaps the two tracks, so the playing "dangdut_malam.wav" moves from
        // index 1 to 0.
        new Playlist.PlaylistReader(playlist("dangdut_malam.wav", "dangdut_pagi.wav")).write(context, "Audio354695_playlist.json");
        context.startService(Audio354695_PlaylistManager.createLoadIntent(context, "Audio354695_playlist.json"));
        runner.settle();
        Playlist reloaded = service().getPlaylist();
        // The playing track is expected to keep playing and to be followed to its new index 0.
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertTrue(row(0).isActivated() && !row(1).isActivated());
    }

    @Test
    public void gotoCurrentTrackScrollsItsRowIntoView() throws Exception
    {
        // Builds an M3U with 16 entries, "Lagu 1" to "Lagu 16", each with a relative file name.
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 16; i++)
            m3u.append("#EXTINF:-1,Lagu ").append(i).append("\nlagu").append(i).append(".mp3\n");
        anySource(10000);
        // The server answers only while start runs, so the list is fetched during startup.
        try (MediaServer server = new MediaServer(MediaServer.PORT).serve("/media/favorit.m3u", 200, "audio/x-mpegurl", m3u.toString().getBytes()))
        {
            start();
        }
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // 20 rows: the playlist's four tracks plus the 16 M3U entries.
        assertEquals(20, ((ViewGroup)list.getChildAt(0)).getChildCount());
        tap(row(18));
        list.scrollTo(0, 0);
        // After scrolling to the top, row 18 lies below the visible area, so going to it has to
        // scroll.
        assertTrue(row(18).getTop() > list.getHeight());

        menu(R.id.goto_current_track);
        // Runs the scroll posted by the menu action before the row's bounds are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(18).isActivated());
        assertTrue(row(18).getTop() >= list.getScrollY() && row(18).getBottom() <= list.getScrollY() + list.getHeight());
    }
}
