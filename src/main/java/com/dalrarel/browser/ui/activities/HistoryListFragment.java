/*
 * Shows the cursor from BookmarksProviderWrapper.getHistory in a two-line list, title over URL,
 * and swaps in a fresh cursor whenever the refresh broadcast arrives. The adapter is built before
 * the first fillData and before the receiver is registered, because both use mAdapter. onDestroy
 * unregisters the receiver and drops the cursor. A tap reads the url column of the clicked row and
 * hands it on.
 */
package com.dalrarel.browser.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dalrarel.browser.R;
import com.dalrarel.browser.providers.BookmarksProviderWrapper;

/**
 * The visited pages, the most recent first; a tap opens the page. Reloads on the
 * "action.refreshHistorymarkList" broadcast.
 */
public class HistoryListFragment extends ListFragment {
	private SimpleCursorAdapter mAdapter;

	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fillData();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.History_Empty));
		// Starts with no cursor; the columns "title" and "url" map to text1 and text2 of the
		// platform's two-line item.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
				new String[]{"title", "url"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
		setListAdapter(mAdapter);
		fillData();
		getActivity().registerReceiver(mRefreshBroadcastReceiver, new IntentFilter("action.refreshHistorymarkList"));
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
		// changeCursor closes the old cursor, so passing null here releases the last query.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	private void fillData() {
		mAdapter.changeCursor(BookmarksProviderWrapper.getHistory(getActivity().getContentResolver()));
	}

	/**
	 * Inside MainActivity the page opens at once; otherwise the URL goes back to the caller.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to the clicked row, so the column read below
		// belongs to that item.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		String url = cursor.getString(cursor.getColumnIndex("url"));
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).navigateToUrl(url);
		} else {
			Intent result = new Intent();
			result.putExtra("EXTRA_ID_NEW_TAB", false);
			result.putExtra("EXTRA_ID_URL", url);
			getActivity().setResult(Activity.RESULT_OK, result);
			getActivity().finish();
		}
	}
}
