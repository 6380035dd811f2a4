/*
 * Holds app-wide string settings in a static map, with fallbacks from getDefaultValue chosen by
 * whether the app is debuggable. initAppConfig must run first: it sets the debug flag and files
 * directory, deletes the old log, loads key=value lines from the config file, and writes the
 * loaded map to the log file. Until initAppConfig has run, the map is empty and lookups return the
 * non-debug defaults.
 */
package com.symerel.snowcap;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class AppConfig {
	/**
	 * Raw key to value strings parsed from the config file. A value here always wins over the
	 * default.
	 */
	private static HashMap mAppConfigMap = new HashMap();
	private static boolean mDebuggable = false;
	private static File mConfigDir = null;

	private static final String APPCONFIG_FILE_NAME = "motiongraph.conf";
	private static final String APPCONFIG_LOG_NAME = ".motiongraph.log";

	public static final String SERVER_DOMAIN_NAME = "SERVER_DOMAIN_NAME";
	public static final String AVOID_SSL_ERROR = "AVOID_SSL_ERROR";
	public static final String FACEBOOK_APP = "FACEBOOK_APP";
	public static final String TWITTER_APP = "TWITTER_APP";
	public static final String SERVER_TEST = "SERVER_TEST";

	private static void clearLogFile() {
		File file = getAppConfigLog();
		if (file != null)
			file.delete();
	}

	public static String getAppConfig(String key) {
		if (mAppConfigMap.containsKey(key) == true) {
			return (String) mAppConfigMap.get(key);
		}
		return getDefaultValue(key);
	}

	private static File getAppConfigFile() {
		if (mConfigDir == null)
			return null;
		return new File(mConfigDir, APPCONFIG_FILE_NAME);
	}

	private static File getAppConfigLog() {
		if (mConfigDir == null)
			return null;
		return new File(mConfigDir, APPCONFIG_LOG_NAME);
	}

	/**
	 * Unknown keys return null, and so do AVOID_SSL_ERROR and SERVER_TEST in a non-debuggable
	 * build.
	 */
	private static String getDefaultValue(String key) {
		String default_value = null;
		if (mDebuggable == false) {
			if (key.equals(SERVER_DOMAIN_NAME)) {
				default_value = "api.production.example";
			} else if (key.equals(AVOID_SSL_ERROR)) {
				default_value = null;
			} else if (key.equals(FACEBOOK_APP)) {
				default_value = "Motiongraph";
			} else if (key.equals(TWITTER_APP)) {
				default_value = "Motiongraph";
			} else if (key.equals(SERVER_TEST)) {
				default_value = null;
			}
		} else {
			if (key.equals(SERVER_DOMAIN_NAME)) {
				default_value = "api.staging.example";
			} else if (key.equals(AVOID_SSL_ERROR)) {
				default_value = "1";
			} else if (key.equals(FACEBOOK_APP)) {
				default_value = "Snowcap";
			} else if (key.equals(TWITTER_APP)) {
				default_value = "Motiongraph";
			} else if (key.equals(SERVER_TEST)) {
				default_value = null;
			}
		}

		return default_value;
	}

	public static void initAppConfig(Context context) {
		mDebuggable = Misc.isDebugAble(context);
		mConfigDir = context.getFilesDir();

		clearLogFile();

		mAppConfigMap.clear();
		File file = getAppConfigFile();
		if (file == null)
			return;
		if (!file.exists())
			return;

		try {
			// The whole file is read in one call. If fewer bytes come back than its length, no
			// entries are loaded.
			byte[] buffer = new byte[(int) file.length()];
			FileInputStream iStream = new FileInputStream(file.getAbsolutePath());
			int readBytes = iStream.read(buffer);
			if (buffer.length == readBytes) {
				String bufferString = new String(buffer, "UTF-8");
				// Only CRLF separates lines. An LF-only file becomes one entry such as "a=1\nb=2",
				// which splits into three parts and is dropped.
				String[] entries = bufferString.split("\r\n");
				for (int i = 0; i < entries.length; i++) {
					String entry = entries[i].trim();
					if (entry != null && entry.length() > 0
							&& entry.indexOf("#") != 0) {
						// Only exactly one "=" is accepted. "k=a=b" gives three parts and "k="
						// gives one part, since trailing empty strings are dropped, so both are
						// skipped.
						String keyAndValue[] = entry.split("=");
						if (keyAndValue != null && keyAndValue.length == 2) {
							String key = keyAndValue[0].trim();
							String value = keyAndValue[1].trim();
							if (key != null && value != null) {
								mAppConfigMap.put(key, value);
							}
						}
					}
				}
			}
			iStream.close();
		} catch (Exception e) {

		}
		// Not reached when the config file is absent, so no log is written in that case.
		saveAppConfig();
	}

	/**
	 * Writes the map in HashMap iteration order as CRLF lines, using the platform default charset.
	 * Write errors are ignored.
	 */
	private static void saveAppConfig() {
		File file = getAppConfigLog();
		if (file == null)
			return;
		FileOutputStream oStream = null;
		try {
			StringBuffer buffer = new StringBuffer();
			oStream = new FileOutputStream(file.getAbsolutePath());
			Iterator it = mAppConfigMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) mAppConfigMap.get(key);
				String entry = new String(key + "=" + value + "\r\n");
				buffer.append(entry);
			}
			byte[] writeBytes = buffer.toString().getBytes();
			oStream.write(writeBytes);
		} catch (Exception e) {
		} finally {
			try {
				if (oStream != null) {
					oStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
