/*
 * Robolectric tests that drive the audio cache end to end: the Audio354695 screen is launched, the
 * runner is settled after each step, and a local MediaServer serves the remote row's MP3 after a
 * delay. Jobs are triggered either by long-pressing the third row and choosing a context menu
 * group, or by sending AudioCache intents to AudioCacheService. Each test then checks the cache's
 * states, its files on disk, the saved cache files, and the broadcasts and notification progress
 * that start() records. setUp gives putCacheMap null for the three cache file names used and marks
 * external storage as mounted.
 */
package com.dallarix.dangdutpantura;

import static com.dallarix.dangdutpantura.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio cache's jobs, from the screen's context menu and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest
{
    /**
     * Package prefix that every action and extra name built below starts with, e.g. P +
     * "extra.STATUS".
     */
    static final String P = "com.dallarix.dangdutpantura.";
    static final String URI = "http://localhost:8765/media/goyang_pantura.mp3";
    /**
     * 40000 zero bytes served as the remote file; its length is the progress maximum and the
     * cached file size that downloadAndStopDownload expects.
     */
    static final byte[] MP3 = new byte[40000];
    /**
     * Child index within the recycler's first child, so the third row; choose long-presses this
     * one.
     */
    static final int GOYANG = 2; // its row

    ServiceRunner runner;
    Audio354695 activity;
    /**
     * Each cache broadcast in order: the status name for STATUS_CHANGE, otherwise the action and
     * its error message, e.g. "DELETED null".
     */
    final List<String> events = new ArrayList<>();
    /**
     * Download notification progress as "done/max", taken each time a PROGRESS broadcast arrives
     * while the notification is posted.
     */
    final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        for (String name : new String[]{"audio_cache.dat", "Audio354695_cache.dat", "other.dat"})
            AudioCacheService.putCacheMap(name, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new ServiceRunner();
    }

    /** Serves the remote row after a while, so that a cancel reaches the download before its data. */
    static MediaServer server() throws Exception
    {
        // Further paths can be added with serve(path, status, type, body), as
        // downloadAndStopDownload does.
        MediaServer server = new MediaServer(MediaServer.PORT);
        server.server.createContext("/media/goyang_pantura.mp3", exchange ->
        {
            // Waits 300,000,000 ns, that is 0.3 s, before any header is sent.
            LockSupport.parkNanos(300000000L);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 40000, the same maximum that the progress assertions expect.
            exchange.sendResponseHeaders(200, MP3.length);
            exchange.getResponseBody().write(MP3);
            exchange.close();
        });
        return server;
    }

    /** Starts the screen and records the cache's broadcasts and the download notification's progress. */
    void start() throws Exception
    {
        activity = Robolectric.buildActivity(Audio354695.class).setup().get();
        // The receiver is registered only after this, so broadcasts sent while the screen's start
        // settles are not recorded.
        runner.settle();
        // The manager's shadow is asked at each broadcast for the notification posted under
        // R.id.audio_download_notification.
        final NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[]{"STATUS_CHANGE", "DELETED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // An intent only matches when all its categories are in the filter, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the text after the last dot, e.g. P + "AudioCache.broadcast.STATUS_CHANGE"
                // becomes "STATUS_CHANGE".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
                // STATUS_CHANGE records its status extra, DELETED and ERROR record the action and
                // message; a PROGRESS broadcast is recorded only when the notification exists at
                // that moment.
                if (!action.equals("PROGRESS"))
                    events.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS")
                            : action + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                else if (n != null)
                    progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
    }

    /** Builds the row's context menu of the remote row as a long press does and selects the entry of that group. */
    boolean choose(int group, boolean settle) throws Exception
    {
        // Rows are read from the recycler's first child, not from the recycler itself; the test
        // relies on that child being a ViewGroup that holds the rows.
        ViewGroup rows = (ViewGroup)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu from the row as a long press would, without any touch event.
        rows.getChildAt(GOYANG).createContextMenu(menu);
        // The first item whose group id matches is chosen; when no item has that group, nothing is
        // selected and false is returned.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                // Without settling, another choose can follow at once, as the stop in
                // downloadAndStopDownload does while the server is still waiting.
                if (settle)
                    runner.settle();
                return true;
            }
        }
        return false;
    }

    AudioCacheService cache()
    {
        return runner.get(AudioCacheService.class);
    }

    void command(String action, String extra, String value) throws Exception
    {
        // E.g. command("DOWNLOAD", "FROM_URI", uri) sends action P + "AudioCache.action.DOWNLOAD"
        // with extra P + "extra.FROM_URI" set to uri, then settles before returning.
        activity.startService(new Intent(P + "AudioCache.action." + action, null, activity, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        runner.settle();
    }

    static AudioCacheMap map(String uri, String path, String file) throws Exception
    {
        // A fresh map with 10 as its first argument and no listener, holding one pinned entry from
        // uri to path, written to the app file named file.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(uri, path);
        map.setPinned(uri, true);
        map.writeTo(RuntimeEnvironment.getApplication(), file);
        return map;
    }

    static AudioCacheMap read(String file) throws Exception
    {
        // Reads a saved file into a fresh map; a missing file throws, as CacheRulesTest checks.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.readFrom(RuntimeEnvironment.getApplication(), file);
        return map;
    }

    @Test
    public void startBindsCacheMergesOldFileAndSyncs() throws Exception
    {
        // The current cache file points URI at a path that does not exist, which the sync after
        // the restart finds.
        map(URI, "/missing.mp3", "audio_cache.dat");
        // A file under the older name, whose entry must be merged in and whose file must then be
        // gone.
        map("http://localhost/old.mp3", "/old.mp3", "Audio354695_cache.dat");
        ActivityController<Audio354695> controller;
        // The server runs only for the first start; the restart later happens after it has closed.
        try (MediaServer server = server())
        {
            controller = Robolectric.buildActivity(Audio354695.class).setup();
            runner.settle();
        }
        AudioCacheService cache = cache();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isStored("http://localhost/old.mp3"));
        assertFalse(controller.get().getFileStreamPath("Audio354695_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFoundMarked(cache, "Audio354695_cache.dat"));

        controller.stop();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size()); // player, cache
        controller.restart();
        runner.settle();
        assertTrue(cache.hasCacheFile(URI));
        assertFalse(cache.isStored(URI)); // the sync found its file missing
    }

    @Test
    public void downloadAndStopDownload() throws Exception
    {
        // page.mp3 answers 200 with an HTML body and fail.mp3 answers 500 with no body; both must
        // end in ERROR below.
        try (MediaServer server = server().serve("/media/page.mp3", 200, "text/html", "<html/>".getBytes())
                .serve("/media/fail.mp3", 500, "text/plain", new byte[0]))
        {
            start();
            // Group 12 starts the download without settling, so group 13 stops it while the server
            // is still in its 0.3 s wait.
            assertTrue(choose(12, false));
            assertTrue(choose(13, true));
            assertEquals("CANCELLED", events.get(events.size() - 1));
            assertFalse(new File(cache().getCacheFilePath(URI)).exists());

            // Cleared so the next assertion sees only the second download's status changes.
            events.clear();
            assertTrue(choose(12, true));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events);
            // Exactly two updates, part way and at the full 40000 bytes, so the cancelled download
            // added no progress.
            assertEquals(Arrays.asList("16384/40000", "40000/40000"), progress);
            assertTrue(cache().isStored(URI));
            assertEquals(MP3.length, new File(cache().getCacheFilePath(URI)).length());
            assertTrue(read("audio_cache.dat").isStored(URI)); // saved when the last download ended
            assertTrue(cache().download(URI)); // already cached: nothing more to wait for

            for (String name : new String[]{"page", "fail"})
            {
                String uri = "http://localhost:8765/media/" + name + ".mp3";
                // Each bad URI goes through the service's DOWNLOAD intent rather than the menu, so
                // it needs no row.
                command("DOWNLOAD", "FROM_URI", uri);
                assertEquals(ERROR, cache().getCacheItem(uri).state);
                assertFalse(new File(cache().getCacheFilePath(uri)).exists());
            }
            // After the last download ends the service has left the foreground.
            assertTrue(shadowOf(cache()).isForegroundStopped());
        }
    }

    @Test
    public void downloadAndPlayPlaysCachedFile() throws Exception
    {
        // Only the temp path of URI has media info, 60000 ms long, so a playing player shows the
        // cached file was used.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.EMPTY.getTempPath(URI)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        try (MediaServer server = server())
        {
            start();
            // Group 11 is chosen with the server up, and the server closes before the player is
            // checked.
            assertTrue(choose(11, true));
        }
        AudioService player = runner.get(AudioService.class);
        assertTrue(player.isPlaying()); // only the cached file is known to the player
        assertEquals(URI, player.getCurrentItem().uri);
    }

    @Test
    public void playPauseRestartStopFromContextMenu() throws Exception
    {
        // Every source gets 60000 ms of media, so playback works whichever URL the player ends up
        // with.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();
        AudioService player = runner.get(AudioService.class);
        // Groups used: 14 plays, 16 pauses, 18 restarts and 17 stops, each settled before its
        // check.
        assertTrue(choose(14, true));
        assertTrue(player.isPlaying());
        assertTrue(choose(16, true));
        assertTrue(player.isPaused());
        String uri = player.getCurrentItem().uri; // under the backup URL when no server answers
        // A saved position of 50 with state PAUSED gives the restart below something to reset to
        // 0.
        cache().setProgressStatus(uri, 50, PAUSED);
        assertTrue(choose(18, true));
        assertEquals(0, cache().getCacheItem(uri).progress);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(choose(17, true));
        assertTrue(player.isStopped());
    }

    @Test
    public void deleteDownload() throws Exception
    {
        try (MediaServer server = server())
        {
            start();
            // URI is downloaded in full first; the server is closed before the delete.
            choose(12, true);
        }
        String path = cache().getCacheFilePath(URI);
        assertTrue(choose(19, true));
        assertFalse(new File(path).exists());
        assertFalse(cache().isStored(URI));
        // A deleted download goes back to READY rather than losing its entry.
        assertEquals(READY, cache().getCacheItem(URI).state);
        assertTrue(events.contains("DELETED null"));

        File dir = new File(path + ".d"); // a directory that is not empty cannot be deleted
        new File(dir, "x").mkdirs();
        // The pinned entry now points at the directory, so deleting its path fails and an ERROR
        // broadcast carries the formatted message.
        cache().cacheMap.setPath(URI, dir.getPath());
        cache().setPinned(URI, true);
        command("DELETE", "FROM_URI", URI);
        assertTrue(events.contains("ERROR " + activity.getString(R.string.unable_to_delete_file, dir.getPath())));
    }

    @Test
    public void cacheOutlivesService() throws Exception
    {
        start();
        AudioCacheService cache = cache();
        // Set on the live service, then written by the SAVE_CACHE intent and checked in the file.
        cache.setStatus("http://localhost/a.mp3", READY);
        command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(read("audio_cache.dat").isCached("http://localhost/a.mp3"));

        // Overwrites audio_cache.dat with only b; loading it must make b stored in the service's
        // cache.
        map("http://localhost/b.mp3", "/b.mp3", "audio_cache.dat");
        command("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(cache.isStored("http://localhost/b.mp3"));
        events.clear();
        // A missing file and a file holding just "{" each give one ERROR broadcast with no
        // message.
        command("LOAD_CACHE", "FILENAME", "missing.dat");
        Files.write(activity.getFileStreamPath("bad.dat").toPath(), "{".getBytes());
        command("LOAD_CACHE", "FILENAME", "bad.dat");
        assertEquals(Arrays.asList("ERROR null", "ERROR null"), events);

        try (MediaServer server = server()) // a download tagged with another cache file is recorded there
        {
            // FileDownloader is started directly with AUDIO_CACHE_FILENAME set to other.dat, and
            // that file is where the stored entry is then found.
            activity.startService(new Intent(activity, FileDownloader.class).putExtra(P + "extra.FROM_URI", URI)
                    .putExtra(P + "extra.TO_PATH", activity.getCacheDir() + "/g.mp3").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
            runner.settle();
        }
        assertTrue(read("other.dat").isStored(URI));

        cache.saveCache("audio_cache.dat"); // the file is written, then c changes before SAVED arrives
        // Runs the saver's handler right here on the next started service intent, so the write
        // finishes before c is added.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(activity).getNextStartedService());
        Thread.sleep(2); // the change comes a clock tick after the save started
        cache.setStatus("http://localhost/c.mp3", READY);
        runner.settle();
        cache.onDestroy(); // as Android destroys it: the changed cache is saved
        runner.settle();
        assertTrue(read("audio_cache.dat").isCached("http://localhost/c.mp3"));
    }
}
