package com.renlalia.widget;

import android.app.ProgressDialog;
import android.content.Context;

/** A horizontal progress dialog, which the download thread moves. */
public class ProgressBarDialog extends ProgressDialog {

	public ProgressBarDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}
}
