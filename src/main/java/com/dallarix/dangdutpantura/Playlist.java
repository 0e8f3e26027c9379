/*
 * Holds an ordered list of audio items with a current index and a play order, and builds, expands
 * and saves such lists. PlaylistBuilder turns parallel string arrays from the resources into
 * items; PlaylistExpander does the same on a worker thread, probing the media base URL and
 * replacing playlist-file rows with entries fetched and parsed from .m3u or .pls text.
 * PlaylistReader stores a playlist as JSON in the app's private files and reads it back, and the
 * Playlist(PlaylistReader, ...) constructor then takes the read copy. Navigation goes through
 * shuffleOrder when SHUFFLE is on, and that order is regenerated whenever its size no longer
 * matches items.
 */
package com.dallarix.dangdutpantura;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a current index, shuffle order and repeat/shuffle modes. Built from the
 * track resources (PlaylistBuilder), expanded over the network (PlaylistExpander) or read from
 * the app's private JSON file (PlaylistReader).
 */
public class Playlist
{
    /**
     * All public and assigned directly by the builders and by fromJson; build sets folder from
     * localMediaAssetsPath.
     */
    public String id, title, filename, folder, ownerTag, mediaBaseUrl, backupMediaBaseUrl, localMediaAssetsPath, imagesBaseUrl;
    public PlaylistType type;
    public PlaylistBuilder.BuilderSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * shuffleOrder maps play positions to item indexes: shuffleOrder.get(p) is the index played at
     * position p. In SHUFFLE mode it is rebuilt whenever its size differs from items.
     */
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Saved and restored with the playlist; fromJson gives Stopped when the file has none.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Private so reads go through getCurrentIndex, which turns an index left stale by a shorter
     * items list into -1.
     */
    private int currentIndex = -1;

    /**
     * Shared by every playlist; created by checkInitialized, which shuffle calls first.
     */
    private static Random random;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /**
     * TRACK_ENDED is the only reason the repeat modes act on; with items present, MANUAL always
     * moves and wraps.
     */
    public enum MoveReason { MANUAL, TRACK_ENDED }

    Playlist()
    {
    }

