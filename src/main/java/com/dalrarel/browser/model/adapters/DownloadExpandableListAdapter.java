/*
 * Backs the downloads screen with two expandable groups. Group 0 lists unfinished downloads with a
 * progress bar and a start/pause button; group 1 lists finished files that can be opened or
 * deleted. allDownloads holds one inner list per group in that order, and heads holds their
 * titles. Rows report to DownloadsListActivity through its static mHandler: what 0 when a bound
 * row is at 100 percent, 2 after an unfinished download is removed, 1 after a finished one is
 * deleted. Clicking an unfinished row stores it in delDownload and shows a popup whose delete acts
 * on it.
 */
package com.dalrarel.browser.model.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.browser.R;
import com.dalrarel.browser.controllers.Controller;
import com.dalrarel.browser.model.items.DownloadItem;
import com.dalrarel.browser.providers.DownloadProviderWrapper;
import com.dalrarel.browser.ui.activities.DownloadsListActivity;
import com.dalrarel.browser.utils.ApplicationUtils;
import com.dalrarel.browser.utils.Constants;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DownloadExpandableListAdapter extends BaseExpandableListAdapter {
	private Context mContext;

	private String[] heads = new String[2];

	/**
	 * Must hold at least two inner lists, because group positions 0 and 1 index into it directly.
	 */
	private List<List<DownloadItem>> allDownloads;

	/**
	 * Maps each unfinished item to the ProgressBar of its most recently bound row. getBarMap
	 * exposes it so that progress can be pushed from outside the adapter.
	 */
	private Map<DownloadItem, ProgressBar> mBarMap;

	private LayoutInflater inflater;

	private int mScreenWidth;

	private TextView delView;

	private PopupWindow mPopupWindow;

	/**
	 * The item picked by the last click on an unfinished row; the popup's delete handler acts on
	 * it.
	 */
	private DownloadItem delDownload;

	public DownloadExpandableListAdapter(Context mContext,
			List<List<DownloadItem>> allDownlaods) {
		this.mContext = mContext;
		this.allDownloads = allDownlaods;
		this.mBarMap = new Hashtable<DownloadItem, ProgressBar>();
		heads[0] = mContext.getString(R.string.DownloadListActivity_Downloading);
		heads[1] = mContext.getString(R.string.DownloadListActivity_Downloaded);
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mScreenWidth = this.mContext.getResources().getDisplayMetrics().widthPixels;
		initPopupWindow();
	}
	
	private void initPopupWindow() {
		View convertView = inflater.inflate(R.layout.download_popup_window, null);
		delView = (TextView) convertView
				.findViewById(R.id.delete_unfinishDownload);
		// The popup is a third of the screen wide, and the background drawable lets the outside
		// touches enabled below dismiss it.
		mPopupWindow = new PopupWindow(convertView, mScreenWidth / 3,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);

		delView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no running task, only the partial file under DOWNLOADPATH is deleted;
				// otherwise the task is aborted, and a paused task is resumed first.
				if (delDownload != null && delDownload.getRunable() == null) {
					File file = new File(Constants.DOWNLOADPATH
							+ delDownload.getFileName());
					if (file.exists()) {
						file.delete();
					}
				} else {
					if (delDownload.getRunable().getPause()) {
						delDownload.getRunable().myResume();
						delDownload.abortDownload();
					} else {
						delDownload.abortDownload();
					}
				}
				// The item is removed from the controller before the stored unfinished list is
				// rewritten, so the saved list no longer holds it; the activity then receives what
				// 2 with the item.
				Controller.getInstance().removeDownloadItem(delDownload);
				DownloadProviderWrapper.insertUnfinishDownload(mContext
						.getContentResolver(), Controller.getInstance()
						.getDownloadList());
				Message message = new Message();
				message.what = 2;
				message.obj = delDownload;
				DownloadsListActivity.mHandler.sendMessage(message);
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * Dismisses a showing popup so it can be shown again at the new row. The constructor always
	 * builds the popup, so the else branch runs only if mPopupWindow is null.
	 */
	private void getPopupWindowInstance() {
		if (null!= mPopupWindow) {
			mPopupWindow.dismiss();
		} else {
			initPopupWindow();
		}
		
	}

	@Override
	public int getGroupCount() {
		// There are always two groups, taken from heads whatever the size of allDownloads.
		return heads.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return allDownloads.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return heads[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return allDownloads.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// convertView is ignored, so a new header TextView is built on every call.
		TextView textView = getGenericView();
		textView.setText((String) getGroup(groupPosition));
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view;
		if (groupPosition == 0) {
			final DownloadItem objet = allDownloads.get(groupPosition).get(
					childPosition);

			// Rows are inflated fresh on every call rather than recycled, so the listeners and
			// tags below always start from this item's state.
			view = inflater.inflate(R.layout.download_row, null);

			// This message is sent on every bind of a row at 100, so the handler may get the same
			// item more than once; what stays at its default of 0.
			if (objet.getProgress() == 100) {
				Message message = new Message();
				message.obj = objet;
				DownloadsListActivity.mHandler.sendMessage(message);
			}

			ProgressBar mProgress = (ProgressBar) view
					.findViewById(R.id.DownloadRow_ProgressBar);

			final TextView fileName = (TextView) view
					.findViewById(R.id.DownloadRow_FileName);
			TextView mFileSize = (TextView) view
					.findViewById(R.id.DownloadRow_FielSize);
			ImageButton stopBtn = (ImageButton) view
					.findViewById(R.id.DownloadRow_StopBtn);

			if (mProgress != null) {
				mProgress.setIndeterminate(false);
				mProgress.setMax(100);
				mProgress.setProgress(objet.getProgress());
			}
			// The value from getmFileLength is shown unchanged with an "MB" suffix.
			mFileSize.setText(objet.getmFileLength() + "MB");
			if (!objet.isStaus()) {
				fileName.setText(objet.getFileName() + " (暂停)");
				stopBtn.setBackgroundResource(R.drawable.lk_download_icon_begin);
				// The button's tag records which icon is shown: true means downloading with the
				// pause icon, and false means paused with the start icon.
				stopBtn.setTag(false);
			} else {
				fileName.setText(objet.getFileName() + " (下载中)");
				stopBtn.setBackgroundResource(R.drawable.lk_download_icon_pause);
				stopBtn.setTag(true);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPopupWindowInstance();
					// The offset is measured from the row's left edge. On a 1080 px screen it is
					// 540 - 180 = 360, so the 360 px wide popup spans 360 to 720 and sits centred.
					mPopupWindow.showAsDropDown(v, mScreenWidth /2 - mScreenWidth /6, 0);
					delDownload = objet;
				}
			});
			stopBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An item whose status is false is started with startDownload. Pausing below
					// also sets the status to false, so the next click after a pause takes this
					// branch. The myResume branch runs only while the status is true and the tag
					// is false.
					if (!objet.isStaus()) {
						objet.startDownload();
						v.setTag(true);
						fileName.setText(String.format(mContext
								.getResources().getString(R.string.lk_downing),
								objet.getFileName()));
						v.setBackgroundResource(R.drawable.lk_download_icon_pause);
					} else {
						boolean s = (Boolean) v.getTag();
						if (s) {
							v.setTag(false);
							fileName.setText(String.format(mContext
									.getResources().getString(
											R.string.lk_pause), objet
									.getFileName()));
							v
									.setBackgroundResource(R.drawable.lk_download_icon_begin);
							objet.getRunable().myPause();
							objet.setStaus(false);
						} else {
							v.setTag(true);
							fileName.setText(String.format(mContext
									.getResources().getString(
											R.string.lk_downing), objet
									.getFileName()));
							v
									.setBackgroundResource(R.drawable.lk_download_icon_pause);
							objet.getRunable().myResume();
							objet.setStaus(true);
						}
					}
				}
			});
			// Registers this row's bar so that later progress updates reach the view now on
			// screen.
			mBarMap.put(objet, mProgress);
		} else {
			view = inflater.inflate(R.layout.download_row1, null);
			final DownloadItem download = allDownloads.get(groupPosition).get(
					childPosition);
			TextView fileNme = (TextView) view
					.findViewById(R.id.DownloadRow1_FileName);
			TextView fileSize = (TextView) view
					.findViewById(R.id.DownloadRow1_Size);
			ImageButton delBtn = (ImageButton) view
					.findViewById(R.id.DownloadRow1_StopBtn);
			fileNme.setText(String.format(mContext.getResources().getString(
					R.string.DownloadListActivity_Finished), download
					.getFileName()));
			fileSize.setText(download.getmFileLength() + "MB");
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the finished file with the Intent that ApplicationUtils.openFile
					// builds from its name.
					mContext.startActivity(ApplicationUtils.openFile(download
							.getFileName()));
				}
			});
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ApplicationUtils
							.showYesNoDialog(
									mContext,
									android.R.drawable.ic_dialog_alert,
									R.string.HistoryListActivity_MenuDelete,
									R.string.DownloadListActivity_DelDownloads,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											String str = DownloadProviderWrapper
													.deleteDownload(mContext
															.getContentResolver(),
															download);
											// Per the toasts below, "0" means success, "1" means
											// the record could not be deleted and "2" means a file
											// error; any other value shows nothing.
											if ("0".equals(str)) {
												Message message = new Message();
												// Only a successful delete tells the activity (what
												// 1) and cancels the item's notification.
												message.what = 1;
												DownloadsListActivity.mHandler
														.sendMessage(message);
												download.cancleNotification();
												Toast
														.makeText(mContext, "删除成功",
																2000).show();
											} else if ("1".equals(str)) {
												Toast
														.makeText(mContext,
																"删除下载记录失败", 2000)
														.show();
											} else if ("2".equals(str)) {
												Toast.makeText(mContext,
														"删除文件错误", 2000).show();
											}
										}
									});
				}
			});
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView getGenericView() {
		// The header is 45 dp high with 35 dp of left padding, both scaled by the display density;
		// at density 2 that is 90 px and 70 px.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * mContext
						.getResources().getDisplayMetrics().density));

		TextView textView = new TextView(mContext);
		textView.setLayoutParams(lp);
		textView.setTextColor(mContext.getResources().getColor(
				R.color.bookmarktext));
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding((int) (35 * mContext.getResources()
				.getDisplayMetrics().density), 0, 0, 0);
		textView.setBackgroundResource(R.drawable.buttons_bottom);
		return textView;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<DownloadItem, ProgressBar> getBarMap() {
		return mBarMap;
	}

	public List<List<DownloadItem>> getAllDownloads() {
		return allDownloads;
	}

	/**
	 * Only swaps the reference, so the caller must call notifyDataSetChanged for the list to
	 * redraw, and the new list must still have two groups.
	 */
	public void setAllDownloads(List<List<DownloadItem>> allDownloads) {
		this.allDownloads = allDownloads;
	}
}
