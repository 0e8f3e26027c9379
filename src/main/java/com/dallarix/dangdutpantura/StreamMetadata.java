package com.dallarix.dangdutpantura;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Info for the track info dialog: a SHOUTcast server's status (its /7.html page) or a file's
 * tags. Numbers are 0 and strings empty when unknown.
 */
public class StreamMetadata
{
    /**
     * The shared "no data" object that getDefault returns; callers compare against it by identity.
     */
    private static final StreamMetadata DEFAULT = new StreamMetadata();
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public String songTitle = "", artist = "", album = "", year = "";
    /** True when the numbers came from a stream server's status page, false for a file's tags. */
    public boolean fromStream;

    public String getSongTitle()
    {
        return songTitle;
    }

    /** The shared "no data" object; callers compare against it by identity. */
    public static StreamMetadata getDefault()
    {
        return DEFAULT;
    }

    /**
     * Parses a SHOUTcast /7.html body, e.g. "<html><body>12,1,30,100,8,128,Artist - Song</body></html>":
     * current listeners, status, peak, max, unique listeners, bitrate, song title (which may hold
     * commas). Returns null for a short or malformed body.
     */
    static StreamMetadata parse7Html(String body)
    {
        if (body == null)
            return null;
        String text = body;
        // Tags are found in a lower-cased copy, but the text is cut from the original body, so the
        // title keeps its case.
        String lower = body.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body");
        if (start >= 0)
        {
            start = lower.indexOf('>', start);
            int end = lower.indexOf("</body", start);
            // A "<body" with no closing '>' leaves no text. A missing "</body" takes the rest of
            // the body.
            text = start < 0 ? "" : body.substring(start + 1, end > start ? end : body.length());
        }
        // Drops any tags left between the body tags, across line breaks too.
        text = text.replaceAll("(?s)<[^>]*>", "").trim();
        // A limit of 7 keeps commas in the title: "1,1,2,3,4,5,A, B" gives the title "A, B".
        String[] parts = text.split(",", 7);
        if (parts.length < 7)
            return null;
        try
        {
            StreamMetadata meta = new StreamMetadata();
            meta.currentListeners = Integer.parseInt(parts[0].trim());
            meta.status = Integer.parseInt(parts[1].trim());
            meta.peakListeners = Integer.parseInt(parts[2].trim());
            meta.maxListeners = Integer.parseInt(parts[3].trim());
            meta.uniqueListeners = Integer.parseInt(parts[4].trim());
            meta.bitrate = Integer.parseInt(parts[5].trim());
            meta.songTitle = decodeEntities(parts[6].trim());
            meta.fromStream = true;
            return meta;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static String decodeEntities(String s)
    {
        Matcher m = NUMERIC_ENTITY.matcher(s);
        // appendReplacement and appendTail take a StringBuffer here.
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String replacement = m.group(0);
            try
            {
                // Group 1 is "x" for a hex entity, so "&#x41;" and "&#65;" both give "A". A number
                // too large to parse, or a code point out of range, throws
                // IllegalArgumentException.
                int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
                replacement = new String(Character.toChars(code));
            }
            catch (IllegalArgumentException e)
            {
                // not a valid code point: keep the text as it is
            }
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // "&amp;" is replaced last, so "&amp;lt;" ends as "&lt;" and not "<".
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
