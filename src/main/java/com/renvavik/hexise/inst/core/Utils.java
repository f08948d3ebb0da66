/*
 * Static helpers for the list screens: a comparator built from the saved sort preferences,
 * readable file sizes, a cached date format, file extension lookup, opening a package's store
 * page, and scaling application icons. The date format and the icon size are computed on first use
 * and kept in static fields for every later call.
 */
package com.renvavik.hexise.inst.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public abstract class Utils
{
	/**
	 * These sort type codes are stored under PREF_SORT_TYPE, and any other stored value sorts by
	 * name.
	 */
	public static final int TYPE_NAME = 0;

	public static final int TYPE_DATE = 1;

	public static final int TYPE_SIZE = 2;

	public static final int TYPE_PATH = 3;

	private static NumberFormat sizeFormat = new DecimalFormat("0.00");

	private static Integer iconSize = null;

	private static DateFormat dateFormat;

	/**
	 * Reads the saved type and direction, and a null context gives name ascending.
	 */
	public static Comparator<AppInfo> getComparator(Context context)
	{
		int sort_type = TYPE_NAME;
		boolean sort_ascend = true;

		if (context != null)
		{
			sort_type = PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.PREF_SORT_TYPE, TYPE_NAME);

			sort_ascend = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
					Constants.PREF_SORT_ASCEND, true);
		}

		return getComparator(sort_type, sort_ascend);
	}

	public static Comparator<AppInfo> getComparator(final int sort_type, final boolean sort_ascend)
	{
		return new Comparator<AppInfo>()
		{
			@Override
			public int compare(AppInfo info1, AppInfo info2)
			{
				// Ties on the chosen key fall back to the case-insensitive display name, always
				// ascending. For example, when sorting by size descending, two 2 MB files still
				// come out A before B.
				int result = doCompare(info1, info2);

				if (result == 0)
				{
					return doCompareName(info1.toString(), info2.toString());
				}
				else
				{
					return sort_ascend ? result : -result;
				}
			}

			private int doCompare(AppInfo info1, AppInfo info2)
			{
				int result = 0;
				switch (sort_type)
				{
					case TYPE_NAME:
						result = doCompareName(info1.toString(), info2.toString());
						break;
					case TYPE_DATE:
						// The raw millisecond and byte values are compared, not the formatted date
						// and size strings.
						result = Long.valueOf(info1.lastModified).compareTo(Long.valueOf(info2.lastModified));
						break;
					case TYPE_SIZE:
						result = Long.valueOf(info1.length).compareTo(Long.valueOf(info2.length));
						break;
					case TYPE_PATH:
						result = doCompareName(info1.path, info2.path);
						break;
					default:
						result = doCompareName(info1.toString(), info2.toString());
						break;
				}

				return result;
			}

			private int doCompareName(String name1, String name2)
			{
				return name1.toLowerCase().compareTo(name2.toLowerCase());
			}
		};
	}

	/**
	 * Divides into kilobytes and switches to megabytes only above 1024 KB: 1536 bytes gives "1.50
	 * KB", 3145728 gives "3.00 MB", and exactly 1048576 stays "1024.00 KB".
	 */
	public static String lengthToSize(long length)
	{
		String size = null;

		double k = length / 1024d;
		if (k > 1024)
		{
			// MB
			double m = k / 1024d;
			size = sizeFormat.format(m) + " MB";
		}
		else
		{
			// KB
			size = sizeFormat.format(k) + " KB";
		}

		return size;
	}

	/**
	 * Uses the system date format setting when it is set and parses, and otherwise, or on a bad
	 * pattern, the locale's medium date style. The result is built once and reused, whatever
	 * resolver later calls pass.
	 */
	public static DateFormat getDateFormat(ContentResolver resolver)
	{
		if (dateFormat == null)
		{
			final String format = Settings.System.getString(resolver, Settings.System.DATE_FORMAT);

			if (format != null && format.length() > 0)
			{
				try
				{
					dateFormat = new SimpleDateFormat(format);
				}
				catch (Throwable e)
				{
					Log.e(Constants.TAG, "Error when generate date format with pattern: " + format);
				}
			}

			if (dateFormat == null)
			{
				dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
			}
		}

		return dateFormat;
	}

	/**
	 * Returns the lowercased text after the last dot. "Game.APK" gives "apk", while a name without
	 * a dot or a null file gives an empty string.
	 */
	public static String getFileExtension(File file)
	{
		String ext = "";

		if (file == null)
			return ext;

		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index >= 0)
		{
			ext = name.substring(index + 1).toLowerCase();
		}

		return ext;
	}

	/**
	 * Tries the store's details page first. If starting it throws, it retries with a package-name
	 * search, and a second failure propagates to the caller.
	 */
	public static void openInMarket(Context context, String apkName)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri uri = Uri.parse("market://details?id=" + apkName);

		try
		{
			intent.setData(uri);
			context.startActivity(intent);
		}
		catch (Throwable e)
		{
			uri = Uri.parse("market://search?q=pname:" + apkName);
			intent.setData(uri);
			context.startActivity(intent);
		}
	}

	public static Drawable getApplicationIcon(Context context, ApplicationInfo info)
	{
		if (iconSize == null)
		{
			// 40 density-independent pixels rounded to whole pixels, e.g. density 1.5 gives 60,
			// computed from the first context passed in.
			iconSize = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5);
		}

		Drawable icon = context.getPackageManager().getApplicationIcon(info);

		// Only bitmap icons are scaled, and other drawable types are returned unchanged.
		if (icon instanceof BitmapDrawable)
		{
			Bitmap bm = ((BitmapDrawable) icon).getBitmap();
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, iconSize, iconSize, false);
			bm.recycle();

			icon = new BitmapDrawable(scaledBitmap);
		}

		return icon;
	}
}
