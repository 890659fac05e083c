package com.dalrarel.browser.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog builder of the app's screens.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	/**
	 * Behaves exactly as AlertDialog.Builder, since nothing is overridden.
	 */
	public CustomAlertDialogBuilder(Context context) {
		super(context);
	}
}
