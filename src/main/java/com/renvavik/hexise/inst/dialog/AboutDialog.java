/*
 * Shows an about box whose title and version line come from the package info of
 * Constants.FULL_PACKAGE_NAME, plus two buttons. The positive button passes that package name to
 * Utils.openInMarket, and the negative one opens a fixed search address. The constructor only
 * wires up the buttons. onCreate builds the content, and createContents has to run before the
 * title is set because it fills in appName.
 */
package com.renvavik.hexise.inst.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvavik.hexise.inst.R;
import com.renvavik.hexise.inst.core.Constants;
import com.renvavik.hexise.inst.core.Utils;

public class AboutDialog extends AlertDialog {

	/**
	 * Filled in by createContents from the package's application label, and read only when
	 * onCreate builds the title.
	 */
	private String appName;
	
	public AboutDialog(Context context) {
		super(context);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.rate), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.openInMarket(getContext(), Constants.FULL_PACKAGE_NAME);
			}
		});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.more), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Builds a view intent for the fixed search address and starts it from the
				// dialog's context.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri
						.parse("http://market.android.com/search?q=pub:\"Acme Apps\"");
				goToMarket.setData(uri);

				getContext().startActivity(goToMarket);
			}
		});

	}

	protected void onCreate(Bundle savedInstanceState) {
		View view = createContents();
		// Full width, with the height following the content.
		view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT));
		this.setView(view);
		this.setTitle("About " + appName);
		// The view and title are set before super.onCreate, which installs the dialog content from
		// them.
		super.onCreate(savedInstanceState);
	}
	
	protected View createContents() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.about, null, false);
		
		TextView versionText = (TextView) view.findViewById(R.id.versionText);
		
		PackageInfo info;
		try {
			// Flags of 0 ask only for the basic package info. If the package is missing,
			// NameNotFoundException is logged and neither the version text nor appName is set.
			info = getContext().getPackageManager().getPackageInfo(Constants.FULL_PACKAGE_NAME, 0);
			appName = getContext().getPackageManager().getApplicationLabel(info.applicationInfo).toString();
			
			versionText.setText("Ver. " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Constants.TAG, "package not found");
		}
		
		return view;
	}
}
