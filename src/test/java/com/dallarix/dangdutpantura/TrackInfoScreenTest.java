/*
 * Robolectric tests of the track-info dialog that a row's long-press menu opens: a progress dialog
 * shows while LoadTrackInfoTask gathers details, then an info dialog shows the fields that have a
 * value. Tags are given through ShadowMediaMetadataRetriever, keyed by asset offset for shipped
 * tracks and by URL for the remote file, and the live stream's details come from a status page at
 * /7.html on MediaServer. The ManagedDialogs shadow lets Activity's own managed-dialog code run,
 * which the cancel and recreate tests rely on. shownInfo settles first, then joins each visible
 * text with "|".
 */
package com.dallarix.dangdutpantura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Rows: 0 and 1 shipped assets, 2 a remote file, 3 the live stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoScreenTest.ManagedDialogs.class)
public class TrackInfoScreenTest
{
    /**
     * Robolectric's ShadowActivity keeps dialogs in a map of its own: removeDialog leaves a dialog
     * showing, onPrepareDialog runs only once and nothing is saved on recreate. This shadow lets
     * Activity's own managed-dialog code run, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * The activity this shadow belongs to; reflector calls its real methods.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            // @Direct skips this shadow and runs Activity's own code, which would otherwise call
            // back into this method.
            return reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private static final String STATION = "Status: online\nListeners: 12 (8 unique)\nPeak listeners: 30\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps|";

    private ServiceRunner runner;

    private ActivityController<Audio354695> start() throws Exception
    {
        runner = new ServiceRunner();
        // The runner is made first so the activity registers with its broadcast manager; settling
        // loads the playlist so the rows exist.
        ActivityController<Audio354695> controller = Robolectric.buildActivity(Audio354695.class).setup();
        runner.settle();
        return controller;
    }

    /** Long-presses the row and chooses Track info (the menu's first entry); returns the dialog then shown. */
    private static Dialog chooseTrackInfo(Audio354695 activity, int position)
    {
        View row = ((ViewGroup)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
        assertTrue(row.performLongClick());
        // Track info is the menu's first entry; clicking it shows the progress dialog, which
        // becomes the latest dialog.
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's shown texts: the title, artist, album, year, station and description that have a value. */
    private String shownInfo() throws Exception
    {
        // Runs the task, whose background part ServiceRunner runs on the calling thread, and the
        // main looper, so the info dialog replaces the progress dialog.
        runner.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = "";
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            TextView view = (TextView)dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                shown += view.getText() + "|";
        }
        // Line breaks in the title are normalised to "\n" so the expected strings do not depend on
        // the platform.
        return shown.replace(System.getProperty("line.separator"), "\n");
    }

    private static void tagPagi(Audio354695 activity) throws Exception
    {
        // An asset opens as a part of the app's package file: the retriever knows it by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource pagi = DataSource.toDataSource("asset@" + activity.getAssets().openFd("audio/dangdut_pagi.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(pagi, MediaMetadataRetriever.METADATA_KEY_TITLE, "Pagi Cerah");
        ShadowMediaMetadataRetriever.addMetadata(pagi, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(pagi, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void longPressShowsProgressThenAssetTags() throws Exception
    {
        Audio354695 activity = start().get();
        tagPagi(activity);

        Dialog progress = chooseTrackInfo(activity, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Dangdut Pagi\n\nPagi Cerah|Rhoma|1999|Morning song, shipped with the app|", shownInfo());
        assertFalse(progress.isShowing());
        assertEquals("Track info", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void missingAssetShowsTitleAndDescription() throws Exception
    {
        Audio354695 activity = start().get();
        AudioItem item = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        // A URI with no asset behind it: no tags load, so only the playlist title and description
        // show.
        item.uri = "missing.wav";
        try
        {
            chooseTrackInfo(activity, 1);
            assertEquals("Dangdut Malam|Evening song, shipped with the app|", shownInfo());
        }
        finally
        {
            // The adapter's item is changed in place, so its URI is put back even if the test
            // fails.
            item.uri = "dangdut_malam.wav";
        }
    }

    @Test
    public void remoteFileShowsTagsAtItsUrl() throws Exception
    {
        Audio354695 activity = start().get();
        String uri = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri;
        // The remote file's tags are keyed by its URL, which the retriever is given as the data
        // source.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Via Vallen");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantura Hits");

        chooseTrackInfo(activity, 2);
        assertEquals("Goyang Pantura|Via Vallen|Pantura Hits|A song from the media server|", shownInfo());
    }

    @Test
    public void liveStreamShowsStatusPage() throws Exception
    {
        // The status page stays served while the dialog loads and the server closes when the try
        // block ends.
        try (MediaServer server = new MediaServer(MediaServer.PORT).serve("/7.html", 200, "text/html",
                "<html><body>12,1,30,100,8,128,Ike Nurjanah - Terlena</body></html>".getBytes(StandardCharsets.UTF_8)))
        {
            Audio354695 activity = start().get();
            chooseTrackInfo(activity, 3);
            assertEquals("Radio Pantura\n\nIke Nurjanah - Terlena|" + STATION + "Live radio|", shownInfo());
        }
    }

    @Test
    public void failingStatusPageIsRememberedAndSkipped() throws Exception
    {
        Audio354695 activity;
        try (MediaServer server = new MediaServer(MediaServer.PORT).serve("/7.html", 200, "text/html",
                "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8)))
        {
            activity = start().get();
            chooseTrackInfo(activity, 3);
            // The page has no status line, so the station field stays hidden.
            assertEquals("Radio Pantura|Live radio|", shownInfo());
            // Dismisses the info dialog so the second choice opens a fresh one.
            ShadowDialog.getLatestDialog().cancel();
        }
        try (MediaServer server = new MediaServer(MediaServer.PORT).serve("/7.html", 200, "text/html",
                "12,1,30,100,8,128,Song".getBytes(StandardCharsets.UTF_8)))
        {
            chooseTrackInfo(activity, 3);
            // A valid page is served now, yet the station stays hidden: the screen keeps the
            // earlier failure and no longer reads the page.
            assertEquals("Radio Pantura|Live radio|", shownInfo());
        }
    }

    @Test
    public void cancellingProgressCancelsTask() throws Exception
    {
        Audio354695 activity = start().get();
        List<Runnable> held = new ArrayList<>();
        // Replaces ServiceRunner's inline executor, so the task's background part waits in held
        // until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        Dialog progress = chooseTrackInfo(activity, 0);
        LoadTrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        runner.settle();
        // Cancelling the progress dialog cancels the task the screen keeps in trackInfoTask.
        assertTrue(task.isCancelled());
        held.forEach(Runnable::run);
        runner.settle();
        assertFalse(progress.isShowing());
        // Running the held work after the cancel shows no info dialog: the progress dialog is
        // still the latest one and stays hidden.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotatingKeepsDialogAndText() throws Exception
    {
        ActivityController<Audio354695> controller = start();
        tagPagi(controller.get());
        chooseTrackInfo(controller.get(), 0);
        String shown = shownInfo();
        Dialog before = ShadowDialog.getLatestDialog();

        // Recreate builds a new dialog instance from the saved managed-dialog state, so the text
        // must match while the object differs.
        controller.recreate();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(shown, shownInfo());
    }
}
