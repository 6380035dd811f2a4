/*
 * Opens the SQLite database behind the download cache, and wipes the on-disk cache whenever the
 * schema is created or upgraded, so rows and files start empty together. initDB must run first. It
 * builds the cache singleton that onCreate and onUpgrade use, then the helper, and then
 * initialises SnowcapCacheDB.
 */
package com.symerel.snowcap.snowcapserver;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SnowcapDownloadCacheDBOpenHelper extends SQLiteOpenHelper {
    private static final String		DB_NAME 					= "CacheDB.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which also deletes every cached
	 * file.
	 */
	private static final int   	 	DATABASE_VERSION 			= 20;
	
	private static SnowcapDownloadCacheDBOpenHelper mSnowcapDownloadCacheDBOpenHelper = null;
	private static SnowcapDownloadCache mSnowcapDownloadCache = null;

	public static SnowcapDownloadCacheDBOpenHelper getHelper() {
		return mSnowcapDownloadCacheDBOpenHelper;
	}

	/**
	 * The cache singleton is built before the helper, because the create and upgrade callbacks
	 * call clearCache on it.
	 */
	public static void initDB(Context cntx, File cacheDir) {
		mSnowcapDownloadCache = SnowcapDownloadCache.getInstance(cntx, cacheDir);
		if (mSnowcapDownloadCacheDBOpenHelper == null) {
			mSnowcapDownloadCacheDBOpenHelper = new SnowcapDownloadCacheDBOpenHelper(cntx);
		}
		SnowcapCacheDB.getInstance().init();
	}


    public SnowcapDownloadCacheDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
		SnowcapCacheDB.getInstance().onCreateDB(db);
		mSnowcapDownloadCache.clearCache();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	SnowcapCacheDB.getInstance().onUpgradDB(db);
    	mSnowcapDownloadCache.clearCache();
    }
}
