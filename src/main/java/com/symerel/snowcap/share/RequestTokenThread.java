/*
 * Fetches an OAuth request token on a worker thread and posts its authorization URL to the main
 * thread. A null token means the request failed, and the activity is closed.
 */
package com.symerel.snowcap.share;

import twitter4j.auth.RequestToken;

class RequestTokenThread extends Thread {
	final TwitterActivity activity;

	RequestTokenThread(TwitterActivity activity) {
		this.activity = activity;
	}

	public void run() {
		RequestToken requestToken = TwitterUtil.getOAuthRequestToken(activity);
		if (requestToken != null) {
			String authorizationUrl = requestToken.getAuthorizationURL();
			activity.mHandler.post(new LoadUrlRunnable(this, authorizationUrl));
		} else {
			activity.finish();
		}
	}

}
