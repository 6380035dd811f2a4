/*
 * Holds app-wide constants (folder names, activity request codes, image size and capture timing)
 * and two helpers that build and create the app's folders on external storage. getAppSubDir calls
 * getAppDataDir first, so asking for any subfolder also creates the root folder if it is missing.
 */
package com.symerel.snowcap;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Constants {
	
	// HTTPGET_ABORT_EXCEPTION
	public static final String HTTPGET_ABORT_EXCEPTION		= "httpget aborted.";

	// DIR
	public static final String TMP_AREA_DIR					= ".cggen_area";
	/**
	 * Plain folder names with no slash, in the form getAppSubDir expects for dirName.
	 */
	public static final String TMP_ASM_DIR					= ".cggen_asm";
	public static final String ANIMATIONGIFVIEW_CACHE_DIR	= "animationgifview_cache";
	public static final String DOWNLOAD_CACHE_DIR			= "download_cache";
	public static final String GIF_THUMBNAIL_DIR			= "thumbnail";
	public static final String GIF_ANIMATION_DIR			= "animation";
	
	// ActivityResultのリクエストコード
	public final static int REQUESTCODE_LOGIN		= 100;
	/**
	 * The request codes run from 100 to 114 with no repeats, so each result can be told apart in
	 * onActivityResult; a new code must not reuse one of these values.
	 */
	public final static int REQUESTCODE_SHARE		= 101;
	public final static int REQUESTCODE_FACEBOOK	= 102;
	public final static int REQUESTCODE_TWITTER		= 103;
	public final static int REQUESTCODE_EDIT		= 104;
	public final static int REQUESTCODE_MAILER		= 105;
	public final static int REQUESTCODE_EULA		= 106;
	public final static int REQUESTCODE_PIM			= 107;
	public final static int REQUESTCODE_ANIMINFO	= 108;
	public final static int REQUESTCODE_PROFILE		= 109;

	public final static int REQUESTCODE_SENDGIF		= 110;
	public final static int REQUESTCODE_OPTION_FLASH_ACTIVITY_RESULT = 111;
	public final static int REQUESTCODE_OPTION_WHITE_BALANCE_ACTIVITY_RESULT = 112;
	public final static int REQUESTCODE_OPTION_SCENE_ACTIVITY_RESULT = 113;
	public final static int REQUESTCODE_OPTION_FOCUS_ACTIVITY_RESULT = 114;

	// SHAREUSERNAME
	public final static int SHARE_USERNAME_MAX_LENGTH = 12; 

	public final static String REQUESTCODE_ACTIVITY_KEY		= "ActivityKeyValue";
	
	// 画像サイズ定義
	public static final int IMAGE_WIDTH						= 480;
	public static final int IMAGE_HEIGHT					= 480;
	
	// 撮影時間
	public static final int TOTAL_CAPTURE_TIME_MSEC			= 2000;
	public static final float TOTAL_CAPTURE_FRAME_NUM		= 50;

	// 保存保存ディレクトリのルートパス取得
	public static File getAppDataDir(Context context) {
		// get AppDataDir
		File appDataDir = new File(
			Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ "/"
				+ context.getString(R.string.app_dir_name));
		// The folder, with any missing parents, is created on the first call; later calls find it
		// and skip mkdirs.
		if(!appDataDir.exists())
			appDataDir.mkdirs();
		return appDataDir;
	}

	// 保存保存サブディレクトリパス取得
	public static File getAppSubDir(Context context, String dirName) {
		// get sub directory of AppDataDir
		File appDataDir = new File(getAppDataDir(context).getAbsolutePath() + "/" + dirName);
		// getAppDataDir has already made the root here. For example, dirName GIF_THUMBNAIL_DIR
		// gives <external storage>/<app_dir_name>/thumbnail.
		if(!appDataDir.exists())
			appDataDir.mkdirs();
		return appDataDir;
	}

}
