package com.symerel.snowcap.share;

class LoadWebViewThread extends Thread {
	final TwitterActivity activity;
	final String url;

	LoadWebViewThread(TwitterActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	public void run() {
		try {
			activity.mWebView.getSettings().setJavaScriptEnabled(true);
			activity.mWebView.getSettings().setSupportZoom(true);
			activity.mWebView.getSettings().setBuiltInZoomControls(true);
			activity.mWebView.getSettings().setDomStorageEnabled(true);
			// The client must be set before loadUrl so that onPageStarted sees the callback
			// redirect.
			activity.mWebView.setWebViewClient(activity.mLoginWebViewClient);
			activity.mWebView.loadUrl(url);
		} catch (Exception e) {
			// The page cannot load, so the login screen closes, as on the other failures.
			activity.finish();
		}
	}
}
