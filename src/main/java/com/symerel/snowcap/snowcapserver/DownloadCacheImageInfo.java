/*
 * Carries the URL, data_id, create_time, suffix and callback of one image download request from
 * SnowcapDownloadCache.downloadCacheImage to the DownloadCacheImageThread that runs it.
 */
package com.symerel.snowcap.snowcapserver;

public class DownloadCacheImageInfo {
	public String url = null;
	public String data_id = null;
	public String create_time = null;
	public String surfix = null;
	public HttpCallback callback = null;
	public DownloadCacheImageInfo(String url, String data_id, String create_time, String surfix, HttpCallback callback) {
		this.url = url;
		this.data_id = data_id;
		this.create_time = create_time;
		this.surfix = surfix;
		this.callback = callback;
	}
}
