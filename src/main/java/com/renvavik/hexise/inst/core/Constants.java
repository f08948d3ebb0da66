/*
 * Shared string keys: preference names for the sort choice and a setup flag, the log tag, the
 * database file and table name, and the column names that AppDAO and InstDBHelper use.
 */
package com.renvavik.hexise.inst.core;

public interface Constants
{
	String PREF_SORT_TYPE = "sortType";

	String PREF_SORT_ASCEND = "sortAscend";

	String PREF_DB_INITIALIZED = "initialized";

	String FULL_PACKAGE_NAME = "com.renvavik.hexise.inst";

	String TAG = "com.rhmsoft.inst";

	String DATABASE_NAME = "rhmsoft.inst.db";
	
	String TABLE_APP = "apps";
	
	String ADMOB_ID = "YOUR_ADMOB_ID";
	
	public interface APPColumns
	{
		String PATH = "path";
		
		String PACKAGE = "package";
		
		String LENGTH = "length";
		
		String LAST_MODIFIED = "lastModified";
		
		String VERSION_NAME = "versionName";
		
		String NAME = "name";
		
		String ICON = "icon";
	}
}
