/*
 * Keeps one static Facebook instance that every method shares: getFacebook creates it lazily,
 * while loadAccessToken always replaces it and restores a saved token. login authorizes, activity
 * results come back through authorizeCallback, and on completion the token is encrypted with
 * CryptUtil and written to the files directory. Separate preferences hold a sharing flag.
 */
package com.symerel.snowcap.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.symerel.snowcap.AppConfig;
import com.symerel.snowcap.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder of the one Facebook instance and its access token, which is kept encrypted in a
 * file like TwitterUtil's tokens.
 */
public class FacebookUtil {

	public static final String SNOWCAP_APP_ID = "YOUR_SNOWCAP_FACEBOOK_APP_ID";
	public static final String MOTIONGRAPH_APP_ID = "YOUR_MOTIONGRAPH_FACEBOOK_APP_ID";

	private static final String[] PERMISSIONS = {"publish_stream"};

	/**
	 * Null until getFacebook or loadAccessToken runs.
	 */
	private static Facebook mFacebook = null;

	private static final String FACEBOOK_ACCESS_TOKEN_FILENAME = "facebook_crypt_1";

	private static final String FACEBOOK_SHARE_FLG_KEY = "FACEBOOK_SHARE_FLG_KEY";

	private static final String FACEBOOK_PREF_NAME = "FACEBOOK_PREF";

	/**
	 * The configured FACEBOOK_APP picks the app; unset or any other value gives Motiongraph.
	 */
	private static String getAppId() {
		String appId = MOTIONGRAPH_APP_ID;
		// Comparing from the literal means a null config value simply gives the default.
		if ("Snowcap".equals(AppConfig.getAppConfig(AppConfig.FACEBOOK_APP))) {
			appId = SNOWCAP_APP_ID;
		}
		return appId;
	}

	private static Facebook getFacebook() {
		if (mFacebook == null) {
			mFacebook = new Facebook(getAppId());
		}
		return mFacebook;
	}

	private static File getAccessTokenFile(Context context) {
		return new File(context.getApplicationContext().getFilesDir(), FACEBOOK_ACCESS_TOKEN_FILENAME);
	}

	/**
	 * Unlike the other methods it does not create the instance, so it gives null before any load
	 * or login.
	 */
	public static String getAccessToken() {
		return mFacebook != null ? mFacebook.getAccessToken() : null;
	}

	/**
	 * Starts a new instance for the configured app, with the saved token if one decrypts.
	 */
	public static void loadAccessToken(Context context) throws IOException {
		mFacebook = new Facebook(getAppId());
		File file = getAccessTokenFile(context);
		if (file.exists()) {
			byte[] encryptedData = new byte[(int) file.length()];
			FileInputStream fin = new FileInputStream(file);
			try {
				// One read must fill the whole array; fewer bytes throw rather than decrypt a
				// truncated blob.
				if (fin.read(encryptedData) != encryptedData.length) {
					throw new IOException("short read: " + file);
				}
			} finally {
				fin.close();
			}
			byte[] decryptedData = CryptUtil.getInstance(context).decrypt(encryptedData);
			// A blob that fails to decrypt leaves the new instance without a token, as if nothing
			// was saved.
			if (decryptedData != null) {
				mFacebook.setAccessToken(new String(decryptedData));
			}
		}
	}

	private static void saveAccessToken(Context context, String accessToken) {
		File file = getAccessTokenFile(context);
		// If encryption or the write fails, no file is left and the token lasts until the app ends.
		byte[] encryptedData = CryptUtil.getInstance(context).encrypt(accessToken.getBytes());
		if (encryptedData != null) {
			try {
				// Opening the stream truncates the file, so each save replaces the old blob whole.
				FileOutputStream fout = new FileOutputStream(file);
				fout.write(encryptedData);
				fout.close();
			} catch (IOException e) {
				file.delete();
			}
		} else {
			file.delete();
		}
	}

	public static void login(Activity activity, final FacebookUtilCallback callback) {
		// The outcome reaches one of the four listener methods, each handed to the callback; only
		// completion saves the token.
		getFacebook().authorize(activity, PERMISSIONS, Constants.REQUESTCODE_FACEBOOK, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				String accessToken = getFacebook().getAccessToken();
				// The token is read back from the instance and saved with the callback's context
				// before the callback hears of it.
				saveAccessToken(callback.mContext, accessToken);
				callback.callbackComplete(accessToken);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				callback.callbackError(e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				callback.callbackError(e.getMessage());
			}

			@Override
			public void onCancel() {
				callback.callbackCancel();
			}
		});
	}

	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Uses the current instance, which is the one login authorized unless loadAccessToken
		// replaced it meanwhile.
		getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * The saved token is deleted first, so a sign-out that fails still leaves none for the next
	 * start.
	 */
	public static void logout(Context context) throws IOException {
		getAccessTokenFile(context).delete();
		getFacebook().logout(context);
	}

	/**
	 * True when Graph answers the new post's id.
	 */
	public static boolean postFeed(String message, String pictureUrl, String linkUrl) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("picture", pictureUrl);
		params.putString("link", linkUrl);
		try {
			// Posts message, picture and link; an IOException or a reply that doesn't parse as a
			// JSON object gives false.
			String response = getFacebook().request("me/feed", params, "POST");
			return new JSONObject(response).has("id");
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return false;
	}

	public static boolean loadShareFlg(Context context) {
		// Kept in its own preference file; false until saveShareFlg stores true.
		SharedPreferences pref = context.getSharedPreferences(FACEBOOK_PREF_NAME, Activity.MODE_PRIVATE);
		return pref.getBoolean(FACEBOOK_SHARE_FLG_KEY, false);
	}

	public static void saveShareFlg(Context context, boolean flg) {
		SharedPreferences pref = context.getSharedPreferences(FACEBOOK_PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(FACEBOOK_SHARE_FLG_KEY, flg);
		// commit writes synchronously, so a loadShareFlg right after sees the new value.
		editor.commit();
	}
}