    /** Builds the playlist that reader.read() got from the file. No flags are defined (pass 0). */
    public Playlist(PlaylistReader reader, Context context, byte flags)
    {
        // Needs a reader whose read succeeded: reader.playlist is dereferenced without a check.
        Playlist p = reader.playlist;
        id = p.id;
        title = p.title;
        filename = p.filename;
        folder = p.folder;
        ownerTag = p.ownerTag;
        type = p.type;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playerState = p.playerState;
        // The lists are copied, so later edits here do not change the reader's playlist; the items
        // themselves are shared.
        items = new ArrayList<>(p.items);
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        // A saved index that no longer fits is reset: 7 with five items gives 0, and any index
        // with no items gives -1.
        currentIndex = isValidIndex(p.currentIndex) ? p.currentIndex : (items.isEmpty() ? -1 : 0);
        mediaBaseUrl = p.mediaBaseUrl;
        backupMediaBaseUrl = p.backupMediaBaseUrl;
        localMediaAssetsPath = p.localMediaAssetsPath;
        imagesBaseUrl = p.imagesBaseUrl;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    /** @return the item at index, null when the index is invalid */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        // null for an invalid index, and also for an item whose uri is null.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** @return the current index, -1 when there is none */
    public int getCurrentIndex()
    {
        // Example: currentIndex 4 after items shrank to three entries reads as -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** Sets a valid index, or -1 for none; other values are ignored. */
    public void setCurrentIndex(int index)
    {
        // Example with three items: 2 and -1 are taken, while 3 or -5 leave the index as it was.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even though getCurrentIndex returns -1 when there is none.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem()
    {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track in play order (the shuffle order when SHUFFLE). MANUAL wraps; for
     * TRACK_ENDED, ONE_TRACK keeps the index, ALL_TRACKS wraps and OFF returns false after the
     * last track, keeping the index.
     */
    public boolean moveNext(MoveReason reason)
    {
        int n = size();
        if (n == 0)
            return false;
        // ONE_TRACK replays on a natural end only; a MANUAL move still advances, and with no
        // current track it falls through to the first position.
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
            return true;
        // From no current track playPosition gives -1, so next is position 0. Example, SHUFFLE
        // with order [2,0,1] and index 0: position 1, next position 2, index 1.
        int next = playPosition() + 1;
        if (next >= n)
        {
            // Example, SEQUENTIAL, three items, index 2: MANUAL or ALL_TRACKS go to 0, while
            // TRACK_ENDED with OFF returns false and stays at 2.
            if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
                return false;
            next = 0;
        }
        currentIndex = indexAtPosition(next);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public boolean movePrevious()
    {
        int n = size();
        if (n == 0)
            return false;
        // With no current track this is -2, which wraps to the last position in play order.
        int prev = playPosition() - 1;
        if (prev < 0)
            prev = n - 1;
        currentIndex = indexAtPosition(prev);
        return true;
    }

    /** Makes a new random shuffle order, a permutation of 0..size-1. */
    public void shuffle()
    {
        // Makes sure the shared Random exists before Collections.shuffle uses it.
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        // A new list replaces the old one rather than reordering it in place.
        shuffleOrder = order;
    }

    /** Same playlist: the same id and owner. */
    public boolean isSameAs(Playlist p)
    {
        // Two null ids, or two null owner tags, count as equal here.
        return p != null && ObjectUtils.equal(id, p.id) && ObjectUtils.equal(ownerTag, p.ownerTag);
    }

    /** @return true when the shipped track types hold a PLAYLIST_FILE row */
    public static boolean isExpandable(Context context)
    {
        // Each entry is trimmed and compared without case, so " playlist_file" matches.
        for (String t : context.getResources().getStringArray(R.array.Audio354695_track_types))
        {
            if (AudioItem.TrackType.PLAYLIST_FILE.name().equalsIgnoreCase(t.trim()))
                return true;
        }
        return false;
    }

    /** Sets up the shared state (the random source used for shuffling) once. */
    public static synchronized void checkInitialized()
    {
        // Synchronized so concurrent first calls create only one Random.
        if (random == null)
            random = new Random();
    }

    // position of the current track in play order, -1 when none
    private int playPosition()
    {
        int index = getCurrentIndex();
        if (shuffleMode != ShuffleMode.SHUFFLE || index == -1)
            return index;
        // Reading the position may replace shuffleOrder: a size mismatch after items were added or
        // removed forces a fresh shuffle first. An index missing from an order of the right size
        // gives -1, so moveNext starts again at position 0.
        if (shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.indexOf(index);
    }

    private int indexAtPosition(int position)
    {
        // SEQUENTIAL plays items in list order, so a position is the index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        if (shuffleOrder.size() != size())
            shuffle();
        // position lies in 0..size-1 because the callers wrap it and the order was just sized to
        // match.
        return shuffleOrder.get(position);
    }

    // ---------------------------------------------------------------------------------------
    // Building

    static class PlaylistBuilder
    {
        /**
         * Mixes progress states (PENDING to CANCELLED), used by PlaylistExpander.state, with where
         * a playlist came from (RESOURCE, FILE), stored in source.
         */
        enum BuilderSource { PENDING, RUNNING, DONE, CANCELLED, RESOURCE, FILE }

        String id, ownerTag, filename;
        /**
         * Plain builders are resource-based; PlaylistExpander sets FILE.
         */
        BuilderSource source = BuilderSource.RESOURCE;
        PlaylistType type = PlaylistType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String mediaBaseUrl, backupMediaBaseUrl, localMediaAssetsPath, imagesBaseUrl;
        List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder()
        {
        }

        /** Takes the base URLs and the assets path from the settings strings. */
        PlaylistBuilder(Context context)
        {
            // Read once here; the no-argument constructor leaves these null for the caller to set.
            mediaBaseUrl = context.getString(R.string.audio_media_base_url);
            backupMediaBaseUrl = context.getString(R.string.audio_backup_media_base_url);
            localMediaAssetsPath = context.getString(R.string.audio_local_media_assets_path);
            imagesBaseUrl = context.getString(R.string.audio_images_base_url);
        }

        /** Makes one item a row, without any network access (playlist files stay single rows). */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The arrays are parallel and indexed by row: files sets the row count, and at() gives
            // "" for rows the other arrays lack, so an empty type cell reaches trackType("") and
            // becomes REMOTE_FILE.
            items = new ArrayList<>();
            int n = files == null ? 0 : files.length;
            for (int i = 0; i < n; i++)
            {
                // Only the file name is trimmed; blank names drop the row, so the item count can
                // be less than files.length.
                String name = at(files, i).trim();
                if (name.length() > 0)
                    items.add(makeItem(name, at(titles, i), at(descriptions, i), trackType(at(types, i))));
            }
            return this;
        }

        Playlist build()
        {
            Playlist p = new Playlist();
            p.id = id;
            p.ownerTag = ownerTag;
            p.filename = filename;
            p.type = type;
            p.source = source;
            // Null modes fall back to SEQUENTIAL and OFF.
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.mediaBaseUrl = mediaBaseUrl;
            p.backupMediaBaseUrl = backupMediaBaseUrl;
            p.localMediaAssetsPath = localMediaAssetsPath;
            p.imagesBaseUrl = imagesBaseUrl;
            p.folder = localMediaAssetsPath;
            p.items = new ArrayList<>(items);
            // Without shuffle the order is the identity: three items give [0, 1, 2]. The new
            // Playlist's shuffleOrder starts empty, so nothing accumulates.
            if (p.shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            else
                for (int i = 0; i < p.items.size(); i++)
                    p.shuffleOrder.add(i);
            // Starts at the first item; the builder does not set title.
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            return p;
        }

        // the base that relative names resolve against
        String baseUrl()
        {
            // Overridden by PlaylistExpander to choose between the primary and backup base.
            return mediaBaseUrl;
        }

        AudioItem makeItem(String name, String title, String description, AudioItem.TrackType type)
        {
            String uri = type == AudioItem.TrackType.ASSET || AudioItem.isHttpUrl(name) ? name : joinUrl(baseUrl(), name);
            return new AudioItem(uri, title, description, type);
        }
    }

    /**
     * Turns the track rows into items on a worker thread: relative names resolve against the
     * media base URL (the backup one when the first does not answer) and each PLAYLIST_FILE row
     * is replaced by the entries of the fetched .m3u/.m3u8/.pls file.
     */
    static class PlaylistExpander extends PlaylistBuilder
    {
        private static final int FETCH_TIMEOUT_MILLIS = 5000;
        private static final int PROBE_TIMEOUT_MILLIS = 3000;
        private static final String[] AUDIO_FILE_EXTENSIONS = { ".mp3", ".ogg", ".m4a", ".aac", ".wav", ".flac" };

        /**
         * Written by cancel from another thread and read by the worker, hence volatile; build
         * moves it from PENDING to RUNNING to DONE unless cancelled.
         */
        volatile BuilderSource state = BuilderSource.PENDING;
        private String[] files, titles, descriptions, types;
        /**
         * Cached result of the one-time probe in baseUrl.
         */
        private String chosenBase;
        private boolean probed;
        /**
         * The request in flight, published so cancel can disconnect it; null between requests.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(String id, String filename)
        {
            // Base URLs are not read from the settings here; they hold whatever the caller assigns
            // before build.
            this.id = id;
            this.filename = filename;
            this.source = BuilderSource.FILE;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The arrays are kept, not copied, and are read only when build runs.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** @return the expanded playlist; null when cancelled or when no row gave an item */
        @Override
        Playlist build()
        {
            if (isCancelled())
                return null;
            state = BuilderSource.RUNNING;
            List<AudioItem> result = new ArrayList<>();
            int n = files == null ? 0 : files.length;
            for (int i = 0; i < n; i++)
            {
                // Checked before each row, so a cancel takes effect at the next row boundary and
                // the partial result is dropped.
                if (isCancelled())
                    return null;
                String name = at(files, i).trim();
                if (name.length() == 0)
                    continue;
                AudioItem.TrackType rowType = trackType(at(types, i));
                AudioItem row = makeItem(name, at(titles, i), at(descriptions, i), rowType);
                // A playlist row contributes its fetched entries, possibly none; every other row
                // becomes one item.
                if (rowType == AudioItem.TrackType.PLAYLIST_FILE)
                    result.addAll(fetchEntries(row));
                else
                    result.add(row);
            }
            if (isCancelled())
                return null;
            state = BuilderSource.DONE;
            // Rows that were all blank, or whose playlists gave nothing, yield null; an empty
            // files array yields a playlist with no items.
            if (result.isEmpty() && n > 0)
                return null;
            // super.build copies result into the playlist and applies the shuffle order and the
            // first index.
            items = result;
            return super.build();
        }

        void cancel()
        {
            state = BuilderSource.CANCELLED;
            // Local copy because the worker sets the field to null in its finally blocks at any
            // moment.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        boolean isCancelled()
        {
            return state == BuilderSource.CANCELLED;
        }

        @Override
        String baseUrl()
        {
            // Probes at most once per expander, lazily on the first relative name, so rows with
            // only absolute URLs never probe.
            if (!probed)
            {
                probed = true;
                chosenBase = mediaBaseUrl;
                // The backup is used only when it is set and the primary is blank or unreachable;
                // with neither set, joinUrl gets a blank base and returns the name alone.
                if (!isEmpty(backupMediaBaseUrl) && (isEmpty(mediaBaseUrl) || !isReachable(mediaBaseUrl)))
                    chosenBase = backupMediaBaseUrl;
            }
            return chosenBase;
        }

        // any HTTP answer counts as reachable
        private boolean isReachable(String url)
        {
            HttpURLConnection c = null;
            try
            {
                c = (HttpURLConnection)new URL(url).openConnection();
                // Published for cancel before connecting and cleared in finally.
                connection = c;
                c.setConnectTimeout(PROBE_TIMEOUT_MILLIS);
                c.setReadTimeout(PROBE_TIMEOUT_MILLIS);
                // Any status, even 404 or 500, is an answer; only an IOException such as a
                // timeout, refused connection or malformed URL means unreachable.
                c.getResponseCode();
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
            finally
            {
                connection = null;
                if (c != null)
                    c.disconnect();
            }
        }

        // the entries of a playlist row; empty when it cannot be fetched or parsed
        private List<AudioItem> fetchEntries(AudioItem row)
        {
            try
            {
                String body = fetch(row.uri);
                // The format is chosen by the URL path without its query, or by a body that starts
                // with [playlist]; anything else is read as m3u.
                String path = stripQuery(row.uri).toLowerCase(Locale.ROOT);
                if (path.endsWith(".pls") || body.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]"))
                    return parsePls(body, row.uri, row.title, row.description);
                return parseM3u(body, row.uri, row.title, row.description);
            }
            catch (IOException e)
            {
                // A failed fetch drops this row's entries instead of failing the whole build.
                return new ArrayList<>();
            }
        }

        // an error status throws from getInputStream
        private String fetch(String url) throws IOException
        {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            // Published so cancel can disconnect the request while it blocks.
            connection = c;
            c.setConnectTimeout(FETCH_TIMEOUT_MILLIS);
            c.setReadTimeout(FETCH_TIMEOUT_MILLIS);
            try (InputStream in = c.getInputStream())
            {
                // Reads the whole body with no size limit.
                return readText(in);
            }
            finally
            {
                connection = null;
                c.disconnect();
            }
        }

        /** m3u/m3u8: non-comment lines are URLs, "#EXTINF:-1,Title" titles the next one. */
        static List<AudioItem> parseM3u(String body, String baseUrl, String fallbackTitle, String description)
        {
            List<AudioItem> entries = new ArrayList<>();
            String pendingTitle = null;
            for (String line : lines(body))
            {
                // Case-insensitive prefix test. Other # lines are skipped without clearing a
                // pending title.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8))
                    pendingTitle = extinfTitle(line);
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    addEntry(entries, baseUrl, line, pendingTitle, fallbackTitle, description);
                    pendingTitle = null;
                }
            }
            return entries;
        }

        /** pls: FileN=url and TitleN=title, in the order of N. */
        static List<AudioItem> parsePls(String body, String baseUrl, String fallbackTitle, String description)
        {
            // TreeMap sorts by the number, so File10 comes after File2; each row is {url, title}.
            TreeMap<Integer, String[]> rows = new TreeMap<>();
            for (String line : lines(body))
            {
                int eq = line.indexOf('=');
                if (eq <= 0)
                    continue;
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(eq + 1).trim();
                // Other keys such as NumberOfEntries or Length1 are ignored.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field == -1)
                    continue;
                try
                {
                    // The digits after the prefix; "File" alone or "Filex" fail to parse and are
                    // skipped. A repeated key overwrites the earlier value.
                    int number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                    String[] row = rows.get(number);
                    if (row == null)
                        rows.put(number, row = new String[2]);
                    row[field] = value;
                }
                catch (NumberFormatException e)
                {
                    // not an entry line
                }
            }
            List<AudioItem> entries = new ArrayList<>();
            for (String[] row : rows.values())
            {
                // A TitleN without a FileN gives a row with no URL, which is dropped.
                if (row[0] != null && row[0].length() > 0)
                    addEntry(entries, baseUrl, row[0], row[1], fallbackTitle, description);
            }
            return entries;
        }

        /** @return REMOTE_FILE for a URL ending in a known audio file extension, else LIVE_STREAM */
        static AudioItem.TrackType entryType(String url)
        {
            String path = stripQuery(url).toLowerCase(Locale.ROOT);
            for (String ext : AUDIO_FILE_EXTENSIONS)
            {
                if (path.endsWith(ext))
                    return AudioItem.TrackType.REMOTE_FILE;
            }
            return AudioItem.TrackType.LIVE_STREAM;
        }

        // adds the entry when ref resolves to an http(s) URL
        private static void addEntry(List<AudioItem> entries, String baseUrl, String ref, String title, String fallbackTitle, String description)
        {
            String url;
            try
            {
                // Relative refs resolve against the playlist URL; an absolute ref replaces it.
                url = new URL(new URL(baseUrl), ref.trim()).toString();
            }
            catch (IOException e)
            {
                // A MalformedURLException, e.g. for a base with no scheme, keeps the raw ref,
                // which isHttpUrl then decides on.
                url = ref.trim();
            }
            // A blank title falls back to the playlist row's title.
            if (AudioItem.isHttpUrl(url))
                entries.add(new AudioItem(url, isEmpty(title) ? fallbackTitle : title, description, entryType(url)));
        }

        // the text after the first comma outside quotes
        private static String extinfTitle(String line)
        {
            boolean quoted = false;
            // Scanning starts after "#EXTINF:", and quotes hide commas in attributes: #EXTINF:-1
            // name="A, B",Station gives Station; with no comma the result is null.
            for (int i = 8; i < line.length(); i++)
            {
                char c = line.charAt(i);
                if (c == '"')
                    quoted = !quoted;
                else if (c == ',' && !quoted)
                    return line.substring(i + 1).trim();
            }
            return null;
        }

        private static List<String> lines(String body)
        {
            List<String> lines = new ArrayList<>();
            // A leading byte order mark would otherwise stick to the first line and spoil the
            // #EXTINF or key match.
            if (body.startsWith("\uFEFF"))
                body = body.substring(1);
            // Handles Windows, old Mac and Unix line ends; split drops trailing empty lines.
            for (String line : body.split("\r\n|\r|\n"))
                lines.add(line.trim());
            return lines;
        }

        private static String stripQuery(String url)
        {
            String s = url;
            int cut = s.indexOf('?');
            if (cut >= 0)
                s = s.substring(0, cut);
            cut = s.indexOf('#');
            return cut >= 0 ? s.substring(0, cut) : s;
        }
    }

    static String at(String[] values, int index)
    {
        // Lets the parallel arrays differ in length: a null array, a missing index or a null cell
        // all give "".
        return values != null && index < values.length && values[index] != null ? values[index] : "";
    }

    static String readText(InputStream in) throws IOException
    {
        // Buffers everything in memory and decodes it as UTF-8; the caller owns and closes the
        // stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static boolean isEmpty(String s)
    {
        // Whitespace-only counts as empty.
        return s == null || s.trim().length() == 0;
    }

    // an unknown type name is taken as a remote file
    static AudioItem.TrackType trackType(String name)
    {
        try
        {
            // Case-insensitive: "live_stream " gives LIVE_STREAM, and "" also ends in the
            // fallback.
            return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            return AudioItem.TrackType.REMOTE_FILE;
        }
    }

    /** base + name with exactly one slash between; spaces in the name are encoded. */
    static String joinUrl(String base, String name)
    {
        String n = name.trim().replace(" ", "%20");
        if (isEmpty(base))
            return n;
        String b = base.trim();
        if (b.endsWith("/") && n.startsWith("/"))
            return b + n.substring(1);
        return b.endsWith("/") || n.startsWith("/") ? b + n : b + "/" + n;
    }

    // ---------------------------------------------------------------------------------------
    // Saving and reading

    /** Reads and writes a playlist as JSON in the app's private files. */
    static class PlaylistReader
    {
        enum ReaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a cancel can be written from another thread while read or write runs.
         */
        volatile ReaderState state = ReaderState.IDLE;
        /**
         * Set by write when saving, and by read from the file's creationTimestamp key.
         */
        long creationTimestamp;
        /**
         * Input for write and output of read; read replaces it only after the whole file has
         * parsed.
         */
        Playlist playlist;

        PlaylistReader()
        {
        }

        PlaylistReader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == ReaderState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when the file is missing
         * @throws IOException when it cannot be read or holds no valid playlist (state FAILED)
         */
        void read(Context context, String filename) throws IOException
        {
            // A cancelled read returns without throwing and leaves playlist as it was, so callers
            // check isCancelled.
            if (isCancelled())
                return;
            state = ReaderState.READING;
            String text;
            try (InputStream in = context.openFileInput(filename))
            {
                text = readText(in);
            }
            catch (IOException e)
            {
                // a missing file arrives here as FileNotFoundException
                setState(ReaderState.FAILED);
                throw e;
            }
            // Checked again after the slow file read.
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(text);
                Playlist p = fromJson(json);
                // A file without creationTimestamp fails like invalid JSON; playlist is assigned
                // only after both steps succeed.
                creationTimestamp = json.getLong("creationTimestamp");
                playlist = p;
            }
            catch (JSONException e)
            {
                setState(ReaderState.FAILED);
                throw new IOException("invalid playlist file " + filename, e);
            }
            setState(ReaderState.DONE);
        }

        /** Writes the playlist handed to the constructor. */
        void write(Context context, String filename) throws IOException
        {
            if (isCancelled())
                return;
            state = ReaderState.WRITING;
            // MODE_PRIVATE replaces an existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // The write time is stored in the file and kept here; read restores it.
                creationTimestamp = System.currentTimeMillis();
                // Needs a non-null playlist; put returns the same object, so the timestamp joins
                // the playlist keys.
                out.write(toJson(playlist).put("creationTimestamp", creationTimestamp).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException | JSONException e)
            {
                setState(ReaderState.FAILED);
                // JSON errors are wrapped so callers see a single IOException type.
                throw new IOException("cannot write " + filename, e);
            }
            setState(ReaderState.DONE);
        }

        // a cancel from another thread is kept
        private void setState(ReaderState newState)
        {
            // Keeps CANCELLED once set, so a late FAILED or DONE cannot hide a cancel.
            if (state != ReaderState.CANCELLED)
                state = newState;
        }

        static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject json = new JSONObject();
            // put with a null value leaves the key out, and str() reads a missing key as null, so
            // null fields survive the round trip.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("filename", p.filename);
            json.put("folder", p.folder);
            json.put("ownerTag", p.ownerTag);
            json.put("mediaBaseUrl", p.mediaBaseUrl);
            json.put("backupMediaBaseUrl", p.backupMediaBaseUrl);
            json.put("localMediaAssetsPath", p.localMediaAssetsPath);
            json.put("imagesBaseUrl", p.imagesBaseUrl);
            json.put("type", name(p.type));
            json.put("source", name(p.source));
            json.put("shuffleMode", name(p.shuffleMode));
            json.put("repeatMode", name(p.repeatMode));
            json.put("playerState", name(p.playerState));
            // A stale index is saved as -1.
            json.put("currentIndex", p.getCurrentIndex());
            JSONArray order = new JSONArray();
            if (p.shuffleOrder != null)
                for (Integer i : p.shuffleOrder)
                    order.put(i.intValue());
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++)
            {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", name(item.type));
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist p = new Playlist();
            p.id = str(json, "id");
            p.title = str(json, "title");
            p.filename = str(json, "filename");
            p.folder = str(json, "folder");
            p.ownerTag = str(json, "ownerTag");
            p.mediaBaseUrl = str(json, "mediaBaseUrl");
            p.backupMediaBaseUrl = str(json, "backupMediaBaseUrl");
            p.localMediaAssetsPath = str(json, "localMediaAssetsPath");
            p.imagesBaseUrl = str(json, "imagesBaseUrl");
            String s;
            // type and source stay null when absent; the modes and the player state get defaults.
            // A name not in the enum makes valueOf throw IllegalArgumentException, which is not a
            // JSONException.
            p.type = (s = str(json, "type")) == null ? null : PlaylistType.valueOf(s);
            p.source = (s = str(json, "source")) == null ? null : PlaylistBuilder.BuilderSource.valueOf(s);
            p.shuffleMode = (s = str(json, "shuffleMode")) == null ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(s);
            p.repeatMode = (s = str(json, "repeatMode")) == null ? RepeatMode.OFF : RepeatMode.valueOf(s);
            p.playerState = (s = str(json, "playerState")) == null ? AudioService.PlayerState.Stopped : AudioService.PlayerState.valueOf(s);
            // items is required: a missing array throws JSONException, which read turns into an
            // IOException; shuffleOrder is optional.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
                        (s = str(o, "type")) == null ? null : AudioItem.TrackType.valueOf(s));
                item.artist = str(o, "artist");
                item.album = str(o, "album");
                item.year = str(o, "year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null)
                for (int i = 0; i < order.length(); i++)
                    p.shuffleOrder.add(order.getInt(i));
            // Not checked here; the Playlist(PlaylistReader, ...) constructor validates it against
            // the items.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        private static String name(Enum<?> e)
        {
            return e == null ? null : e.name();
        }

        private static String str(JSONObject o, String key) throws JSONException
        {
            // A missing key and a JSON null both read as null.
            return o.has(key) && !o.isNull(key) ? o.getString(key) : null;
        }
    }
}
