/*
 * Plain JUnit tests of StreamMetadata.parse7Html, which reads a status line of six numbers and a
 * song title. The fields are current listeners, status, peak, maximum and unique listeners, and
 * bitrate. Spaces around numbers are allowed, commas and HTML entities in the title are kept or
 * decoded, and short or non-numeric input gives null.
 */
package com.dallarix.dangdutpantura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackInfoParseTest
{
    @Test
    public void statusPageBody()
    {
        StreamMetadata meta = StreamMetadata.parse7Html("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3, 0 ,9,50,2,64,Rita &amp; Sugiarto, &#8220;Begadang&#x201D;</body></html>");
        // From "3, 0 ,9,50,2,64": current 3, status 0, peak 9, maximum 50, unique 2, bitrate 64,
        // with fromStream set.
        assertEquals("3 0 9 50 2 64 true", meta.currentListeners + " " + meta.status + " " + meta.peakListeners + " "
                + meta.maxListeners + " " + meta.uniqueListeners + " " + meta.bitrate + " " + meta.fromStream);
        assertEquals("Rita & Sugiarto, \u201CBegadang\u201D", meta.getSongTitle());
        // A bare line without markup, and a body left open, are read too.
        assertEquals("Song", StreamMetadata.parse7Html("1,1,1,1,1,128,Song\n").getSongTitle());
        assertEquals("Song", StreamMetadata.parse7Html("<body>1,1,1,1,1,128,Song").getSongTitle());
    }

    @Test
    public void shortOrMalformedBodyGivesNull()
    {
        // Null and empty input, fewer than seven fields, a letter among the numbers, and a unit
        // after the bitrate all give null.
        for (String body : new String[]{null, "", "<html><body></body></html>", "<html><body", "1,1,1,1,1,128",
                "1,1,x,1,1,128,Song", "<html><body>404 Not Found</body></html>", "1,1,1,1,1,128 kbps,Song"})
            assertNull(body, StreamMetadata.parse7Html(body));
    }
}
