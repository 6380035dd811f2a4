/*
 * Manages an on-disk cache of downloaded images, their GIF disassembly output and thumbnails, with
 * all metadata kept in SnowcapCacheDB. One instance is built by getInstance(Context, File), and
 * the worker threads reach its package-private maps through getInstance(). Image downloads are
 * tracked per URL and capped by DOWNLOAD_THREAD_MAX. Thumbnail requests are queued for a single
 * DownloadThumbnailTread. compactCache first drops rows older than one month and then keeps the
 * first 30 rows in comparator order.
 */
package com.symerel.snowcap.snowcapserver;

import android.content.Context;
import android.graphics.Bitmap;

import com.symerel.snowcap.Misc;
import com.symerel.snowcap.giflib.GifLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SnowcapDownloadCache {

	private static final String CACHE_DISASM_DIR_NAME = "disasm";

	private static final String CACHE_IMAGE_DIR_NAME = "images";


	private static final String CACHE_THUMBNAIL_DIR_NAME = "thumbnail";
	/**
	 * Once the thread map holds this many entries, downloadCacheImage refuses any new URL.
	 */
	private static final int DOWNLOAD_THREAD_MAX = 1;

	private static SnowcapDownloadCache mDownloadCache = null;
	/**
	 * Maps each URL to its running DownloadCacheImageThread. Writes lock the map itself, and each
	 * thread removes its own URL when it finishes.
	 */
	HashMap mDownloadCacheImageThreadMap = new HashMap();
	
	/**
	 * Maps a fileid to its URL, which may be null, until the thumbnail worker has tried it.
	 */
	HashMap mDownloadingThumbnailMap = new HashMap();
	/**
	 * Holds fileids whose thumbnail download threw. This class only adds to it, so those fileids
	 * are not queued again.
	 */
	HashMap mFaildThumbnailMap = new HashMap();
	/**
	 * This field is non-null while a thumbnail worker exists; the worker loops until the field is
	 * null.
	 */
	DownloadThumbnailTread mDownloadThumbnailTread = null;
	
	protected static SnowcapCacheDB mSnowcapCacheDB = SnowcapCacheDB.getInstance();
	private File mCacheDir = null;

	/**
	 * Every path this class builds goes through here, so a subdirectory that was deleted is
	 * recreated on its next use.
	 */
	private File getSubDir(String name) {
		File dir = new File(getCacheDir().getAbsolutePath() + "/" + name);
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}
	
	/**
	 * Creates the root and the images, disasm and thumbnail subdirectories up front, before any
	 * download needs them.
	 */
	private SnowcapDownloadCache(Context context, File cacheDir) {
		mCacheDir = cacheDir;
		if (mCacheDir != null && !mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		createSubDir(CACHE_IMAGE_DIR_NAME);
		createSubDir(CACHE_DISASM_DIR_NAME);
		createSubDir(CACHE_THUMBNAIL_DIR_NAME);
	}
	
	/**
	 * Keeps the first rows in comparator order. Deletion starts at index safe_limit, so rows
	 * 0..safe_limit - 1 stay: with 30, 30 rows are kept.
	 */
	private void compactLimitCache(int safe_limit) {
		ArrayList rowList = SnowcapCacheDB.getInstance().getCacheRows(null);
		if (rowList != null) {
			Comparator comparator = SnowcapCacheDB.getCacheRowComparator();
			Collections.sort(rowList, comparator);
		
			// Walking backwards keeps remove(i) from shifting rows that are still to be checked.
			int i = rowList.size() - 1;
			//Rows without a data_id are left out of the limit.
			for ( ; i >= 0; i--) {
				SnowcapCacheDB.CacheRow row = (SnowcapCacheDB.CacheRow)rowList.get(i);
				if (row != null && row.data_id == null) {
					rowList.remove(i);
				}
			}
			
			// Example: with 45 rows left and safe_limit 30, the files, disasm directories,
			// thumbnails and DB rows at indices 30 to 44 are deleted.
			if (rowList.size() > safe_limit) {
				i = safe_limit;
				for ( ; i < rowList.size(); i++) {
					SnowcapCacheDB.CacheRow row = (SnowcapCacheDB.CacheRow)rowList.get(i);
					if (row == null) continue;
					
					String data_id = row.data_id;
					if (data_id != null && data_id.length() > 0 && row.file != null) {
						File file = new File(row.file);
						if (file != null && file.exists()) {
							file.delete();
						}			
					}
			
					if (row.disasm_dir != null) {
						File disasm_dir = new File(row.disasm_dir);
						if (disasm_dir != null && disasm_dir.exists()) {
							deleteDir(disasm_dir);
						}
					}
			
					if (data_id != null && data_id.length() > 0) {
						SnowcapCacheDB.getInstance().deleteThumbnailFile(data_id);
						// Doubling each quote escapes it inside the quoted SQL literal.
						SnowcapCacheDB.getInstance().deleteCacheRows(" data_id = \"" + row.data_id.replace("\"", "\"\"") + "\"");
					}
					else {
						// This branch is reached only for an empty data_id, so the row is matched
						// by its absolute file path instead.
						File file = new File(row.file);
						SnowcapCacheDB.getInstance().deleteCacheRows(" file = \"" + file.getAbsolutePath() + "\"");
					}
				}
			}
		}
	}
	
	private void compactOldCache() {
		//Rows created more than one month ago.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.MONTH, -1);
		int year = c.get(Calendar.YEAR);
		// Calendar months count from 0, so 1 is added to get the usual month number.
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		// create_time is compared as text, so the comparison orders correctly only if rows store
		// it in this zero-padded year/month/day form.
		String whereClause = String.format(" create_time < \"%04d/%02d/%02d 00:00:00\" ", year, month, day);
		
		ArrayList rowList = SnowcapCacheDB.getInstance().getCacheRows(whereClause);
		if (rowList != null && rowList.size() > 0) {
			int i = 0;
			for ( ; i < rowList.size(); i++ ) {
				SnowcapCacheDB.CacheRow row = (SnowcapCacheDB.CacheRow)rowList.get(i);
				if (row == null) continue;
				
				String data_id = row.data_id;
				if (data_id != null && data_id.length() > 0 && row.file != null) {
					File file = new File(row.file);
					if (file != null && file.exists()) {
						file.delete();
					}			
				}
				if (row.disasm_dir != null) {
					File disasm_dir = new File(row.disasm_dir);
					if (disasm_dir != null && disasm_dir.exists()) {
						deleteDir(disasm_dir);
					}
				}
				if (data_id != null && data_id.length() > 0) {
					SnowcapCacheDB.getInstance().deleteThumbnailFile(data_id);
				}
			}
			// All matching rows are deleted in one statement, after their files, disasm
			// directories and thumbnails are gone.
			SnowcapCacheDB.getInstance().deleteCacheRows(whereClause);
		}
	}
	
	/**
	 * Names the file by the current time in milliseconds plus an optional extension. Only the path
	 * is built here; nothing is written to disk.
	 */
	final File createNewCacheFile(String surfix) {

		return new File(getSubDir(CACHE_IMAGE_DIR_NAME).getAbsolutePath() + "/"
				+ System.currentTimeMillis() + (surfix != null ? "." + surfix : ""));

	}

	
	/**
	 * Uses the same naming as createNewCacheFile, but in the thumbnail directory.
	 */
	final File createNewCacheThumbnail(String surfix) {

		return new File(getSubDir(CACHE_THUMBNAIL_DIR_NAME).getAbsolutePath() + "/"
				+ System.currentTimeMillis() + (surfix != null ? "." + surfix : ""));

	}

	
	private File createSubDir(String name) {
		return getSubDir(name);
	}

	
	public static void deleteDir(File dir) {
		Misc.deleteDir(dir);
	}

	/**
	 * Clears and recreates disasmDir, then has GifLib write under an "out" path inside it.
	 * getCacheDisasmImages stores the returned int as the row's delay.
	 */
	private int disasm(File gifFile, File disasmDir) {

		//Delete all disasm files.
		deleteDir(disasmDir);

		disasmDir.mkdirs();

		File disasmFile = new File(disasmDir.getAbsolutePath() + "/out");
		
		return GifLib.getInstance().Gifdisasm(gifFile.getAbsolutePath(), disasmFile.getAbsolutePath());
	}

	/**
	 * Returns null until getInstance(Context, File) has run, so initDB must come before any worker
	 * or caller uses this.
	 */
	public static SnowcapDownloadCache getInstance() {
		return mDownloadCache;
	}

	/**
	 * Later calls ignore their arguments and return the first instance.
	 */
	public static SnowcapDownloadCache getInstance(Context context, File cacheDir) {
		if (mDownloadCache == null) {
			mDownloadCache = new SnowcapDownloadCache(context, cacheDir);
		}
		return mDownloadCache;
	}
	
	/**
	 * Using mkdir is enough here, because getSubDir has already created the disasm parent
	 * directory.
	 */
	private File getTmpGifDir(String name, boolean create) {
		File file = new File(getSubDir(CACHE_DISASM_DIR_NAME).getAbsolutePath() + "/" + name);

		if (create)
			file.mkdir();
		return file;
	}

	

	/**
	 * Cancels the HTTP request of every tracked URL, then empties the map under its lock. When the
	 * threads later try to remove their URLs, they find them already gone.
	 */
	public void cancelDownloadCacheThread() {
		synchronized(mDownloadCacheImageThreadMap) {
			if (mDownloadCacheImageThreadMap != null) {
				Set keySet = mDownloadCacheImageThreadMap.keySet();
				Iterator itor = keySet.iterator();
				while (itor.hasNext()) {
					String url = (String)itor.next();
					//Stop download thread
					HttpUtil.cancelHttpGet(url);
				}
				mDownloadCacheImageThreadMap.clear();
			}
		}
	}
	
	/**
	 * Deletes the whole cache tree and rebuilds the root and the three subdirectories. The
	 * database rows are not touched.
	 */
	public void clearCache() {
		deleteDir(mCacheDir);

		if (mCacheDir != null && !mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		createSubDir(CACHE_IMAGE_DIR_NAME);
		createSubDir(CACHE_DISASM_DIR_NAME);
		createSubDir(CACHE_THUMBNAIL_DIR_NAME);
		
	}

	/**
	 * Forgets the tracked downloads without cancelling them, which frees slots for new downloads
	 * while the old threads keep running.
	 */
	public void clearDownloadCacheThread() {
		synchronized(mDownloadCacheImageThreadMap) {
			if (mDownloadCacheImageThreadMap != null) {
				mDownloadCacheImageThreadMap.clear();
			}
		}
		
	}
	
	/**
	 * The age pass runs first, so the 30-row limit counts only the rows that are still recent.
	 */
	public void compactCache() {
		compactOldCache();
		compactLimitCache(30);
	}
	
	public void deleteCache(File file) {
		if (file != null) {
			deleteCache("file://" + file.getAbsolutePath());
			file.delete();
		}
	}
	
	public void deleteCache(String url) {
		mSnowcapCacheDB.deleteCache(url);
	}
	

	/**
	 * Returns true if a download for the URL is now running or already was. Returns false for a
	 * null URL or when the cap is reached. Example: while URL A downloads, a call for A returns
	 * true without starting a second thread, and a call for B returns false.
	 */
	public boolean downloadCacheImage(String url, String data_id, String create_time, String surfix, HttpCallback callback) {
		boolean fRet = false;
		if (url != null) {
			synchronized(mDownloadCacheImageThreadMap) {
				if (!mDownloadCacheImageThreadMap.containsKey(url)) {
					if (mDownloadCacheImageThreadMap.size() < DOWNLOAD_THREAD_MAX) {
						DownloadCacheImageInfo info = new DownloadCacheImageInfo(url, data_id, create_time, surfix, callback);
						DownloadCacheImageThread thread = new DownloadCacheImageThread(info);
						// The URL is put in the map before start, so the thread's own removal
						// cannot run before the put.
						mDownloadCacheImageThreadMap.put(url, thread);
						thread.start();
						fRet = true;
					}
				}
				else {
					fRet = true;
				}
			}
		}
		return fRet;
	}
	
	
	
	/**
	 * Queues the fileid unless it failed before, is already queued, or its thumbnail file exists.
	 * The callback is used only when this call starts the worker; while a worker lives, later
	 * callbacks are dropped.
	 */
	public void downloadCacheThumbnail(String fileid, String url, HttpCallback callback) {
		if (!mFaildThumbnailMap.containsKey(fileid) && !mDownloadingThumbnailMap.containsKey(fileid)) {
            File file=mSnowcapCacheDB.getThumbnail(fileid);
			if (file == null || !file.exists()) {
				synchronized(mDownloadingThumbnailMap) {
					mDownloadingThumbnailMap.put(fileid, url);
				}
				
				//Start Thread for thumbnail
				if (mDownloadThumbnailTread == null) {
					mDownloadThumbnailTread = new DownloadThumbnailTread(callback);
					mDownloadThumbnailTread.start();
				}
			}
		}
		
		
	}

	/**
	 * When getThumbnail finds no entry, the nested lookup has already queued the fileid with no
	 * callback. This call then finds it queued and adds nothing. It only matters when the row
	 * exists but no bitmap could be read.
	 */
	public Bitmap downloadCacheThumbnailBitmap(String fileid, String url, HttpCallback callback) {
		Bitmap bitmap = getCacheThumbnailBitmap(fileid, url);
		if (bitmap == null) {
			//queue a download of the thumbnail
			downloadCacheThumbnail(fileid, url, callback);
		}
		
		return bitmap;
	}	
	
	public int getCacheDelay(String url) {
		return mSnowcapCacheDB.getRowDelay(url);
	}

	public File getCacheDir() {
		if (mCacheDir != null && !mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		
		return mCacheDir;
	}

	/**
	 * Returns the disassembled files recorded for url, or null. If none are recorded and
	 * create_if_not is set, it disassembles now and stores the directory and delay. That call
	 * still returns null, so the files appear on the next call.
	 */
	public File[] getCacheDisasmImages(String url, boolean create_if_not) {
		// Locking the instance keeps two callers from disassembling into the same directory at
		// once.
		synchronized(this) {
			if (url == null) return null;

			File files[] = null;

			File cacheImage = getCacheImage(url);

			if (cacheImage != null && cacheImage.exists()) {
				files = mSnowcapCacheDB.getRowDisasmFiles(url);
				if (files == null && create_if_not) {
					File disasmDir = getTmpGifDir(cacheImage.getName(), true);
					int delay = disasm(cacheImage, disasmDir);
					if (disasmDir != null && disasmDir.isDirectory()) {
						mSnowcapCacheDB.setRowDisasmDir(url, disasmDir);
						mSnowcapCacheDB.setRowDelay(url, delay);
					}
				}
			}

			return files;
		}
	}


	public File getCacheImage(String url) {
		return mSnowcapCacheDB.getRowFile(url);
	}
	
	public File getCacheImageByDataID(String id) {
		return mSnowcapCacheDB.getRowFileByDataId(id);
	}

	public File getCacheThumbnail(String fileid) {
        File ret=null;
		if (mSnowcapCacheDB != null) {
			ret = mSnowcapCacheDB.getThumbnail(fileid);
		}

		return ret;
	}

	/**
	 * Unlike the one-argument form, a missing row here also queues a background download with no
	 * callback.
	 */
	public File getCacheThumbnail(String fileid, String url) {
		File ret = null;
		if (mSnowcapCacheDB != null) {
			ret = mSnowcapCacheDB.getThumbnail(fileid);
			if (ret == null) {
				//queue a download of the thumbnail
				downloadCacheThumbnail(fileid, url, null);
			}
		}
		return ret;

	}
	public Bitmap getCacheThumbnailBitmap(String fileid, String url) {
		File file = getCacheThumbnail(fileid, url);
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			bitmap = Misc.getBitmapAvoidOOM(file.getAbsolutePath(), Bitmap.Config.RGB_565, 1);
		}

		return bitmap;
	}
	
	
	public boolean setCacheDelay(String url, int delay) {
		return mSnowcapCacheDB.setRowDelay(url, delay);
	}

	/**
	 * DownloadCacheImageThread calls this after a download; every argument is passed straight to
	 * SnowcapCacheDB.putRow.
	 */
	public boolean setCacheImage(String url, String data_id, File file, File disasmDir, int delay, String create_time) {
		return mSnowcapCacheDB.putRow(url, data_id, file, disasmDir, delay, create_time);
	}

}
