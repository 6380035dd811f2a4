/*
 * Exchanges the OAuth verifier from the callback URL for an access token off the UI thread. It
 * installs and saves the token through TwitterUtil, then closes the login activity. Any failure
 * first clears the stored tokens.
 */
package com.symerel.snowcap.share;

import twitter4j.auth.AccessToken;

class AccessTokenThread extends Thread {
	final LoginWebViewClient client;
	final String verifier;

	AccessTokenThread(LoginWebViewClient client, String verifier) {
		this.client = client;
		this.verifier = verifier;
	}

	public void run() {
		try {
			AccessToken accessToken = TwitterUtil.getTwitter().getOAuthAccessToken(verifier);
			String token = accessToken.getToken();
			String tokenSecret = accessToken.getTokenSecret();
			TwitterUtil.setAccessToken(token, tokenSecret);
			TwitterUtil.saveAccessToken(client.activity, token, tokenSecret);
			client.activity.finish();
		} catch (Exception e) {
			TwitterUtil.logout(client.activity);
			client.activity.finish();
		}
	}
}
