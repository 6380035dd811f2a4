package com.symerel.snowcap.share;

import android.content.Context;

/**
 * Told how a FacebookUtil.login ends. The context is the one the access token is saved with.
 */
public abstract class FacebookUtilCallback {
	final Context mContext;

	public FacebookUtilCallback(Context context) {
		mContext = context;
	}

	public abstract void callbackComplete(String accessToken);

	public abstract void callbackCancel();

	public abstract void callbackError(String message);
}
