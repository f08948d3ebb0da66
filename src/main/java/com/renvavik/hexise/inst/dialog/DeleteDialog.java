/*
 * Asks the user to confirm deleting a list of apps, showing each AppInfo's text and icon in a list
 * under a confirmation message. The caller supplies the list and the listener for OK. Cancel has
 * no listener and just closes the dialog. The content is inflated in onCreate, and the adapter
 * keeps a holder for each row so binding does not search the row again.
 */
package com.renvavik.hexise.inst.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvavik.hexise.inst.R;
import com.renvavik.hexise.inst.core.AppInfo;
import com.renvavik.hexise.inst.core.POJOListAdapter;

import java.util.List;

public class DeleteDialog extends AlertDialog {

	/**
	 * The caller's list is handed to the adapter as it stands, and rows follow its order.
	 */
	private List<AppInfo> infos;
	
	private POJOListAdapter<AppInfo> adapter;
	
	public DeleteDialog(Context context, List<AppInfo> infos, OnClickListener listener) {
		super(context);

		this.infos = infos;
		
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), listener);
		// A null listener still lets the button close the dialog, because AlertDialog buttons
		// dismiss after any click handling.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
		
	}

	protected void onCreate(Bundle savedInstanceState) {
		View view = createContents();
		view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT));
		this.setView(view);
		this.setTitle(R.string.delete);
		super.onCreate(savedInstanceState);
	}

	private View createContents() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.text_list, null, false);

		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(R.string.deleteConfirm);
		
		ListView entryList = (ListView) view.findViewById(R.id.entryList);

		adapter = new POJOListAdapter<AppInfo>(getContext(), R.layout.list_entry, infos) {

			@Override
			protected void bindView(View view, Context context, AppInfo appInfo) {
				// newView attached this holder, so the name and icon views are not looked up again
				// on each bind.
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				viewHolder.nameText.setText(appInfo.toString());
				viewHolder.iconView.setImageDrawable(appInfo.icon);
			}

			@Override
			protected View newView(ViewGroup parent, int position) {
				// The base class creates the row. The holder caching its name and icon views goes
				// into the row's tag for bindView to read.
				View view = super.newView(parent, position);
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.nameText = (TextView) view.findViewById(R.id.name);
				viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
				view.setTag(viewHolder);
				return view;
			}

			final class ViewHolder {
				TextView nameText;
				ImageView iconView;
			}
		};

		entryList.setAdapter(adapter);
		// A null divider removes the lines between rows.
		entryList.setDivider(null);
		
		return view;
	}
}
