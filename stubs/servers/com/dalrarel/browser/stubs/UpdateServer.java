/*
 * Stand-in for the update server (update.browser.example). api.aspx?m=g&v=<version code> compares
 * the code with the latest release of stubs/data/update/latest.json: an older one gets
 * {"a": type, "w": APK URL, "z": what changed, "v": MD5 of the APK, "x": version name,
 * "y": version code}, the latest {"a": 0}. /apk/<name> serves the APK file.
 */
package com.dalrarel.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File dir = new File(StubServers.DATA, "update");
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/apk/")) {
            StubServers.sendFile(exchange, new File(dir, path.substring("/apk/".length())), "application/vnd.android.package-archive");
            return;
        }
        String version = StubServers.param(exchange, "v");
        if (!path.equals("/api.aspx") || !"g".equals(StubServers.param(exchange, "m")) || version == null) {
            StubServers.send(exchange, 400, "text/plain", "bad request");
            return;
        }
        try {
            JSONObject latest = new JSONObject(new String(Files.readAllBytes(new File(dir, "latest.json").toPath()), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject();
            if (Integer.parseInt(version) < latest.getInt("versionCode")) {
                File apk = new File(dir, latest.getString("apk"));
                answer.put("a", latest.getInt("type"));
                answer.put("w", "http://update.browser.example/apk/" + apk.getName());
                answer.put("z", latest.getString("info"));
                answer.put("v", md5(Files.readAllBytes(apk.toPath())));
                answer.put("x", latest.getString("versionName"));
                answer.put("y", latest.getInt("versionCode"));
            } else {
                answer.put("a", 0);
            }
            StubServers.send(exchange, 200, "application/json", answer.toString());
        } catch (Exception e) {
            StubServers.send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
