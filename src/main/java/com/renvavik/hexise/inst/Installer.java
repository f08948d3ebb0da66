/*
 * Finds APK archives on external storage, shows them in a checkable, searchable list, and lets the
 * user install, delete, share or look up each one. On the first resume it either runs scanApps,
 * which reads each archive's package info, sorts the results, caches them in the database and sets
 * a preference flag, or runs loadApps to read the cached rows. Both paths end in refresh, which
 * replaces the list and reapplies the search text. Three lists share state: appInfos holds
 * everything, the adapter holds the shown and possibly filtered items, and checkedApps holds the
 * selection that drives the buttons through refreshButtonStatus. A batch install launches one
 * installer activity at a time and continues in onActivityResult.
 */
package com.renvavik.hexise.inst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.renvavik.hexise.inst.core.AppInfo;
import com.renvavik.hexise.inst.core.Constants;
import com.renvavik.hexise.inst.core.POJOListAdapter;
import com.renvavik.hexise.inst.core.Utils;
import com.renvavik.hexise.inst.db.AppDAO;
import com.renvavik.hexise.inst.db.InstDBHelper;
import com.renvavik.hexise.inst.dialog.AboutDialog;
import com.renvavik.hexise.inst.dialog.DeleteDialog;
import com.renvavik.hexise.inst.dialog.DummyProgressDialog;
import com.renvavik.hexise.inst.dialog.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Installer extends Activity implements OnClickListener
{
    private TextView clearBtn;
    private TextView deleteBtn;
    private TextView installBtn;
    private TextView selectBtn;
    private EditText searchText;
    private ListView listView;
    /**
     * Full list from the last scan or load. refresh replaces it as a whole, while the adapter may
     * show only a filtered subset of it.
     */
    private List<AppInfo> appInfos = Collections.emptyList();
    /**
     * Item last long-pressed. onCreateContextMenu and onContextItemSelected both act on it.
     */
    private AppInfo selection;

    private POJOListAdapter<AppInfo> adapter;

    /**
     * Current scan task, kept so the progress dialog's cancel listener can reach it.
     */
    private AsyncTask<Void, String, List<AppInfo>> asyncTask;
    private ProgressDialog progressDialog = null;
    private AdView adView;

    /**
     * Set after the first load in onResume so that later resumes keep the current list instead of
     * reloading.
     */
    private boolean initialized = false;
    private SQLiteOpenHelper helper;
    /**
     * Checked items. Rows, buttons, install and delete all read this list, and iterateInstall
     * installs in its order.
     */
    private List<AppInfo> checkedApps = new ArrayList<AppInfo>();
    /**
     * Index in checkedApps of the next archive to install. It returns to 0 once a walk passes the
     * end.
     */
    private int installIndex = 0;
    private DummyProgressDialog dummyDialog = null;

    /**
     * Results for REQUEST_INSTALL continue the batch in onActivityResult. Results for
     * REQUEST_INSTALL_SINGLE are not matched there, so a context-menu install leaves the batch
     * where it is.
     */
    private static final int REQUEST_INSTALL = 0;
    private static final int REQUEST_INSTALL_SINGLE = 1;

    private static final int DIALOG_ABOUT = 0;
    private static final int MENU_REFRESH = 0;
    private static final int MENU_SORT = 1;

    private static final int MENU_ABOUT = 2;

    /**
     * Context menu item ids, matched in onContextItemSelected.
     */
    private static final int INSTALL_ID = 0;
    private static final int DELETE_ID = 1;
    private static final int SEND_ID = 2;
    private static final int MARKET_ID = 3;

    /**
     * Sort type chosen in the sort dialog but not yet saved. changeSort compares it with the
     * stored preference.
     */
    private int temp_sort_type = Utils.TYPE_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	setContentView(R.layout.main_screen);

	final String sdcardState = Environment.getExternalStorageState();
	// Without mounted storage there is nothing to scan, so the activity finishes before the
	// helper, views or adapter are set up.
	if (!Environment.MEDIA_MOUNTED.equals(sdcardState))
	{
	    Toast.makeText(this, R.string.noSDCard, Toast.LENGTH_LONG).show();
	    finish();
	}
	else
	{
	    // Database helper used by getAppDAO and closed in onDestroy.
	    this.helper = new InstDBHelper(this);
	    clearBtn = (TextView) findViewById(R.id.clearBtn);
	    clearBtn.setOnClickListener(this);

	    deleteBtn = (TextView) findViewById(R.id.deleteBtn);
	    deleteBtn.setOnClickListener(this);

	    installBtn = (TextView) findViewById(R.id.installBtn);
	    installBtn.setOnClickListener(this);

	    selectBtn = (TextView) findViewById(R.id.selectBtn);
	    selectBtn.setOnClickListener(this);

	    listView = (ListView) findViewById(R.id.entryList);
	    listView.setFastScrollEnabled(true);
	    final TextView empty = (TextView) findViewById(R.id.empty);
	    listView.setEmptyView(empty);
	    // Kept blank so no "no APK" text flashes before the first load. refresh sets the real
	    // message.
	    empty.setText("");

	    registerForContextMenu(listView);

	    adapter = new POJOListAdapter<AppInfo>(this, R.layout.entry,
		    this.appInfos)
	    {

		// Rows are recycled, so the check image is set in both branches; otherwise a reused row
		// would keep the previous item's mark.
		@Override
		protected void bindView(final View view, final Context context,
			final AppInfo pojo)
		{
		    final ViewHolder holder = (ViewHolder) view.getTag();
		    holder.sizeText.setText(pojo.size);
		    holder.pathText.setText(pojo.path);
		    holder.nameText.setText(pojo.toString());
		    holder.dateText.setText(pojo.date);

		    if (pojo.icon != null)
			holder.iconView.setImageDrawable(pojo.icon);

		    if (checkedApps.contains(pojo))
		    {
			holder.checkView.setImageResource(R.drawable.check);
		    }
		    else
		    {
			holder.checkView.setImageResource(R.drawable.uncheck);
		    }
		}

		// Builds a row once and caches its child views in the tag, so bindView avoids repeated
		// lookups.
		@Override
		protected View newView(final ViewGroup parent, final int position)
		{
		    final View view = super.newView(parent, position);
		    final ViewHolder holder = new ViewHolder();
		    holder.nameText = (TextView) view.findViewById(R.id.name);
		    holder.pathText = (TextView) view.findViewById(R.id.path);
		    holder.sizeText = (TextView) view.findViewById(R.id.size);
		    holder.dateText = (TextView) view.findViewById(R.id.date);
		    holder.iconView = (ImageView) view.findViewById(R.id.icon);
		    holder.checkView = (ImageView) view.findViewById(R.id.check);
		    view.setTag(holder);

		    return view;
		}

		class ViewHolder
		{
		    TextView nameText;
		    TextView pathText;
		    TextView sizeText;
		    TextView dateText;
		    ImageView iconView;
		    ImageView checkView;
		}
	    };
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new OnItemClickListener()
	    {

		@Override
		public void onItemClick(final AdapterView<?> parent,
			final View view, final int position, final long id)
		{
		    // Toggles membership in checkedApps and changes only the tapped row's image instead of
		    // redrawing the whole list.
		    final AppInfo app = adapter.getItem(position);
		    if (app != null)
		    {
			final ImageView img = (ImageView) view
				.findViewById(R.id.check);
			if (checkedApps.contains(app))
			{
			    checkedApps.remove(app);
			    img.setImageResource(R.drawable.uncheck);
			}
			else
			{
			    checkedApps.add(app);
			    img.setImageResource(R.drawable.check);
			}
		    }
		    refreshButtonStatus();
		}
	    });
	    listView.setOnItemLongClickListener(new OnItemLongClickListener()
	    {

		@Override
		public boolean onItemLongClick(final AdapterView<?> parent,
			final View view, final int position, final long id)
		{
		    // Stores the item for the context menu callbacks. Returning true consumes the long
		    // press, so no ordinary click toggles the check as well.
		    selection = adapter.getItem(position);
		    openContextMenu(parent);
		    return true;
		}
	    });

	    searchText = (EditText) findViewById(R.id.searchText);
	    searchText.addTextChangedListener(new TextWatcher()
	    {

		public void afterTextChanged(final Editable s)
		{
		    final String value = s.toString();
		    // Empty text shows the full list again; any other text shows a filtered copy.
		    if (value.length() == 0)
		    {
			adapter.setInput(appInfos);
		    }
		    else
		    {
			adapter.setInput(filterAppInfos(value));
		    }
		    adapter.notifyDataSetChanged();
		    refreshButtonStatus();
		}

		public void beforeTextChanged(final CharSequence s,
			final int start, final int count, final int after)
		{
		}

		public void onTextChanged(final CharSequence s, final int start,
			final int before, final int count)
		{
		}

		// Case-insensitive substring match on the name: "map" matches "Maps Lite". Items that are
		// filtered out are also unchecked, so delete and install never act on hidden rows.
		private List<AppInfo> filterAppInfos(final String value)
		{
		    final List<AppInfo> result = new ArrayList<AppInfo>();
		    for (final AppInfo appInfo : appInfos)
		    {
			if (appInfo.name.toLowerCase()
				.contains(value.toLowerCase()))
			{
			    result.add(appInfo);
			}
			else
			{
			    checkedApps.remove(appInfo);
			}
		    }
		    return result;
		}
	    });

	    adView = new AdView(Installer.this, AdSize.BANNER,
		    "YOUR_AD_UNIT_ID");

            LayoutParams param = new LayoutParams(
                    LayoutParams.FILL_PARENT, 
                    LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(param);
            
            adView.setGravity(Gravity.CENTER);

	    final LinearLayout layout = (LinearLayout) findViewById(R.id.main);
	    layout.addView(adView);

	    // Nothing is checked and the search text is empty at this point, so clear, delete and
	    // install start disabled.
	    refreshButtonStatus();
	}
    }

    public void onClick(final View v)
    {
	switch (v.getId())
	{
	    case R.id.clearBtn:
	    {
		searchText.setText(null);
		break;
	    }
	    case R.id.deleteBtn:
	    {
		// Passes a copy because the delete task removes each item from checkedApps while looping
		// over the list it was given. Passing checkedApps itself would change that list during the
		// loop.
		final List<AppInfo> deletedInfos = new ArrayList<AppInfo>();
		deletedInfos.addAll(checkedApps);
		deleteAPK(deletedInfos);
		break;
	    }
	    case R.id.installBtn:
	    {
		iterateInstall();
		break;
	    }
	    case R.id.selectBtn:
	    {
		// Toggles the selection: if anything is checked, everything is cleared; if nothing is,
		// every shown item is checked, so an active search limits "select all" to the matches.
		if (checkedApps.size() > 0)
		    checkedApps.clear();
		else
		{
		    for (final AppInfo appInfo : adapter.getItems())
			checkedApps.add(appInfo);
		}
		adapter.notifyDataSetChanged();

		break;
	    }
	}
	// Runs after every button so that clear, delete, install and the select label match the new
	// state.
	refreshButtonStatus();
    }

    @Override
    protected void onActivityResult(final int requestCode,
	    final int resultCode, final Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);

	switch (requestCode)
	{
	    case REQUEST_INSTALL:
	    {
		// Each returned install, whatever its result code, launches the next checked archive.
		iterateInstall();
		break;
	    }
	}
    }

    private void refreshButtonStatus()
    {
	// The clear button is enabled only while there is search text. Delete and install need at
	// least one check.
	this.setButtonEnabled(clearBtn, searchText.getText().length() > 0);

	final int count = checkedApps.size();
	this.setButtonEnabled(deleteBtn, count > 0);
	this.setButtonEnabled(installBtn, count > 0);

	if (count == 0)
	    selectBtn.setText(R.string.select);
	else
	    selectBtn.setText(R.string.deselect);
    }

    private void setButtonEnabled(final TextView button, final boolean enabled)
    {
	button.setEnabled(enabled);
	button.setTextColor(enabled ? Color.WHITE : Color.DKGRAY);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
	    final ContextMenu.ContextMenuInfo menuInfo)
    {

	// The menu is built only when a long-pressed item is stored. The header shows that item's name
	// and icon.
	if (selection != null)
	{
	    final LayoutInflater inflater = (LayoutInflater) this
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View view = inflater.inflate(R.layout.menu_title, null, false);
	    final TextView nameView = (TextView) view.findViewById(R.id.name);
	    nameView.setText(selection.toString());

	    final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
	    iconView.setImageDrawable(selection.icon);

	    menu.setHeaderView(view);

	    menu.add(0, INSTALL_ID, 0, R.string.install);
	    menu.add(0, DELETE_ID, 1, R.string.delete);
	    menu.add(0, SEND_ID, 2, R.string.send);
	    menu.add(0, MARKET_ID, 3, R.string.market);
	}
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
	if (selection != null)
	{
	    switch (item.getItemId())
	    {
		case INSTALL_ID:
		{
		    // Uses its own request code so its result does not advance the batch index.
		    installAPK(selection.path, REQUEST_INSTALL_SINGLE);
		    break;
		}
		case DELETE_ID:
		{
		    final List<AppInfo> deletedInfos = new ArrayList<AppInfo>();
		    deletedInfos.add(selection);
		    deleteAPK(deletedInfos);
		    break;
		}
		case SEND_ID:
		{
		    final File selectedFile = new File(selection.path);
		    final Uri uri = Uri.fromFile(selectedFile);
		    final Intent emailIntent = new Intent(
			    Intent.ACTION_SEND);
		    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

		    // Looks up a MIME type from the extension. If the platform map has none, it falls back
		    // to "application/" plus the extension, so "xyz" becomes "application/xyz".
		    final String ext = Utils.getFileExtension(selectedFile);
		    String mime_type = MimeTypeMap.getSingleton()
			    .getMimeTypeFromExtension(ext);

		    if (mime_type == null)
			mime_type = "application/" + ext;

		    emailIntent.setType(mime_type);
		    startActivity(Intent.createChooser(emailIntent,
			    getText(R.string.sendUsing)));
		    break;
		}
		case MARKET_ID:
		{
		    final String pkgName = selection.packageName;
		    // Only archives whose package name was read can be opened in the store.
		    if (pkgName != null)
		    {
			Utils.openInMarket(this, pkgName);
		    }
		    break;
		}

	    }
	}
	// Returns false whichever item was chosen.
	return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
	super.onCreateOptionsMenu(menu);
	// The incrementing order puts the items as refresh, sort, about.
	int order = 0;
	menu.add(0, MENU_REFRESH, order++, R.string.refresh).setIcon(
		R.drawable.refresh);
	menu.add(0, MENU_SORT, order++, R.string.sort).setIcon(R.drawable.sort);
	menu.add(0, MENU_ABOUT, order++, R.string.about).setIcon(
		R.drawable.info);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
	switch (item.getItemId())
	{
	    case MENU_REFRESH:
	    {
		// A manual rescan has a cancelable progress dialog, unlike the first scan from onResume.
		scanApps(true);
		break;
	    }
	    case MENU_SORT:
	    {
		final int sort_type = PreferenceManager
			.getDefaultSharedPreferences(this).getInt(Constants.PREF_SORT_TYPE, Utils.TYPE_NAME);
		// Seeds the pending type with the stored one, so pressing a direction without touching the
		// list keeps the type and only changes the direction.
		temp_sort_type = sort_type;

		final Dialog dialog = new AlertDialog.Builder(Installer.this)
			.setTitle(R.string.sortBy)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setSingleChoiceItems(R.array.sort_types, sort_type,
				new DialogInterface.OnClickListener()
				{

				    public void onClick(
					    final DialogInterface dialog,
					    final int which)
				    {
					temp_sort_type = which;
				    }
				})
			.setPositiveButton(R.string.ascending,
				new DialogInterface.OnClickListener()
				{
				    public void onClick(
					    final DialogInterface dialog,
					    final int whichButton)
				    {
					// The positive button means ascending and the negative button descending; both
					// save the pending type via changeSort.
					changeSort(true);
				    }
				})
			.setNegativeButton(R.string.descending,
				new DialogInterface.OnClickListener()
				{
				    public void onClick(
					    final DialogInterface dialog,
					    final int whichButton)
				    {
					changeSort(false);
				    }
				}).create();
		dialog.show();
		break;
	    }
	    case MENU_ABOUT:
	    {
		showDialog(DIALOG_ABOUT);
		break;
	    }
	}
	return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
	return id == DIALOG_ABOUT ? new AboutDialog(this) : super.onCreateDialog(id);
    }

    /**
     * Writes the type and direction only when they differ from the stored preferences, and
     * re-sorts only if one of them changed. For example, with name ascending stored, picking name
     * again and pressing descending saves only the direction and re-sorts.
     */
    private void changeSort(final boolean new_sort_ascend)
    {
	boolean changed = false;
	final int sort_type = PreferenceManager.getDefaultSharedPreferences(
		this).getInt(Constants.PREF_SORT_TYPE, Utils.TYPE_NAME);

	final boolean old_sort_ascend = PreferenceManager
		.getDefaultSharedPreferences(this).getBoolean(Constants.PREF_SORT_ASCEND, true);

	if (temp_sort_type != sort_type)
	{
	    PreferenceManager.getDefaultSharedPreferences(this).edit()
		    .putInt(Constants.PREF_SORT_TYPE, temp_sort_type).commit();
	    changed = true;
	}

	if (old_sort_ascend != new_sort_ascend)
	{
	    PreferenceManager.getDefaultSharedPreferences(this).edit()
		    .putBoolean(Constants.PREF_SORT_ASCEND, new_sort_ascend).commit();
	    changed = true;
	}

	if (changed)
	{
	    final Comparator<AppInfo> comparator = Utils.getComparator(
		    temp_sort_type, new_sort_ascend);

	    // The same comparator keeps the full list, the install order of checked items and the
	    // shown list consistent.
	    Collections.sort(appInfos, comparator);
	    Collections.sort(checkedApps, comparator);
	    // The shown list may be a search result, which is sorted in place so the filter stays.
	    Collections.sort(adapter.getItems(), comparator);
	    adapter.notifyDataSetChanged();
	}
    }

    private void deleteAPK(final List<AppInfo> infos)
    {
	new DeleteDialog(Installer.this, infos, new DialogInterface.OnClickListener()
	{

	    public void onClick(final DialogInterface dialog, final int which)
	    {
		// Deletion runs off the UI thread after the user confirms in the dialog.
		new AsyncTask<Void, Void, Void>()
		{

		    @Override
		    protected Void doInBackground(final Void... params)
		    {
			for (final AppInfo appInfo : infos)
			{
			    final File f = new File(appInfo.path);
			    // The delete result is not checked; every item is removed from the lists
			    // afterwards regardless.
			    f.delete();
			}
			return null;
		    }

		    @Override
		    protected void onPreExecute()
		    {
			super.onPreExecute();
			// One dummy dialog is created lazily and shared by deleteAPK and loadApps.
			if (dummyDialog == null)
			    dummyDialog = new DummyProgressDialog(Installer.this);
			dummyDialog.show();
		    }

		    @Override
		    protected void onPostExecute(final Void result)
		    {
			super.onPostExecute(result);

			// Runs on the UI thread. When no filter is active the adapter's items may be appInfos
			// itself, in which case the second remove finds nothing more to remove.
			for (final AppInfo appInfo : infos)
			{
			    adapter.getItems().remove(appInfo);
			    appInfos.remove(appInfo);
			    checkedApps.remove(appInfo);
			}
			adapter.notifyDataSetChanged();
			refreshButtonStatus();

			if (dummyDialog != null && dummyDialog.isShowing())
			    dummyDialog.dismiss();
		    }
		}.execute();
	    }
	}).show();
    }

    private void installAPK(final String path, final int requestCode)
    {
	// Hands the file to the platform installer with the APK MIME type. Using
	// startActivityForResult makes onActivityResult hear of the return under requestCode.
	final Uri packageURI = Uri.fromFile(new File(path));
	final Intent install = new Intent(Intent.ACTION_VIEW, packageURI);
	install.setDataAndType(packageURI, "application/vnd.android.package-archive");
	startActivityForResult(install, requestCode);
    }

    private void iterateInstall()
    {
	// Each call launches one install and advances the index. With two items checked, calls at
	// index 0 and 1 launch both, and the third call resets the index to 0 and launches nothing.
	if (checkedApps.size() > installIndex)
	{
	    installAPK(checkedApps.get(installIndex).path, REQUEST_INSTALL);
	    installIndex++;
	}
	else
	{
	    installIndex = 0;
	}
    }

    @Override
    protected void onResume()
    {
	super.onResume();

	// A new ad request is made on every resume.
	if (adView != null)
	{
	    final AdRequest request = new AdRequest();
	    adView.loadAd(request);
	}

	// Only on the first resume with an empty list. The cache flag decides between a full scan
	// without cancel and a cached load.
	if (!initialized && appInfos.size() == 0)
	{
	    final boolean dbInit = PreferenceManager
		    .getDefaultSharedPreferences(this)
		    .getBoolean(Constants.PREF_DB_INITIALIZED, false);
	    if (!dbInit)
		scanApps(false);
	    else
		loadApps();

	    initialized = true;
	}
    }

    private void loadApps()
    {
	new AsyncTask<Void, Void, List<AppInfo>>()
	{

	    @Override
	    protected List<AppInfo> doInBackground(final Void... params)
	    {
		// Reads the cached rows and sorts them by the stored sort preferences off the UI thread.
		final List<AppInfo> apps = getAppDAO().queryApps(Installer.this);
		final Comparator<AppInfo> comparator = Utils
			.getComparator(Installer.this);
		Collections.sort(apps, comparator);
		return apps;
	    }

	    @Override
	    protected void onPreExecute()
	    {
		super.onPreExecute();
		if (dummyDialog == null)
		    dummyDialog = new DummyProgressDialog(Installer.this);
		dummyDialog.show();
	    }

	    @Override
	    protected void onPostExecute(final List<AppInfo> result)
	    {
		super.onPostExecute(result);
		refresh(result);

		if (dummyDialog != null && dummyDialog.isShowing())
		    dummyDialog.dismiss();
	    }

	}.execute();

    }

    /**
     * Progress values are encoded by count: 1 is a folder being scanned, 2 carries the archive
     * count, 3 names a parsed app, and 4 carries the count for caching.
     */
    private void scanApps(final boolean cancelable)
    {
	asyncTask = new AsyncTask<Void, String, List<AppInfo>>()
	{

	    @Override
	    protected List<AppInfo> doInBackground(final Void... params)
	    {
		final List<File> apkFiles = new ArrayList<File>();
		filterAPKFiles(Environment.getExternalStorageDirectory(), apkFiles);
		// Two values start the loading progress bar with the number of archives found.
		publishProgress(null, Integer.toString(apkFiles.size()));

		final Set<String> notifyList = new HashSet<String>();
		final List<AppInfo> appInfos = new ArrayList<AppInfo>();

		for (final File apkFile : apkFiles)
		{
		    if (isCancelled())
			return appInfos;

		    AppInfo app = null;
		    final String archiveFilePath = apkFile.getPath();
		    try
		    {
			final PackageInfo info = getPackageManager()
				.getPackageArchiveInfo(archiveFilePath, 0);
			// Points the application info at the archive so the label and icon lookups read
			// resources from that file.
			info.applicationInfo.sourceDir = archiveFilePath;
			info.applicationInfo.publicSourceDir = archiveFilePath;
			final String appName = getPackageManager()
				.getApplicationLabel(info.applicationInfo)
				.toString();
			final long size = apkFile.length();
			final String sizeStr = Utils.lengthToSize(size);

			final Drawable icon = Utils.getApplicationIcon(
				Installer.this, info.applicationInfo);
			final long lastModifiedTime = apkFile.lastModified();
			final String date = Utils
				.getDateFormat(
					getContentResolver())
				.format(new Date(lastModifiedTime));
			app = new AppInfo(appName, info.packageName,
				info.versionName, sizeStr, size,
				archiveFilePath, icon, date, lastModifiedTime);
			appInfos.add(app);
		    }
		    catch (final Throwable t)
		    {
			Log.e("com.example.inst",
				"Error when read archive file: "
					+ apkFile.getPath(), t);
		    }

		    // Advances progress once per path. A failed file still counts, with a null name.
		    if (!notifyList.contains(apkFile.getPath()))
		    {
			publishProgress(null, null, app == null ? null
				: app.toString());
			notifyList.add(apkFile.getPath());
		    }
		}

		final Comparator<AppInfo> comparator = Utils
			.getComparator(Installer.this);
		Collections.sort(appInfos, comparator);

		// The cache is rewritten only after a complete scan, so cancelling keeps the previous rows
		// and the flag unchanged.
		if (!isCancelled())
		{
		    getAppDAO().deleteAll();
		    // Four values make the dialog non-cancelable while the database is emptied and
		    // refilled.
		    publishProgress(null, null, null,
			    Integer.toString(appInfos.size()));
		    for (final AppInfo appInfo : appInfos)
		    {
			getAppDAO().addApp(appInfo);
			publishProgress(null, null, appInfo.toString());
		    }

		    PreferenceManager.getDefaultSharedPreferences(Installer.this)
			    .edit().putBoolean(Constants.PREF_DB_INITIALIZED, true).commit();
		}

		return appInfos;
	    }

	    // Depth-first walk that publishes each folder and stops descending once the task is
	    // cancelled. Unreadable folders, for which listFiles gives null, are skipped.
	    private void filterAPKFiles(final File parent,
		    final List<File> result)
	    {
		if (!isCancelled())
		{
		    publishProgress(parent.getPath());

		    final File[] files = parent.listFiles();
		    if (files != null)
			for (final File f : files)
			{
			    // Links are skipped so that a link to a parent folder cannot cause endless
			    // recursion or duplicate entries.
			    if (!isLinkedFile(f))
			    {
				if (f.isDirectory())
				{
				    filterAPKFiles(f, result);
				}
				else if (f.getName().endsWith(".apk"))
				{
				    result.add(f);
				}
			    }
			}
		}
	    }

	    private boolean isLinkedFile(final File f)
	    {
		boolean result = false;
		try
		{
		    // A file counts as linked when its path differs from its canonical path. If resolving
		    // the path fails, it is treated as not linked.
		    result = !f.getPath().equals(f.getCanonicalPath());
		}
		catch (final IOException e)
		{
		}

		return result;
	    }

	    @Override
	    protected void onPreExecute()
	    {
		super.onPreExecute();
		// The dialog is created once and reused. Its cancel listener reads the asyncTask field,
		// which each scan reassigns.
		if (progressDialog == null)
		{
		    progressDialog = new ProgressDialog(Installer.this);
		    progressDialog
			    .setOnCancelListener(new DialogInterface.OnCancelListener()
			    {

				public void onCancel(
					final DialogInterface dialog)
				{
				    if (asyncTask != null
					    && asyncTask.getStatus() == Status.RUNNING)
					asyncTask.cancel(true);
				}
			    });
		}
		// Set on every scan because the reused dialog may still hold the setting from the previous
		// run or from the caching phase.
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	    }

	    @Override
	    protected void onPostExecute(final List<AppInfo> result)
	    {
		super.onPostExecute(result);
		refresh(result);
		if (progressDialog != null && progressDialog.isShowing())
		    progressDialog.dismiss();
	    }

	    @Override
	    protected void onCancelled()
	    {
		super.onCancelled();
		if (progressDialog != null && progressDialog.isShowing())
		    progressDialog.dismiss();
	    }

	    @Override
	    protected void onProgressUpdate(final String... values)
	    {
		super.onProgressUpdate(values);
		if (progressDialog != null)
		{
		    try
		    {
			// Decodes the progress kind from the number of values, as set by the publishProgress
			// calls above.
			if (values.length == 1)
			{
			    progressDialog.scanFolder(values[0]);
			}
			else if (values.length == 2)
			{
			    progressDialog.startProgress(
				    Integer.parseInt(values[1]), R.string.loadingApps);
			}
			else if (values.length == 3)
			{
			    progressDialog.progressApp(values[2]);
			}
			else if (values.length == 4)
			{
			    progressDialog.setCancelable(false);
			    progressDialog.startProgress(
				    Integer.parseInt(values[3]), R.string.caching);
			}
		    }
		    catch (final Throwable t)
		    {
			Log.e("com.example.inst",
				"Error happens during progress dialog update.",
				t);
		    }
		}
	    }
	}.execute();
    }

    private void refresh(final List<AppInfo> appInfos)
    {
	// The adapter now shows the full new list until the search text is applied again.
	this.appInfos = appInfos;
	adapter.setInput(this.appInfos);
	// Setting the search text again filters the new list by it.
	searchText.setText(searchText.getText());
	// Setting the text moves the cursor to the start, so it is placed back at the end.
	searchText.setSelection(searchText.length());

	final TextView empty = (TextView) findViewById(R.id.empty);
	// Loading has finished, so an empty list now shows the real "no APK" message.
	empty.setText(R.string.noAPK);

	adapter.notifyDataSetChanged();

	// The old checks belonged to the previous list, so they are dropped.
	checkedApps.clear();

	refreshButtonStatus();
    }

    private AppDAO appDAO;

    /**
     * Creates one DAO on the helper when first needed. Both background tasks call this method from
     * their worker threads.
     */
    private AppDAO getAppDAO()
    {
	if (this.appDAO == null)
	{
	    appDAO = new AppDAO(this.helper);
	}
	return appDAO;
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
	// The helper is null when the activity finished early because storage was missing.
	if (this.helper != null)
	    this.helper.close();
    }
}
