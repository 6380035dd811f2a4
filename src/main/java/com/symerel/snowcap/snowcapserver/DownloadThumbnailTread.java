/*
 * Runs as the single background worker that drains SnowcapDownloadCache's pending-thumbnail map.
 * On each pass it snapshots the map under its lock and downloads each fileid's thumbnail into the
 * thumbnail directory. It then stores the thumbnail in the cache database and hands the fileid to
 * the callback. Each entry is removed from the pending map once it has been tried. Entries that
 * threw go into the failed map, so they are not queued again. The loop keeps going while the
 * cache's mDownloadThumbnailTread field is non-null.
 */
package com.symerel.snowcap.snowcapserver;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class DownloadThumbnailTread extends Thread{
	private HttpCallback callback = null;
	public DownloadThumbnailTread(HttpCallback callback) {
		this.callback = callback;
	}

	public void run() {
		
		HashMap map = null;
		//Work on a copy of the pending map until the thread reference is cleared.
		while (SnowcapDownloadCache.getInstance().mDownloadThumbnailTread != null) {
			
			synchronized(SnowcapDownloadCache.getInstance().mDownloadingThumbnailMap) {
				// The clone is iterated so that callers can queue new fileids during downloads
				// without changing the map being walked.
				map = (HashMap)SnowcapDownloadCache.getInstance().mDownloadingThumbnailMap.clone();
			}
		
			if (map != null) {
				Set keySet = map.keySet();
				Iterator itor = keySet.iterator();
				while (itor.hasNext()) {
					String fileid = (String)itor.next();
					String url = (String)map.get(fileid);
					// A null URL means the caller gave none; the JPEG thumbnail URL is built from
					// the fileid instead.
					if (url == null) {
						url = SnowcapAPI.getThumbnailJpegUrl(fileid);
					}
					
					if (url != null) {
						try {
							File file = SnowcapDownloadCache.getInstance().createNewCacheThumbnail(null);
							int iRet = HttpUtil.httpGet(url, file, null);
							// A download counts as success only when httpGet returns a positive
							// result and the file exists; otherwise nothing is stored and there is
							// no callback.
							if (iRet > 0 && file != null && file.exists()) {
								SnowcapDownloadCache.mSnowcapCacheDB.putThumbnail(fileid, file);
								if (callback != null) {
									callback.finish(null, fileid);
								}
							}
						}
						catch(Exception e) {
							// This class never clears the failed map, so downloadCacheThumbnail
							// will skip this fileid from now on.
							SnowcapDownloadCache.getInstance().mFaildThumbnailMap.put(fileid, url);
						}
					}
					
					synchronized(SnowcapDownloadCache.getInstance().mDownloadingThumbnailMap) {
						SnowcapDownloadCache.getInstance().mDownloadingThumbnailMap.remove(fileid);
					}
					
				}
				
			}
			
			// When the queue is empty the worker polls every 10 ms instead of exiting, so it stays
			// alive for later requests.
			if (SnowcapDownloadCache.getInstance().mDownloadingThumbnailMap.size() == 0) {
				try {
					sleep(10);
				}
				catch(java.lang.InterruptedException e) {
				}
			}

		}
		
		SnowcapDownloadCache.getInstance().mDownloadThumbnailTread = null;
		
	}
	
}
