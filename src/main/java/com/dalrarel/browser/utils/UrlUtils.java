package com.dalrarel.browser.utils;

import android.content.Context;

import java.net.URLEncoder;

/**
 * The rules navigateToUrl applies to what is typed: URL or search text, scheme completion, the
 * search engine template and the mobile-view list, the last two from the settings.
 */
public class UrlUtils {

	public static final String DEFAULT_SEARCH_URL = "http://www.baidu.com/s?wd=%s";

	/**
	 * about: pages, text with a scheme, and host-like text without spaces (www.example.com) are
	 * URLs; anything else is searched for.
	 */
	public static boolean isUrl(String url) {
		// For example, "example.com" is a URL, while "hello world" and "localhost" are searched
		// for.
		return url.startsWith("about:") || url.contains("://")
				|| (!url.contains(" ") && url.contains("."));
	}

	/**
	 * Adds http:// to a URL that has no scheme.
	 */
	public static String checkUrl(String url) {
		if (url.startsWith("about:") || url.contains("://")) {
			return url;
		}
		return "http://" + url;
	}

	/**
	 * The search engine URL for the text: the GeneralSearchUrl template, %s standing for the
	 * encoded text.
	 */
	public static String getSearchUrl(Context context, String searchText) {
		String template = SPUtil.getInstant(context).get("GeneralSearchUrl", DEFAULT_SEARCH_URL).toString();
		try {
			// Every %s in the template is replaced, and spaces become "+", so "a b" turns into
			// "a+b".
			return template.replace("%s", URLEncoder.encode(searchText, "UTF-8"));
		} catch (Exception e) {
			// If encoding fails, the raw text goes in instead.
			return template.replace("%s", searchText);
		}
	}

	/**
	 * True when the URL contains one of the entries of the MobileViewUrlList setting.
	 */
	public static boolean checkInMobileViewUrlList(Context context, String url) {
		for (String item : SPUtil.getInstant(context).getList("MobileViewUrlList")) {
			// A plain substring test: an entry "m." matches any URL that contains it anywhere.
			if (url.contains(item)) {
				return true;
			}
		}
		return false;
	}
}
