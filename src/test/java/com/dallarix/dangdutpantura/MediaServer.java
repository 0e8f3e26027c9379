package com.dallarix.dangdutpantura;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * A media server on this machine for the tests: a JDK HttpServer on the port that the app's media
 * base URL names. Another test run on this machine may hold the port for a while, so binding is
 * retried.
 */
final class MediaServer implements AutoCloseable
{
    static final int PORT = 8765;
    static final int BACKUP_PORT = 8766;

    final HttpServer server;

    MediaServer(int port) throws Exception
    {
        HttpServer bound = null;
        // Up to 602 binds are tried with 200 ms between them, about two minutes in all, before the
        // last BindException is rethrown.
        for (int attempt = 0; bound == null; attempt++)
        {
            try
            {
                bound = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            }
            catch (BindException e)
            {
                if (attempt > 600)
                    throw e;
                Thread.sleep(200);
            }
        }
        server = bound;
        server.start();
    }

    /** Answers GET and HEAD of a path with a status, a content type and a body. */
    MediaServer serve(String path, final int status, final String contentType, final byte[] body)
    {
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 means no body follows, and 0 would announce a chunked body. So HEAD
            // and an empty body both send -1.
            exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            // This also ends HEAD exchanges, where no response stream was opened.
            exchange.close();
        });
        return this;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
