/*
 * Stand-in for the file server (files.browser.example): serves the files of stubs/data/files with
 * Content-Length, and the rest of a file from an offset for "Range: bytes=N-" (206). It sends at
 * most bytesPerSecond, like a real network, so a download takes a moment.
 */
package com.dalrarel.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileServer implements HttpHandler {
    private volatile int bytesPerSecond = 32 * 1024;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(new File(StubServers.DATA, "files"), exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            StubServers.send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
            return;
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        long length = file.length() - start;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                out.flush();
                Thread.sleep(1000L * read / bytesPerSecond);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            in.close();
            out.close();
        }
    }

    /** The speed of the line it sends on. */
    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }
}
