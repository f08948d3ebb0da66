/*
 * Opens the app database file at version 1 and creates the single apps table on first open. The
 * table is keyed by path, with numbers kept as text and the icon as a blob for AppDAO.
 */
package com.renvavik.hexise.inst.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvavik.hexise.inst.core.Constants;

public class InstDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	public InstDBHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps this statement harmless if the table is already present.
		String createTableSQL = "CREATE TABLE IF NOT EXISTS " + Constants.TABLE_APP + " ("
				+ (Constants.APPColumns.PATH + " TEXT PRIMARY KEY") + ","
				+ (Constants.APPColumns.PACKAGE + " TEXT") + "," + (Constants.APPColumns.LENGTH + " TEXT") + ","
				+ (Constants.APPColumns.LAST_MODIFIED + " TEXT") + "," + (Constants.APPColumns.VERSION_NAME + " TEXT")
				+ "," + (Constants.APPColumns.NAME + " TEXT") + "," + (Constants.APPColumns.ICON + " BLOB") + ")";

		db.execSQL(createTableSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
