/*
 * Stand-in for the weather service (weather.service.example): weather?city=<name> answers today's
 * weather of that city from stubs/data/weather/weather.json, as {"city", "now", "low", "high",
 * "text", "icon"}, the icon being served under /icons/; a city it doesn't know gets 404.
 */
package com.dalrarel.browser.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WeatherServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File dir = new File(StubServers.DATA, "weather");
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/icons/")) {
            StubServers.sendFile(exchange, new File(dir, path), "image/png");
            return;
        }
        String city = StubServers.param(exchange, "city");
        try {
            JSONObject cities = new JSONObject(new String(Files.readAllBytes(new File(dir, "weather.json").toPath()), StandardCharsets.UTF_8));
            if (!path.equals("/weather") || city == null || !cities.has(city)) {
                StubServers.send(exchange, 404, "text/plain", "unknown city");
                return;
            }
            JSONObject today = cities.getJSONObject(city);
            JSONObject answer = new JSONObject();
            answer.put("city", city);
            answer.put("now", today.getInt("now"));
            answer.put("low", today.getInt("low"));
            answer.put("high", today.getInt("high"));
            answer.put("text", today.getString("text"));
            answer.put("icon", "http://weather.service.example/icons/" + today.getString("icon"));
            StubServers.send(exchange, 200, "application/json", answer.toString());
        } catch (Exception e) {
            StubServers.send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }
}
