/*
 * Configures the platform ProgressDialog once in its constructor, so callers only show and dismiss
 * it; it never reports an amount of progress.
 */
package com.renvavik.hexise.inst.dialog;

import android.content.Context;

import com.renvavik.hexise.inst.R;

/**
 * The waiting dialog shown while files are deleted and while the cached list is read: an
 * indeterminate spinner with the loading text.
 */
public class DummyProgressDialog extends android.app.ProgressDialog {

	public DummyProgressDialog(Context context) {
		super(context);

		setIndeterminate(true);
		// Back and outside touches cannot close it; the task that showed it dismisses it.
		setCancelable(false);
		setMessage(context.getText(R.string.loading));
	}
}
