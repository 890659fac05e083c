package com.dalrarel.browser.weather;

import com.dalrarel.browser.net.MyHttpClient;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Client of the weather service: today's weather of a city, as the start page shows it.
 */
public class BaiduWeather {

	private static final String WEATHER_URL = "http://weather.service.example/weather?city=";

	/**
	 * The service answers {"city", "now", "low", "high", "text", "icon"} in ℃.
	 *
	 * @return "实时：now℃|low~high℃|text|icon URL", or null when the service has no answer
	 */
	public static String GetWeater(String city) {
		try {
			// The city is URL-encoded as UTF-8 so that a Chinese name survives in the query.
			JSONObject json = new JSONObject(new MyHttpClient().doGet(WEATHER_URL + URLEncoder.encode(city, "UTF-8")));
			// A missing key or a non-number throws, and the call returns null. getInt drops any
			// fraction, so 23.7 shows as 23.
			return "实时：" + json.getInt("now") + "℃|" + json.getInt("low") + "~" + json.getInt("high") + "℃|"
					+ json.getString("text") + "|" + json.getString("icon");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
