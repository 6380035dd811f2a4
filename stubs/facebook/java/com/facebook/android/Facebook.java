/*
 * A plain stand-in for the Facebook client library (com.facebook.android), reduced to the members
 * that share/FacebookUtil calls. No Facebook service is reached: signing in succeeds at once with an
 * access token made up here for the app id, and a feed post by a token made for this app id is kept
 * in POSTS, where a run reads it back; any other token gets Graph's OAuthException reply.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Facebook {

	/**
	 * Feed posts taken by request, each the posted parameters.
	 */
	public static final List<Bundle> POSTS = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String mAppId;
	private String mAccessToken = null;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Stands for the sign-in dialog in which the user signs in and grants the permissions.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAccessToken = mAppId + "|" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * authorize starts no single sign-on activity, so no result is waited for.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String logout(Context context) throws IOException {
		mAccessToken = null;
		return "true";
	}

	/**
	 * Answers the Graph API's JSON: the new post's id for a feed post, an error object otherwise.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (mAccessToken == null || !mAccessToken.startsWith(mAppId + "|")) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}";
		}
		if (!"me/feed".equals(graphPath) || !"POST".equals(httpMethod)) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Unknown path components: /" + graphPath + "\"}}";
		}
		POSTS.add(new Bundle(parameters));
		return "{\"id\":\"" + UUID.randomUUID() + "\"}";
	}
}
