/*
 * Checks that a written playlist file reads back the same, with its creation time, and that M3U
 * and PLS text expands into items resolved against the list's URL. describe flattens each item to
 * "uri title type" so the expected values fit into one list.
 */
package com.dallarix.dangdutpantura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist file's reader and writer, and the playlist files that expanding fetches. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest
{
    private static List<String> describe(List<AudioItem> items)
    {
        List<String> rows = new ArrayList<>();
        for (AudioItem item : items)
            rows.add(item.uri + " " + item.title + " " + item.type);
        return rows;
    }

    @Test
    public void writtenPlaylistReadsBackWithItsCreationTime() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio354695/playlist_0";
        builder.ownerTag = Audio354695.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist written = builder.setTracks(new String[]{"dangdut_pagi.wav", "radio"}, new String[]{"Pagi", "Radio"},
                new String[]{"Morning", "Live"}, new String[]{"ASSET", "LIVE_STREAM"}).build();
        written.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistReader(written).write(context, "list.json");

        Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
        reader.read(context, "list.json");
        // The reader's creation time must fall between just before the write and the check.
        assertTrue(reader.creationTimestamp >= before && reader.creationTimestamp <= System.currentTimeMillis());
        Playlist read = new Playlist(reader, context, (byte)0);
        assertTrue(read.isSameAs(written));
        assertEquals(written.items, read.items);
        assertEquals(written.shuffleOrder, read.shuffleOrder);
        // The folder "audio" is expected even though the builder never set one.
        assertEquals(Arrays.asList(1, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SHUFFLE, "audio"),
                Arrays.asList(read.getCurrentIndex(), read.repeatMode, read.shuffleMode, read.folder));
    }

    @Test
    public void playlistFilesGiveTheirEntriesResolvedAgainstTheirUrl() throws Exception
    {
        String base = "http://localhost:8765/media/list.m3u";
        // Covers a BOM, CRLF endings, a quoted attribute holding a comma, a comment and a blank
        // line. "satu.mp3" resolves against the list's directory, an extensionless http URL
        // becomes a LIVE_STREAM titled with the given default, and the ftp entry is dropped.
        String m3u = "\uFEFF#EXTM3U\r\n#EXTINF:-1 tvg-name=\"a, b\",Lagu Satu\r\nsatu.mp3\r\n# comment\r\n\r\n"
                + "http://radio.example/live\r\nftp://x/skip.mp3\r\n";
        assertEquals(Arrays.asList("http://localhost:8765/media/satu.mp3 Lagu Satu REMOTE_FILE",
                "http://radio.example/live Favorit LIVE_STREAM"), describe(Playlist.PlaylistExpander.parseM3u(m3u, base, "Favorit", "")));

        // Entries come out in number order, not file order. "/dua.ogg?x=1" resolves against the
        // host root, File1 without a title takes the default, and TitleX is ignored.
        String pls = "[playlist]\nFile2=/dua.ogg?x=1\nTitle2=Lagu Dua\nFile1=http://radio.example:8000/\nNumberOfEntries=2\nTitleX=y\n";
        assertEquals(Arrays.asList("http://radio.example:8000/ Favorit LIVE_STREAM",
                "http://localhost:8765/dua.ogg?x=1 Lagu Dua REMOTE_FILE"), describe(Playlist.PlaylistExpander.parsePls(pls, base, "Favorit", "")));
    }
}
