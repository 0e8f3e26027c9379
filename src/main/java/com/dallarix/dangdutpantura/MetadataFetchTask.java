package com.dallarix.dangdutpantura;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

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
        if (uris == null || uris.length == 0 || uris[0] == null)
            return null;
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(uris[0].trim());
            String scheme = streamUrl.getProtocol().toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme))
                return null;
            URL statusUrl = new URL(scheme, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast 1 servers send the stream instead of the page to non-browser clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled())
                return null;
            String body = readBody(connection.getInputStream(), charsetOf(connection.getContentType()));
            return isCancelled() ? null : StreamMetadata.parse7Html(body);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private String readBody(InputStream in, Charset charset) throws java.io.IOException
    {
        StringBuilder sb = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, charset))
        {
            char[] buffer = new char[1024];
            int n;
            while (sb.length() < MAX_CHARS && !isCancelled() && (n = reader.read(buffer)) != -1)
                sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    private static Charset charsetOf(String contentType)
    {
        if (contentType != null)
        {
            int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (i >= 0)
            {
                try
                {
                    return Charset.forName(contentType.substring(i + 8).replace("\"", "").split(";")[0].trim());
                }
                catch (Exception e)
                {
                    // unknown name: use the default below
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
