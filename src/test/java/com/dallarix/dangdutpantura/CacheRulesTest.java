/*
 * Unit tests of AudioCacheMap on its own, with Robolectric giving a Context: which calls add
 * entries and reach the status listener, how pinning and temp paths behave, how a full map drops
 * entries and reports their deleted files, and how mergeFrom, writeTo and readFrom treat existing
 * entries, unknown states and missing files.
 */
package com.dallarix.dangdutpantura;

import static com.dallarix.dangdutpantura.CacheItem.CacheState.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the cache's jobs rest on: the map's states, pinning, capacity and merge, and its file. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
    final List<String> told = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statesAndPinning()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, state) -> told.add(uri + " " + state);
        map.setProgress("a", 5); // a play position reset does not add a track
        assertFalse(map.isCached("a"));
        map.setStatus("a", QUEUED);
        map.setProgress("a", 7);
        map.setPinned("b", true);
        // Only setStatus reached the listener; neither setProgress nor setPinned told it anything.
        assertEquals(Arrays.asList("a QUEUED"), told);
        assertEquals(7, map.getItem("a").progress);
        assertFalse(map.isStored("a"));
        // A pinned entry counts as stored even though no path was set for it.
        assertTrue(map.isStored("b"));
        String path = map.getTempPath("http://h/song.mp3?x=1");
        // The same URI always gives the same temp path, while a different query string gives
        // another one.
        assertEquals(path, map.getTempPath("http://h/song.mp3?x=1"));
        assertNotEquals(path, map.getTempPath("http://h/song.mp3?x=2"));
        assertTrue(path.startsWith(map.getDirectory()) && path.endsWith(".mp3"));
    }

    @Test
    public void capacityDropsOldestIdleUnpinnedEntry() throws Exception
    {
        File file = new File(context.getCacheDir(), "a.mp3");
        Files.write(file.toPath(), new byte[1]);
        // A limit of 2 with a listener that records each dropped entry's URI, path and result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> told.add(uri + " " + path + " " + result));
        map.setPath("a", file.getPath());
        map.setPinned("p", true);
        map.setStatus("q", DOWNLOADING);
        // Adding q made three entries over the limit of 2; a, the only idle unpinned one, was
        // dropped, its file deleted and the listener told with result true.
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), told);
        assertFalse(file.exists());
        assertFalse(map.isCached("a"));
        map.setStatus("c", READY); // pinned, downloading and the entry just changed stay
        assertEquals(3, map.size());
        map.setStatus("d", READY); // c goes; it has no file, so nothing is told
        assertFalse(map.isCached("c"));
        assertEquals(1, told.size());
    }

    @Test
    public void mergeAndFileRoundTrip() throws Exception
    {
        AudioCacheMap map = CacheJobsTest.map("x", "/x.mp3", "a.dat");
        // x ends DOWNLOADED at progress 40 here, so the merge below has a state to keep.
        map.setProgressStatus("x", 40, DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("x", ERROR);
        other.setStatus("y", READY);
        map.mergeFrom(other); // keeps its own entries
        assertEquals(DOWNLOADED, map.getState("x"));
        map.writeTo(context, "a.dat");
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(context, "a.dat");
        assertEquals(map.toJson(), read.toJson());
        // An entry whose state name is unknown, GONE here, is read as NONE.
        Files.write(context.getFileStreamPath("b.dat").toPath(), "{\"items\":[{\"uri\":\"z\",\"state\":\"GONE\"}]}".getBytes());
        read.readFrom(context, "b.dat");
        assertEquals(NONE, read.getState("z"));
        // readFrom reports a missing file by throwing rather than leaving the map empty.
        assertThrows(FileNotFoundException.class, () -> read.readFrom(context, "c.dat"));
    }
}
