/*
 * Stand-ins for the servers the app talks to, which can't be had here: one HTTP server on
 * 127.0.0.1 (port 80, or -Dstub.port) that hands each request to the stand-in of its Host name.
 * stubs/hosts maps those names to this machine. Each answers from the request and its data files
 * under stubs/data (or -Dstub.data).
 */
package com.dalrarel.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServers {
    public static final File DATA = new File(System.getProperty("stub.data", "stubs/data"));

    public static final ApiServer API = new ApiServer();
    public static final UpdateServer UPDATE = new UpdateServer();
    public static final LogServer LOGS = new LogServer();
    public static final WeatherServer WEATHER = new WeatherServer();
    public static final FileServer FILES = new FileServer();

    private static HttpServer server;

    /** Starts them all, unless they run already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final Map<String, HttpHandler> byHost = new HashMap<String, HttpHandler>();
        byHost.put("api.browser.example", API);
        byHost.put("update.browser.example", UPDATE);
        byHost.put("logs.stats.example", LOGS);
        byHost.put("weather.service.example", WEATHER);
        byHost.put("files.browser.example", FILES);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 80)), 50);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                HttpHandler handler = byHost.get(host == null ? "" : host.replaceFirst(":\\d+$", ""));
                try {
                    if (handler == null) {
                        send(exchange, 404, "text/plain", "unknown host " + host);
                    } else {
                        handler.handle(exchange);
                    }
                } catch (IOException e) {
                    // the client went away (a paused or cancelled download)
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "no such file");
        }
    }

    /** The value of a query parameter, decoded, or null. */
    static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }
}
