/*
 * Shows the stored bookmarks as a grid of favicon-and-title cells and lets the user open, copy,
 * share, edit, delete, add or clear them. Every data change ends in fillData, which starts a
 * LoadDataTask that reads the bookmark provider off the main thread. In onPostExecute that task
 * either swaps in a new BookmarksListAdapter or shows the empty-text view. The click and
 * context-menu handlers look up bookmarks in that adapter by position. A receiver registered in
 * onActivityCreated and unregistered in onDestroy reloads the grid on the refreshBookmarkList
 * action, while changes made here broadcast refreshHistorymarkList for other listeners.
 */
package com.dalrarel.browser.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrarel.browser.R;
import com.dalrarel.browser.model.items.BookmarkItem;
import com.dalrarel.browser.providers.BookmarksProviderWrapper;
import com.dalrarel.browser.ui.dialog.CustomAlertDialogBuilder;
import com.dalrarel.browser.utils.ApplicationUtils;
import com.dalrarel.browser.utils.Util;

import java.util.ArrayList;

public class BookmarkListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int MENU_OPEN_IN_TAB = 11;

	private static final int MENU_COPY_URL = 12;

	private static final int MENU_SHARE = 13;

	private static final int MENU_EDIT_BOOKMARK = 14;

	private static final int MENU_DELETE_BOOKMARK = 15;

	/**
	 * Request codes for EditBookmarkActivity, so onActivityResult can tell an added bookmark
	 * (reload and broadcast) from an edited one (reload only).
	 */
	private static final int ACTIVITY_ADD_BOOKMARK = 0;
	private static final int ACTIVITY_EDIT_BOOKMARK = 1;
	private GridView mGridview;
	private BookmarksListAdapter mListAdapter;
	private LoadDataTask mLoadDataTask;
	private TextView mNoDataText, mBackView, mManageView;
	private View mBottomView;

	/**
	 * Lets any sender of the refreshBookmarkList action make this grid reload; it is registered
	 * only after the first fillData in onActivityCreated.
	 */
	private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.refreshBookmarkList")) {
				fillData();
			}
		}
	};

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
		// a load that ends after this would fill a grid that has no activity
		Util.cancelTask(mLoadDataTask, true);
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View sView = inflater.inflate(R.layout.lk_bookmarks_list_layout,
				container, false);
		return sView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mBottomView = getView().findViewById(R.id.lk_bookmark_bottom_layout);

		// A caller can pass a hideBottom argument to drop the bottom bar holding the manage and
		// back buttons; with no arguments, or with the flag false, the bar stays visible.
		Bundle args = getArguments();
		if (args != null) {
			boolean hideBottom = args.getBoolean("hideBottom");
			if (hideBottom) {
				mBottomView.setVisibility(View.GONE);
			}
		}

		mGridview = (GridView) getView().findViewById(
				R.id.lk_bookmark_gridview);
		mManageView = (TextView) getView().findViewById(
				R.id.lk_bookmark_mangage_btn);
		mBackView = (TextView) getView().findViewById(R.id.lk_bookmark_back_btn);
		mNoDataText = (TextView) getView().findViewById(
				R.id.lk_BookmarksListActivity_EmptyTextView);

		mManageView.setOnClickListener(this);
		mBackView.setOnClickListener(this);
		getView().findViewById(R.id.lk_BookmarksListActivity_EmptyTextView);
        mGridview.setOnItemClickListener(this);
		// Binding the context menu to the grid makes a long press on a cell reach
		// onCreateContextMenu with that cell's position.
		registerForContextMenu(mGridview);
		// Make sure the default site bookmark is always present
		if (!BookmarksProviderWrapper.checkBookmarkIsExist(getActivity()
				.getContentResolver(), "http://apps.example")) {
			BookmarksProviderWrapper.setAsBookmark(getActivity()
					.getContentResolver(), -1, "示例公司官方网站",
					"http://apps.example", true);
		}
		// The load starts after the default entry is written, so the first grid already contains
		// it.
		fillData();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshBookmarkList");
		getActivity().registerReceiver(mRefreshBroadcastReceiver, intentFilter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lk_bookmark_mangage_btn:
			showManagerDialog();
			break;
		case R.id.lk_bookmark_back_btn:
			getActivity().finish();
			break;
		}
	}

	public class BookmarksListAdapter extends BaseAdapter {
		private ArrayList<BookmarkItem> mList = new ArrayList<BookmarkItem>();
		private LayoutInflater mInflater;
		private LinearLayout.LayoutParams paramimg, paramtitle;

		/**
		 * Cells are sized from the screen width: on a 720-pixel-wide screen the thumbnail is 120
		 * by 120 pixels and the title is 120 pixels wide.
		 */
		public BookmarksListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
			paramimg = new LinearLayout.LayoutParams(displayWidth / 6,displayWidth / 6);
			paramtitle = new LinearLayout.LayoutParams(displayWidth / 6,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Appends and redraws; onPostExecute calls it once on a freshly made adapter, so in
		 * practice it sets the whole list.
		 */
		public void addItems(ArrayList<BookmarkItem> list) {
			mList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public BookmarkItem getItem(int position) {
			return mList.get(position);
		}

		/**
		 * Every row reports id 0, so the handlers in this fragment look bookmarks up by position
		 * through getItem, not by this id.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled row views are reused, and the layout params are set on every bind so both fresh
		 * and recycled rows get the same screen-relative size.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bookmark_row, null);
			}
			BookmarkItem sBookmarkInfo = getItem(position);
			if (sBookmarkInfo != null) {
				ImageView thumbnailView = (ImageView) convertView
						.findViewById(R.id.BookmarkRow_Thumbnail);
				thumbnailView.setLayoutParams(paramimg);
				thumbnailView.setImageBitmap(sBookmarkInfo.mThumbnail);
				TextView title = (TextView) convertView
						.findViewById(R.id.BookmarkRow_Title);
				title.setLayoutParams(paramtitle);
				title.setText(sBookmarkInfo.mTitle);
			}

			return convertView;
		}
	}

	class LoadDataTask extends
			AsyncTask<String, String, ArrayList<BookmarkItem>> {
		/**
		 * Runs on a worker thread: reads the sort mode (default 0) from shared preferences,
		 * queries the provider with it and turns each cursor row into a BookmarkItem. A bookmark
		 * with no stored favicon gets the unknown-site drawable. A null cursor yields an empty
		 * list, which onPostExecute shows as the no-data text.
		 */
		protected ArrayList<BookmarkItem> doInBackground(String... params) {
			Cursor sCursor = BookmarksProviderWrapper.getStockBookmarks(
					getActivity().getContentResolver(), PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getInt("BookmarksSortMode", 0));
			ArrayList<BookmarkItem> bookmarkInfos = new ArrayList<BookmarkItem>();
			if (sCursor != null) {
				while (sCursor.moveToNext()) {
					byte[] favicon = sCursor.getBlob(sCursor
							.getColumnIndex("favicon"));
					Bitmap thumbnail;
					if (favicon != null) {
						thumbnail = BitmapFactory.decodeByteArray(favicon, 0,
								favicon.length);
					} else {
						thumbnail = BitmapFactory.decodeResource(
								getResources(), R.drawable.lk_fav_icn_unknown);
					}
					String url = sCursor.getString(sCursor
							.getColumnIndex("url"));
					String title = sCursor.getString(sCursor
							.getColumnIndex("title"));
					long id = sCursor.getLong(sCursor
							.getColumnIndex("_id"));
					BookmarkItem sBookmarkItem = new BookmarkItem(id, title,
							url, thumbnail);
					bookmarkInfos.add(sBookmarkItem);
				}
				sCursor.close();
				return bookmarkInfos;
			}
			return bookmarkInfos;
		}

		/**
		 * Back on the main thread a new adapter replaces the old one rather than appending to it,
		 * so a reload with 3 bookmarks shows exactly 3 cells; an empty or null result hides the
		 * grid and shows the no-data text.
		 */
		protected void onPostExecute(ArrayList<BookmarkItem> result) {
			super.onPostExecute(result);
			if (result != null && result.size() > 0) {
				mListAdapter = new BookmarksListAdapter(getActivity());
				mGridview.setAdapter(mListAdapter);
				mListAdapter.addItems(result);

				if (mGridview.getAdapter().getCount() > 0) {
					mNoDataText.setVisibility(View.GONE);
					mGridview.setVisibility(View.VISIBLE);
				} else {
					mNoDataText.setVisibility(View.VISIBLE);
					mGridview.setVisibility(View.GONE);
				}
			} else {
				mGridview.setVisibility(View.GONE);
				mNoDataText.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Builds the result for a host other than MainActivity: the bookmark's url, or the
		// GeneralHomePage preference (default about:start) when the position yields no item, with
		// EXTRA_ID_NEW_TAB false for the current tab.
		Intent result = new Intent();
		result.putExtra("EXTRA_ID_NEW_TAB", false);
		BookmarkItem item = mListAdapter.getItem(position);
		if (item != null) {
			result.putExtra("EXTRA_ID_URL", item.mUrl);
		} else {
			result.putExtra("EXTRA_ID_URL",
					PreferenceManager.getDefaultSharedPreferences(
							getActivity()).getString("GeneralHomePage",
							"about:start"));
		}
		// Inside MainActivity the url is loaded directly; any other host receives the intent as
		// its result and is closed.
		if (getActivity() != null) {
			if (getActivity() instanceof MainActivity) {
				MainActivity sActivity = (MainActivity) getActivity();
				sActivity.navigateToUrl(item.mUrl);
			} else {
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
			}
		}
	}

	/**
	 * Choice 0 opens the add-bookmark editor; choice 1 first shows a yes/no dialog with the
	 * no-undo message, and only its positive answer clears the stock bookmarks.
	 */
	private void showManagerDialog() {
		String[] data = new String[] { "添加书签", "清空书签" };

		new CustomAlertDialogBuilder(getActivity())
				.setTitle("书签管理")
				.setSingleChoiceItems(data, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								if (which == 0) {
									openAddBookmarkDialog();
								} else if (which == 1) {
									ApplicationUtils
											.showYesNoDialog(
													getActivity(),
													android.R.drawable.ic_dialog_alert,
													R.string.Commons_ClearBookMarks,
													R.string.Commons_NoUndoMessage,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// After the provider is emptied the grid reloads and
															// refreshHistorymarkList is broadcast so listeners
															// of that action can refresh too.
															dialog.dismiss();
															BookmarksProviderWrapper
																	.deleteAllStockBookmark(getActivity()
																			.getContentResolver());
															fillData();
															Intent intent = new Intent();
															intent.setAction("action.refreshHistorymarkList");
															getActivity()
																	.sendBroadcast(
																			intent);
														}
													});
								}
							}
						}).create().show();
	}

	/**
	 * Hands any running load to Util.cancelTask and starts a new one; a fresh LoadDataTask is
	 * needed each time because an AsyncTask instance can execute only once.
	 */
	private void fillData() {
		Util.cancelTask(mLoadDataTask, true);
		mLoadDataTask = new LoadDataTask();
		mLoadDataTask.execute();
	}

	private void openAddBookmarkDialog() {

		// Id -1 with empty title and url forms the add request, the same -1 id used when the
		// default bookmark is written in onActivityCreated; the result returns under
		// ACTIVITY_ADD_BOOKMARK.
		Intent i = new Intent(getActivity(), EditBookmarkActivity.class);
		i.putExtra("EXTRA_ID_BOOKMARK_ID", -1);
		i.putExtra("EXTRA_ID_BOOKMARK_TITLE", "");
		i.putExtra("EXTRA_ID_BOOKMARK_URL", "");
		startActivityForResult(i, ACTIVITY_ADD_BOOKMARK);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A position of -1 means no cell was hit, so the header title is left unset while the five
		// actions are still added.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (position != -1) {
			BookmarkItem item = mListAdapter.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.mTitle);
			}
		}

		menu.add(0, MENU_OPEN_IN_TAB, 0,
				R.string.BookmarksListActivity_MenuOpenInTab);
		menu.add(0, MENU_COPY_URL, 0,
				R.string.BookmarksHistoryActivity_MenuCopyLinkUrl);
		menu.add(0, MENU_SHARE, 0, R.string.Main_MenuShareLinkUrl);
		menu.add(0, MENU_EDIT_BOOKMARK, 0,
				R.string.BookmarksListActivity_MenuEditBookmark);
		menu.add(0, MENU_DELETE_BOOKMARK, 0,
				R.string.BookmarksListActivity_MenuDeleteBookmark);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// If the menu info is not an adapter context-menu info the cast throws and false is
			// returned, leaving the selection unhandled here.
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (Exception e) {

			return false;
		}
		BookmarkItem bookmarkItem = mListAdapter.getItem(menuInfo.position);
		switch (item.getItemId()) {

		// Returns the url as the host's result with EXTRA_ID_NEW_TAB true and closes the host: the
		// new-tab variant of a plain tap.
		case MENU_OPEN_IN_TAB: {
			Intent i = new Intent();
			i.putExtra("EXTRA_ID_NEW_TAB", true);
			if (bookmarkItem != null) {
				i.putExtra("EXTRA_ID_URL", bookmarkItem.mUrl);
			} else {
				i.putExtra("EXTRA_ID_URL",
						PreferenceManager.getDefaultSharedPreferences(
								getActivity()).getString("GeneralHomePage",
								"about:start"));
			}
			if (getActivity() != null) {
				getActivity().setResult(Activity.RESULT_OK, i);
			} else {
				getActivity().setResult(Activity.RESULT_OK, i);
			}
			getActivity().finish();
			return true;
		}

		case MENU_COPY_URL: {
			if (bookmarkItem != null) {
				ApplicationUtils
						.copyTextToClipboard(
								getActivity(),
								bookmarkItem.mUrl,
								getString(R.string.Commons_UrlCopyToastMessage));
			}
			return true;

		}

		case MENU_SHARE: {
			if (bookmarkItem != null) {
				ApplicationUtils.sharePage(getActivity(), bookmarkItem.mTitle, bookmarkItem.mUrl);
			}
			return true;
		}

		case MENU_EDIT_BOOKMARK: {
			if (bookmarkItem != null) {
				Intent i = new Intent(getActivity(), EditBookmarkActivity.class);
				// The editor receives the id as an int extra, so the long id is narrowed through
				// its decimal string.
				i.putExtra("EXTRA_ID_BOOKMARK_ID", Integer.parseInt(String.valueOf(bookmarkItem.mId)));
				i.putExtra("EXTRA_ID_BOOKMARK_TITLE", bookmarkItem.mTitle);
				i.putExtra("EXTRA_ID_BOOKMARK_URL", bookmarkItem.mUrl);
				startActivityForResult(i, ACTIVITY_EDIT_BOOKMARK);
			}
			return true;
		}

		case MENU_DELETE_BOOKMARK: {
			// Deletes by provider id, then reloads and broadcasts the same way clearing all
			// bookmarks does.
			BookmarksProviderWrapper.deleteStockBookmark(getActivity()
					.getContentResolver(), bookmarkItem.mId);
			fillData();
			Intent intent = new Intent();
			intent.setAction("action.refreshHistorymarkList");
			getActivity().sendBroadcast(intent);
			return true;

		}

		}
		return super.onContextItemSelected(item);
	}

	private void doChangeSortMode(int sortMode) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("BookmarksSortMode", sortMode);
		// commit writes synchronously, so the preference already holds the new mode when the
		// reload's worker thread reads it.
		editor.commit();
		fillData();
	}

	/**
	 * Offers alphabetical and recent ordering with the current mode preselected; the chosen list
	 * index, 0 or 1, is stored directly as BookmarksSortMode.
	 */
	private void changeSortMode() {
		int currentSort = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getInt("BookmarksSortMode", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setInverseBackgroundForced(true);
		builder.setIcon(android.R.drawable.ic_menu_sort_by_size);
		builder.setTitle(getResources().getString(
				R.string.BookmarksListActivity_MenuSortMode));
		builder.setSingleChoiceItems(new String[] {
						getResources().getString(
								R.string.BookmarksListActivity_AlphaSortMode),
						getResources()
								.getString(
										R.string.BookmarksListActivity_RecentSortMode) },
				currentSort, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doChangeSortMode(which);
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.Commons_Cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// An added bookmark also triggers refreshHistorymarkList, an edit only reloads this grid,
		// and a result other than RESULT_OK changes nothing.
		case ACTIVITY_ADD_BOOKMARK: {
			if (resultCode == Activity.RESULT_OK) {
				fillData();
				Intent i = new Intent();
				i.setAction("action.refreshHistorymarkList");
				getActivity().sendBroadcast(i);
			}
			break;
		}

		case ACTIVITY_EDIT_BOOKMARK: {
			if (resultCode == Activity.RESULT_OK) {

				fillData();

			}
			break;
		}
		}
	}

}
