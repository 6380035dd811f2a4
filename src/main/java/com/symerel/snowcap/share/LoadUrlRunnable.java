/*
 * Posted through the activity's Handler, so the authorization URL reaches loadWebView from the
 * main thread's queue.
 */
package com.symerel.snowcap.share;

class LoadUrlRunnable implements Runnable {
	final RequestTokenThread thread;
	final String authorizationUrl;

	LoadUrlRunnable(RequestTokenThread thread, String authorizationUrl) {
		this.thread = thread;
		this.authorizationUrl = authorizationUrl;
	}

	public void run() {
		thread.activity.loadWebView(authorizationUrl);
	}
}
