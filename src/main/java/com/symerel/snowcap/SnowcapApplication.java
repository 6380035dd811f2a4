/*
 * Application subclass that exposes itself as a static instance and performs one-time startup once
 * the EULA is accepted. initSync sets up app config when external storage is available and opens
 * the download cache database, then loads Facebook and Twitter tokens and compacts the cache on a
 * worker thread.
 */
package com.symerel.snowcap;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.symerel.snowcap.share.FacebookUtil;
import com.symerel.snowcap.share.TwitterUtil;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCacheDBOpenHelper;

import java.io.IOException;

public class SnowcapApplication extends Application {
	private static SnowcapApplication mSnowcapApplication = null;

	private static boolean mInited = false;

    public SnowcapApplication() {
    	// Set in the constructor, so getInstance returns null only before the application object
    	// exists.
    	mSnowcapApplication = this;
    }

    public static SnowcapApplication getInstance() {
    	return mSnowcapApplication;
    }

    public void initSync(boolean isInitEulaCheck) {
    	// A false argument falls back to the stored "eula_key" preference.
    	if (!isInitEulaCheck) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			isInitEulaCheck = pref.getBoolean("eula_key", false);
    	}
    	if (isInitEulaCheck && !mInited) {
    		// The flag is set before the work starts and cleared again if it throws, so a failed
    		// start is retried on the next call.
    		mInited = true;
    		try {
		    	if (Misc.isSDCardAvailable()) {
		    		AppConfig.initAppConfig(this);
		    	}
		    	SnowcapDownloadCacheDBOpenHelper.initDB(this, Constants.getAppSubDir(this, Constants.DOWNLOAD_CACHE_DIR));

		    	new Thread() {
					@Override
					public void run() {
						try {
							FacebookUtil.loadAccessToken(SnowcapApplication.this);
						} catch (IOException e) {}
						TwitterUtil.loadAccessToken(SnowcapApplication.this);
						SnowcapDownloadCache.getInstance().compactCache();
					}
		    	}.start();
    		} catch(Exception e) {
    			// Only exceptions from the synchronous steps reach here; failures inside the
    			// worker thread do not reset mInited.
    			mInited = false;
    		}
    	}
    }

	@Override
	public void onCreate() {
		super.onCreate();

		initSync(false);
	}

}
