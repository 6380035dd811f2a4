/*
 * Downloads one image URL into a new file in the cache's image directory and records it in the
 * cache database under the request's data_id and create_time. It then removes its URL from
 * SnowcapDownloadCache's shared in-progress map, always under that map's lock, so another download
 * of the URL can start. The callback's finish runs only when no exception was thrown.
 */
package com.symerel.snowcap.snowcapserver;

import java.io.File;
import java.io.FileNotFoundException;

class DownloadCacheImageThread extends Thread {
	private DownloadCacheImageInfo mDownloadCacheImageInfo = null;
	public  DownloadCacheImageThread(DownloadCacheImageInfo info) {
		mDownloadCacheImageInfo = info;
	}
	
	public void run() {
			
		if (mDownloadCacheImageInfo != null) {
			boolean fRet = false;
			try {
				File file = SnowcapDownloadCache.getInstance().createNewCacheFile(null);
			
				try {
				
					HttpUtil.httpGet(mDownloadCacheImageInfo.url, file, mDownloadCacheImageInfo.callback);
				}
				catch(FileNotFoundException e) {
					// A FileNotFoundException ends the run here: the URL is freed, and the
					// callback is never told.
					synchronized(SnowcapDownloadCache.getInstance().mDownloadCacheImageThreadMap) {
						SnowcapDownloadCache.getInstance().mDownloadCacheImageThreadMap.remove(mDownloadCacheImageInfo.url);
						return;
					}
				}
				if (file != null && file.exists()) {
					String create_time = mDownloadCacheImageInfo.create_time;
				
					SnowcapDownloadCache.getInstance().setCacheImage(mDownloadCacheImageInfo.url, mDownloadCacheImageInfo.data_id, file, null, 0, create_time);
				}
			
				fRet = true;
			}
			catch (java.lang.Exception e) {
				
			}
			
			// This runs after success and after any other exception alike. With
			// DOWNLOAD_THREAD_MAX at 1, it is what lets the next downloadCacheImage call start a
			// thread.
			synchronized(SnowcapDownloadCache.getInstance().mDownloadCacheImageThreadMap) {
				if (SnowcapDownloadCache.getInstance().mDownloadCacheImageThreadMap.containsKey(mDownloadCacheImageInfo.url)) {
					SnowcapDownloadCache.getInstance().mDownloadCacheImageThreadMap.remove(mDownloadCacheImageInfo.url);
				}
			}
			
			if (mDownloadCacheImageInfo.callback != null && fRet) {
				//obj carries the caller's own object.
				mDownloadCacheImageInfo.callback.finish(null, mDownloadCacheImageInfo.callback.obj);
			}
		}
		
		
	
	}


}
