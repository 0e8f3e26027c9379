package com.dallarix.dangdutpantura;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status page (scheme://host:port/7.html). The result is null on
 * any failure.
 */
public class MetadataFetchTask extends LoadTrackInfoTask<String>
{
    private static final int TIMEOUT_MILLIS = 5000;
    // The page is a single short line; the cap stops a server that answers with audio.
    private static final int MAX_CHARS = 8192;

    public MetadataFetchTask(TrackInfoTaskHandler handler)
    {
        super(handler);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris)
    {
        HttpURLConnection connection = null;
        try
        {
            // Only the first uri is used; surrounding spaces are trimmed.
            URL streamUrl = new URL(uris[0].trim());
            // Keeps scheme, host and port (-1 when absent, so the scheme's default applies); the
            // stream's path and query are dropped.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast 1 servers send the stream instead of the page to non-browser clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status but 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return StreamMetadata.parse7Html(readBody(connection.getInputStream()));
        }
        catch (Exception e)
        {
            // Catches every exception, so a malformed uri or a failure in parsing also gives null.
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            char[] buffer = new char[1024];
            int n;
            // The cap is checked between reads, so the text can reach MAX_CHARS plus one buffer
            // less a char: 8192 + 1023.
            while (sb.length() < MAX_CHARS && (n = reader.read(buffer)) != -1)
                sb.append(buffer, 0, n);
        }
        return sb.toString();
    }
}
