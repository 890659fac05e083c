/*
 * Static helpers with no shared state; each builds an intent, dialog, clipboard entry or state
 * check from its arguments and the platform.
 */
package com.dalrarel.browser.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalrarel.browser.R;

import java.io.File;

/**
 * UI helpers shared by the activities: share, clipboard, confirmation dialog, opening downloaded
 * files and the storage card check.
 */
public class ApplicationUtils {

	public static int getApplicationVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 signals that the package lookup threw.
		return -1;
	}

	/**
	 * 分享网页：标题作为主题，网址作为内容
	 */
	public static void sharePage(Context context, String title, String url) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		// Wrapped in a chooser titled with Commons_Share, so the user picks the target app each
		// time.
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.Commons_Share)));
	}

	public static void copyTextToClipboard(Context context, String text, String toastMessage) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text doubles as the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		// A null toastMessage copies silently.
		if (toastMessage != null) {
			Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null onYes makes Yes only close the dialog, just as No does.
	 */
	public static void showYesNoDialog(Context context, int icon, int title, int message, DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.Commons_Yes, onYes)
				.setNegativeButton(R.string.Commons_No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	/**
	 * The view intent for a file of the download folder, typed by its extension.
	 */
	public static Intent openFile(String fileName) {
		File file = new File(Constants.DOWNLOADPATH, fileName);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the returned intent be started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		return intent;
	}

	/**
	 * @param needWrite true when the card must be writable, false when reading is enough
	 * @return whether the storage card is there
	 */
	public static boolean checkCardState(Context context, boolean needWrite) {
		String state = Environment.getExternalStorageState();
		// Mounted passes either way; mounted read-only passes only when needWrite is false; any
		// other state fails.
		return Environment.MEDIA_MOUNTED.equals(state)
				|| (!needWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}
}
