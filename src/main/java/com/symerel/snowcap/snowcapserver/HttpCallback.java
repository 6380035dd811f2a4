/*
 * Holds a cancel flag and an arbitrary object for one upload. Subclasses override progress and
 * finish, which do nothing here, while FileUpload polls isCanceled between chunks.
 */
package com.symerel.snowcap.snowcapserver;

public class HttpCallback {
	public boolean  cancelFlg;
	public Object   obj;

	public HttpCallback() {
		obj = null;
		cancelFlg = false;
	}
	public HttpCallback(Object _obj) {
		obj = _obj;
		cancelFlg = false;
	}
	public void cancel() {
		cancelFlg = true;
	}
	public void clearCancel() {
		cancelFlg = false;
	}
	public boolean isCanceled() {
		return cancelFlg;
	}
	public void progress(int sent, int total, Object _obj) {
		return;
	}
	public void finish(String result, Object _obj) {
		return;
	}
}
