/*
 * Stand-in for the app's API server (api.browser.example): api.aspx?m=1 answers the hot sites,
 * m=2 the navigation list, each from its data file in stubs/data/api wrapped as
 * {"status":1,"data":[...]}.
 */
package com.dalrarel.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String m = StubServers.param(exchange, "m");
        File data = new File(StubServers.DATA, "api/" + ("1".equals(m) ? "hot" : "2".equals(m) ? "nav" : "none") + ".json");
        if (!exchange.getRequestURI().getPath().equals("/api.aspx") || !data.exists()) {
            StubServers.send(exchange, 404, "text/plain", "no such list");
            return;
        }
        String list = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        StubServers.send(exchange, 200, "application/json", "{\"status\":1,\"data\":" + list + "}");
    }
}
