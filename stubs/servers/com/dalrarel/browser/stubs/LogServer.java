/*
 * Stand-in for the statistics log server (logs.stats.example). A POST body is a gzip stream
 * without its 10 byte header, holding the record AES-encrypted (AES/ECB/PKCS5Padding) with the
 * app's key. The server puts a gzip header back, inflates, decrypts, keeps the record and answers
 * "ok"; what it can't decode gets "error", and while it refuses uploads it answers "busy".
 */
package com.dalrarel.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LogServer implements HttpHandler {
    private static final byte[] KEY = "PLACEHOLDER_KEY!".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] GZIP_HEADER = {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, 0};

    private final List<String> records = new ArrayList<String>();
    private volatile boolean refusing;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (refusing) {
            StubServers.send(exchange, 200, "text/plain", "busy");
            return;
        }
        try {
            byte[] encrypted = new GZIPInputStream(new SequenceInputStream(new ByteArrayInputStream(GZIP_HEADER),
                    new ByteArrayInputStream(body))).readAllBytes();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            String record = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            synchronized (records) {
                records.add(record);
            }
            System.out.println("[logs.stats.example] record: " + record);
            StubServers.send(exchange, 200, "text/plain", "ok");
        } catch (Exception e) {
            StubServers.send(exchange, 200, "text/plain", "error");
        }
    }

    /** The records received so far, decoded. */
    public List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<String>(records);
        }
    }

    /** A server that is busy refuses what it gets. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }
}
