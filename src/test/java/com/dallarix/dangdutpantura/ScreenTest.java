/*
 * Robolectric test of the screen on first start: after setup and one settle, the player shows a
 * stopped state with no track, the track list shows its rows and the playlist has been saved to
 * the app's files. rowTitles and text read the shown text of the list rows and of single views.
 */
package com.dallarix.dangdutpantura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    static List<String> rowTitles(Audio354695 activity)
    {
        // Only rows the recycler has laid out under its first child are read, in on-screen order.
        ViewGroup rows = (ViewGroup)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView)rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    static String text(Audio354695 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsControlsAndExpandedTrackList() throws Exception
    {
        // Made before the activity so the screen registers with the broadcast manager that the
        // services use.
        ServiceRunner runner = new ServiceRunner();
        Audio354695 activity = Robolectric.buildActivity(Audio354695.class).setup().get();
        // Runs the playlist load and save that setup started.
        runner.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());
        // The seek bar stays disabled and at 0 while no track is loaded.
        assertFalse(seekBar.isEnabled());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));

        // No server answers the media base URL: the playlist-file row is left out, the rest show.
        assertEquals(Arrays.asList("Dangdut Pagi", "Dangdut Malam", "Goyang Pantura", "Radio Pantura"), rowTitles(activity));
        // The loaded playlist is reported SAVED only once its file exists in the app's private
        // files.
        assertEquals(PlaylistStatus.SAVED, Audio354695_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio354695_playlist.json").exists());
    }
}
