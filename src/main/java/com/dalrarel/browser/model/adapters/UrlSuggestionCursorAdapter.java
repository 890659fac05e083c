package com.dalrarel.browser.model.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the URL bar's suggestions (title and URL of bookmarks and history) to their lines.
 */
public class UrlSuggestionCursorAdapter extends SimpleCursorAdapter {

	public UrlSuggestionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		// Flags 0 register no content observer, so the lines change only when a new cursor is
		// given.
		super(context, layout, c, from, to, 0);
	}
}
