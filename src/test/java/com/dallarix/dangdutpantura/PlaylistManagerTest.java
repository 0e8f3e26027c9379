/*
 * Tests the playlist manager's load, expand, save and cancel jobs as the screen starts them, using
 * the playlist file, the status kept in shared preferences and local HTTP servers for expansion.
 * Each test has its own runner, created in the constructor. Helpers start the screen and settle,
 * rewrite the file's creation time and the status, start one manager action by its action name,
 * and restart the screen. A file's age and the stored status decide whether a restart reloads,
 * expands or keeps the rows, and the expected row titles show which happened.
 */
package com.dallarix.dangdutpantura;

import static com.dallarix.dangdutpantura.ScreenTest.rowTitles;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The playlist manager's jobs, started as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    static final String FILE = "Audio354695_playlist.json";
    /**
     * One entry is relative and one absolute. Served at /media/favorit.m3u, "satu.mp3" resolves to
     * the serving host's /media/satu.mp3.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Lagu Satu\nsatu.mp3\n#EXTINF:-1,Lagu Dua\nhttp://localhost:8765/dua.mp3\n";
    static final List<String> ROWS = Arrays.asList("Dangdut Pagi", "Dangdut Malam", "Goyang Pantura", "Radio Pantura");
    /**
     * Expansion is expected to append the two M3U entries after the four playlist rows.
     */
    static final List<String> EXPANDED = Arrays.asList("Dangdut Pagi", "Dangdut Malam", "Goyang Pantura", "Radio Pantura", "Lagu Satu", "Lagu Dua");

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Created in the constructor, so each test method has its own runner.
     */
    private final ServiceRunner runner;

    public PlaylistManagerTest() throws Exception
    {
        runner = new ServiceRunner();
    }

    private ActivityController<Audio354695> start() throws Exception
    {
        ActivityController<Audio354695> controller = Robolectric.buildActivity(Audio354695.class).setup();
        runner.settle();
        return controller;
    }

    // stops the screen, sets the file's age and the status, returns to it
    private List<String> restart(ActivityController<Audio354695> controller, long age, PlaylistStatus status) throws Exception
    {
        // Pauses and stops, then settles, so any save on stop finishes before the file and status
        // are overwritten.
        controller.pause().stop();
        runner.settle();
        setAge(age);
        setStatus(status);
        controller.restart().resume();
        runner.settle();
        return rowTitles(controller.get());
    }

    private PlaylistStatus status()
    {
        return Audio354695_PlaylistManager.readStatus(context);
    }

    private PlaylistStatus run(String action, long maxAge) throws Exception
    {
        // The action name is appended to the manager's action prefix, for example "LOAD", "EXPAND"
        // or "CANCEL".
        Intent intent = new Intent("com.dallarix.dangdutpantura.Audio354695.PlaylistManager.action." + action, null, context, Audio354695_PlaylistManager.class);
        context.startService(intent.putExtra(Audio354695_PlaylistManager.extra_FILENAME, FILE)
                .putExtra(Audio354695_PlaylistManager.extra_MAX_AGE_MILLISECS, maxAge));
        runner.settle();
        return status();
    }

    private void setStatus(PlaylistStatus status)
    {
        // Writes the status name under "STATUS" in the manager's own preferences, where the
        // manager keeps it.
        context.getSharedPreferences(Audio354695_PlaylistManager.settings_PlaylistManager, 0).edit().putString("STATUS", status.name()).commit();
    }

    private Playlist.PlaylistReader readFile() throws Exception
    {
        Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
        reader.read(context, FILE);
        return reader;
    }

    private void setAge(long ageMillis) throws Exception
    {
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Sets the creation time to now minus ageMillis. A negative age puts it in the future.
        json.put("creationTimestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }

    private static MediaServer serveM3u(MediaServer server)
    {
        return server.serve("/media/favorit.m3u", 200, "audio/x-mpegurl", M3U.getBytes(UTF_8));
    }

    // the screen's playlist file, a remote file a title
    private void writeFile(String... titles) throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio354695/playlist_0";
        builder.ownerTag = Audio354695.class.getName();
        // Titles serve as both URIs and titles, and the other two arrays are left null.
        new Playlist.PlaylistReader(builder.setTracks(titles, titles, null, null).build()).write(context, FILE);
    }

    @Test
    public void loadShowsTheFileTracksWithTheSavedModes() throws Exception
    {
        writeFile("Satu", "Dua");
        // Modes saved under these keys must reach the service's playlist when the screen loads the
        // file.
        context.getSharedPreferences("com.dallarix.dangdutpantura.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();

        Audio354695 activity = start().get();
        assertEquals(Arrays.asList("Satu", "Dua"), rowTitles(activity));
        Playlist playing = runner.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
    }

    @Test
    public void expandResolvesRowsAgainstTheBackupWhenTheFirstFails() throws Exception
    {
        // The first server closes every exchange without answering, and the backup serves the M3U.
        // Rows are expected to resolve against the backup on port 8766.
        try (MediaServer first = new MediaServer(MediaServer.PORT); MediaServer backup = serveM3u(new MediaServer(MediaServer.BACKUP_PORT)))
        {
            first.server.createContext("/", HttpExchange::close);
            Audio354695 activity = start().get();
            assertEquals(EXPANDED, rowTitles(activity));
        }
        Playlist saved = readFile().playlist;
        // The saved file keeps the asset name as it is, while the radio row and the new entry
        // carry the backup's host.
        assertEquals(Arrays.asList("audio", "dangdut_pagi.wav", "http://localhost:8766/media/radio", "http://localhost:8766/media/satu.mp3"),
                Arrays.asList(saved.folder, saved.getUri(0), saved.getUri(3), saved.getUri(4)));
        assertEquals(PlaylistStatus.SAVED, status());

        // With no loaded playlist, an EXPAND run is expected to end in ERROR_EXPANDING.
        Audio354695_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run("EXPAND", 0));
    }

    @Test
    public void screenSavesOnStopUnlessASaveOrExpandRuns() throws Exception
    {
        ActivityController<Audio354695> controller = start();
        long started = System.currentTimeMillis();
        // Next moves the selection to index 1, and the stop that follows saves it with a fresh
        // creation time.
        controller.get().findViewById(R.id.next).performClick();
        controller.pause().stop();
        runner.settle();
        Playlist.PlaylistReader saved = readFile();
        assertEquals(1, saved.playlist.getCurrentIndex());
        assertTrue(saved.creationTimestamp >= started);
        assertEquals(PlaylistStatus.SAVED, status());

        // While the status reads EXPANDING, stopping the screen must not save, so the file keeps
        // index 1 even after another next.
        setStatus(PlaylistStatus.EXPANDING);
        controller.restart();
        controller.get().findViewById(R.id.next).performClick();
        controller.stop();
        runner.settle();
        assertEquals(PlaylistStatus.EXPANDING, status());
        assertEquals(1, readFile().playlist.getCurrentIndex());
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpand() throws Exception
    {
        // setup without settle leaves the load queued, so CANCEL finds it. Refresh then queues an
        // expand for the second CANCEL, and no file is ever written.
        Audio354695 activity = Robolectric.buildActivity(Audio354695.class).setup().get();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run("CANCEL", 0));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run("CANCEL", 0));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void refreshExpandsAgainWithProgressAndKeepsTheListPosition() throws Exception
    {
        // The server has no M3U context during startup, so the first expansion finds no playlist
        // to add. The M3U is served only before refresh.
        try (MediaServer server = new MediaServer(MediaServer.PORT))
        {
            Audio354695 activity = start().get();
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            int second = ((ViewGroup)list.getChildAt(0)).getChildAt(1).getTop();
            list.scrollTo(0, second);

            serveM3u(server);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // A non-null action view on the refresh item is the progress shown while expanding; it
            // is expected to be cleared afterwards.
            assertNotNull(refresh.getActionView());
            list.scrollTo(0, 0); // the position saved at the click comes back
            runner.settle();
            assertEquals(EXPANDED, rowTitles(activity));
            assertNull(refresh.getActionView());
            assertEquals(second, list.getScrollY());
        }
    }

    @Test
    public void restartExpandsAnExpandedPlaylistAndReloadsADayOldFile() throws Exception
    {
        try (MediaServer server = new MediaServer(MediaServer.PORT))
        {
            ActivityController<Audio354695> controller = start();
            serveM3u(server);
            long hour = 60 * 60 * 1000L;
            // Worked example: at 23 h the SAVED file is reloaded as it is, at 25 h the rows are
            // expanded again, and after the M3U context is removed an EXPANDED status with age 0
            // is expected to give the four base rows.
            assertEquals(ROWS, restart(controller, 23 * hour, PlaylistStatus.SAVED));
            assertEquals(EXPANDED, restart(controller, 25 * hour, PlaylistStatus.SAVED));
            server.server.removeContext("/media/favorit.m3u");
            assertEquals(ROWS, restart(controller, 0, PlaylistStatus.EXPANDED));
        }
    }

    @Test
    public void expandedPlaylistKeepsTheServiceTrack() throws Exception
    {
        try (MediaServer server = new MediaServer(MediaServer.PORT))
        {
            // Row 2's remote URI gets 60 s of media info, so tapping row 2 plays it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/media/goyang_pantura.mp3"), new MediaInfo(60000, 0));
            Audio354695 activity = start().get();
            activity.onItemClick(2);
            runner.settle();
            AudioService service = runner.get(AudioService.class);
            assertTrue(service.isPlaying());
            shadowOf(activity).clickMenuItem(R.id.stop);
            runner.settle();

            serveM3u(server);
            shadowOf(activity).clickMenuItem(R.id.refresh);
            runner.settle();
            // After refresh the service holds six items and keeps index 2, the track it was on.
            assertEquals(6, service.getPlaylist().size());
            assertEquals(2, service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void loadAcceptsAFileYoungerThanTheMaxAge() throws Exception
    {
        writeFile();
        long hour = 60 * 60 * 1000L;
        // Each pair is {age, max age}. 1 h under a 2 h limit is FRESH, 3 h is STALE, a future time
        // is STALE, and a max age of 0 is expected to accept even 1000 h as FRESH.
        long[][] cases = {{hour, 2 * hour}, {3 * hour, 2 * hour}, {-hour, 2 * hour}, {1000 * hour, 0}};
        PlaylistStatus[] expected = {PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE, PlaylistStatus.FRESH};
        for (int i = 0; i < cases.length; i++)
        {
            setAge(cases[i][0]);
            assertEquals(expected[i], run("LOAD", cases[i][1]));
        }
        // A file of "{" is not valid JSON and must give ERROR_LOADING; a missing file must give
        // NOT_FOUND.
        Files.write(context.getFileStreamPath(FILE).toPath(), "{".getBytes(UTF_8));
        assertEquals(PlaylistStatus.ERROR_LOADING, run("LOAD", 0));
        context.deleteFile(FILE);
        assertEquals(PlaylistStatus.NOT_FOUND, run("LOAD", 0));
    }
}
