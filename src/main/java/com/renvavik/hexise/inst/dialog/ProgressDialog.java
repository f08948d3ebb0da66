/*
 * Shows progress in two phases. The first is a scan view that shows the current folder, and the
 * second is a load view with a bar, a count and a percentage. The views are looked up in onCreate,
 * which runs on the first show, so every update method must come after show. show resets to the
 * scan phase. startProgress switches to the load phase and zeroes the counters, and each
 * progressApp call advances by one.
 */
package com.renvavik.hexise.inst.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvavik.hexise.inst.R;

public class ProgressDialog extends AlertDialog {

	private View scanView;
	private View loadView;
	
	private TextView folderView;
	private TextView statusView;
	private TextView percentageView;
	private TextView progressDescView;
	
	private TextView appNameView;
	private ProgressBar progress;
	
	/**
	 * max is set by startProgress, and index counts the progressApp calls made since then.
	 */
	private int max;
	private int index;
	
	public ProgressDialog(Context context) {
		super(context);
		
		// The back key cannot cancel it, so the caller has to dismiss it.
		this.setCancelable(false);
		
	}

	protected void onCreate(Bundle savedInstanceState) {
		View view = createContents();
		view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT));
		this.setView(view);
		this.setTitle(R.string.loading);
		super.onCreate(savedInstanceState);
	}
	
	private View createContents() {

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.progress, null, false);
		
		scanView = view.findViewById(R.id.scan);
		loadView = view.findViewById(R.id.load);
		
		folderView = (TextView) view.findViewById(R.id.folder);
		percentageView = (TextView) view.findViewById(R.id.percentage);
		statusView = (TextView) view.findViewById(R.id.status);
		appNameView = (TextView) view.findViewById(R.id.name);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		progressDescView = (TextView) view.findViewById(R.id.progressDesc);
		
		return view;
	}
	
	@Override
	public void show() {
		super.show();
		
		// Runs after super.show because the first show runs onCreate, which assigns the views used
		// here.
		prepareContents();
	}
	
	private void prepareContents() {
		loadView.setVisibility(View.GONE);
		scanView.setVisibility(View.VISIBLE);
		folderView.setText("");
	}
	
	public void scanFolder(String folder) {
		folderView.setText(folder);
	}
	
	public void startProgress(int max, int textResId) {
		index = 0;
		this.max = max;
		percentageView.setText("0%");
		statusView.setText("0/" + max);
		progress.setMax(max);
		progress.setProgress(0);
		appNameView.setText("");
		this.progressDescView.setText(textResId);
		
		scanView.setVisibility(View.GONE);
		loadView.setVisibility(View.VISIBLE);
	}
	
	public void progressApp(String appName) {
		index++;
		
		// A null name keeps the previous name on screen but still counts the step.
		if(appName != null)
			appNameView.setText(appName);
		
		// Integer division rounds down, so index 3 of max 8 gives 300/8 = 37%. A max of 0 gives 0
		// instead of dividing by zero.
		int percentage = max == 0 ? 0 : index * 100 / max;
		percentageView.setText(percentage + "%");
		statusView.setText(index + "/" + max);
		
		// The bar's max equals max, so the bar is full once index reaches max.
		progress.incrementProgressBy(1);
	}
}
