/*
 * Stores scanned package archives in the apps table and reads them back as AppInfo objects through
 * the SQLiteOpenHelper passed in. Numbers go in as decimal text and icons as PNG blobs. queryApps
 * parses them back, formats the date and size through Utils, and removes rows whose file has
 * disappeared; the path column is the key for deletes.
 */
package com.renvavik.hexise.inst.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.renvavik.hexise.inst.core.AppInfo;
import com.renvavik.hexise.inst.core.Constants;
import com.renvavik.hexise.inst.core.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppDAO {
	private SQLiteOpenHelper helper;

	public AppDAO(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void addApp(AppInfo info) {
		SQLiteDatabase db = this.helper.getWritableDatabase();

		ContentValues values = new ContentValues();

		// Only bitmap icons are stored. Other drawables leave the icon column null, so queryApps
		// loads them again from the archive.
		if (info.icon instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) info.icon).getBitmap();
			byte[] imageBytes = getBitmapAsByteArray(bm);

			values.put(Constants.APPColumns.ICON, imageBytes);
		}

		// These are stored as text because the table declares the columns TEXT, and queryApps
		// parses them back.
		values.put(Constants.APPColumns.LAST_MODIFIED, Long.toString(info.lastModified));
		values.put(Constants.APPColumns.LENGTH, Long.toString(info.length));
		values.put(Constants.APPColumns.NAME, info.name);
		values.put(Constants.APPColumns.PACKAGE, info.packageName);
		values.put(Constants.APPColumns.PATH, info.path);
		values.put(Constants.APPColumns.VERSION_NAME, info.versionName);

		// Path is the primary key, so inserting a path that is already stored conflicts, and
		// insert reports that by returning -1 rather than throwing.
		db.insert(Constants.TABLE_APP, Constants.APPColumns.PATH, values);
	}

	public void deleteApp(String path) {
		SQLiteDatabase db = this.helper.getWritableDatabase();

		db.delete(Constants.TABLE_APP, Constants.APPColumns.PATH + "=?", new String[] { path });
	}

	public void deleteAll() {
		SQLiteDatabase db = this.helper.getWritableDatabase();

		db.delete(Constants.TABLE_APP, null, null);
	}

	public List<AppInfo> queryApps(Context context) {
		final List<AppInfo> result = new ArrayList<AppInfo>();

		// Taken once and used as the date for any row whose stored timestamp fails to parse.
		final long defaultLastModified = System.currentTimeMillis();
		SQLiteDatabase db = this.helper.getWritableDatabase();

		Cursor cursor = db.query(Constants.TABLE_APP, null, null, null, null, null, null);

		Set<String> invalidList = new HashSet<String>();
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(Constants.APPColumns.PATH));

			File file = new File(path);
			// Rows whose file no longer exists are skipped and collected, to be deleted once the
			// cursor is closed.
			if (!file.exists()) {
				invalidList.add(path);
				continue;
			}

			String name = cursor.getString(cursor.getColumnIndex(Constants.APPColumns.NAME));
			String packageName = cursor.getString(cursor.getColumnIndex(Constants.APPColumns.PACKAGE));
			String versionName = cursor.getString(cursor.getColumnIndex(Constants.APPColumns.VERSION_NAME));
			String lastModifiedS = cursor.getString(cursor.getColumnIndex(Constants.APPColumns.LAST_MODIFIED));
			String lengthS = cursor.getString(cursor.getColumnIndex(Constants.APPColumns.LENGTH));

			long lastModified = defaultLastModified;
			long length = 0;
			// Unparseable values fall back silently: a timestamp of "abc" becomes the query start
			// time, and a bad length becomes 0, shown as "0.00 KB".
			try {
				lastModified = Long.parseLong(lastModifiedS);
			} catch (Throwable e) {
				// ignore
			}
			try {
				length = Long.parseLong(lengthS);
			} catch (Throwable e) {
				// ignore
			}

			Drawable icon = null;
			byte[] iconBytes = cursor.getBlob(cursor.getColumnIndex(Constants.APPColumns.ICON));
			if (iconBytes != null) {
				try {
					Bitmap bm = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
					icon = new BitmapDrawable(bm);
				} catch (Throwable e) {
					Log.e(Constants.TAG, "Error loading image: ", e);
				}
			}

			// Without a usable stored icon, the archive is read directly. Pointing sourceDir and
			// publicSourceDir at the file lets the package manager load the icon from it, and any
			// failure here leaves the icon null.
			if (icon == null) {
				try {
					PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
					info.applicationInfo.sourceDir = path;
					info.applicationInfo.publicSourceDir = path;
					icon = context.getPackageManager().getApplicationIcon(info.applicationInfo);
				} catch (Throwable e) {
					Log.e(Constants.TAG, "Error when read archive file: " + path, e);
				}
			}

			String date = Utils.getDateFormat(context.getContentResolver()).format(new Date(lastModified));
			String size = Utils.lengthToSize(length);

			result.add(new AppInfo(name, packageName, versionName, size, length, path, icon, date, lastModified));
		}

		cursor.close();

		// Rows are deleted only after the scan, so the cursor is never read while rows are being
		// removed.
		for (String path : invalidList) {
			this.deleteApp(path);
		}

		return result;
	}

	private static byte[] getBitmapAsByteArray(Bitmap bm) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// PNG is lossless, so the quality argument of 0 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 0, outputStream);

		return outputStream.toByteArray();
	}

}
