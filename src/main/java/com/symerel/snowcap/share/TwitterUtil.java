/*
 * Keeps one shared static twitter4j client and rebuilds it whenever the tokens change, taking the
 * consumer keys from the TWITTER_APP setting. The access token and secret persist as two files in
 * the app's files directory, encrypted by CryptUtil. loadAccessToken restores them, and logout
 * deletes them and resets the client. Client failures are stored for getException instead of being
 * thrown. A share flag is kept separately in private SharedPreferences.
 */
package com.symerel.snowcap.share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.symerel.snowcap.AppConfig;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.Authorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtil {

    public static final String SNOWCAP_CONSUMER_KEY = "YOUR_SNOWCAP_CONSUMER_KEY";
	public static final String SNOWCAP_CONSUMER_SECRET = "YOUR_SNOWCAP_CONSUMER_SECRET";
    public static final String MOTIONGRAPH_CONSUMER_KEY = "YOUR_MOTIONGRAPH_CONSUMER_KEY";
    public static final String MOTIONGRAPH_CONSUMER_SECRET = "YOUR_MOTIONGRAPH_CONSUMER_SECRET";

	/**
	 * Replaced as a whole by each setAccessToken call. When it is still null, getTwitter builds
	 * one with no access token.
	 */
	private static Twitter mTwitter = null;
	/**
	 * Twitter例外
	 */
	private static Exception mTwitterException = null;

	private static final String TWITTER_ACCESS_TOKEN_FILENAME = "twitter_crypt_1";

	private static final String TWITTER_ACCESS_TOKEN_SECRET_FILENAME = "twitter_crypt_2";

	private static final String TWITTER_SHARE_FLG_KEY = "TWITTER_SHARE_FLG_KEY";

	private static final String TWITTER_PREF_NAME = "TWITTER_PREF";

	/**
	 * Returns {consumer secret, consumer key} for the configured TWITTER_APP.
	 */
	private static String[] getConfigKeySet() {
        // Defaults to the Motiongraph pair, which an unset or unrecognised TWITTER_APP value
        // keeps. Index 0 is the secret and 1 the key, matching getConsumerSecret and
        // getConsumerKey.
        String[] key = {MOTIONGRAPH_CONSUMER_SECRET,MOTIONGRAPH_CONSUMER_KEY};
		String twitterAppName = AppConfig.getAppConfig(AppConfig.TWITTER_APP);
        if (twitterAppName != null) {
            if (twitterAppName.equals("Snowcap")) {
                key[0] = SNOWCAP_CONSUMER_SECRET;
                key[1] = SNOWCAP_CONSUMER_KEY;
            } else if(twitterAppName.equals("Motiongraph")) {
                key[0] = MOTIONGRAPH_CONSUMER_SECRET;
                key[1] = MOTIONGRAPH_CONSUMER_KEY;
            }
        }
        return key;
	}

	public static String getConsumerKey() {
        return getConfigKeySet()[1];
	}

	public static String getConsumerSecret() {
        return getConfigKeySet()[0];
	}

	public static String getCallbackUrl() {
		// Appended with no separator, so any slash before the path must come from getServerApiUrl.
		return SnowcapAPI.getServerApiUrl() + "twitterCallback";
	}

	public static RequestToken getOAuthRequestToken(Context context) {
		RequestToken requestToken = null;
		try {
			// On failure the exception is kept for getException and the stored tokens are cleared,
			// so callers only see null.
			requestToken = getTwitter().getOAuthRequestToken(getCallbackUrl());
		} catch (Exception e) {
			mTwitterException = e;
			TwitterUtil.logout(context);
		}
		return requestToken;
	}

	public static String getAccessToken(Context context) {
		String token = null;
		try {
			// Reads only the in-memory client, so a token that is saved but not yet loaded still
			// yields null.
			if (mTwitter != null && mTwitter.getOAuthAccessToken() != null) {
				token = mTwitter.getOAuthAccessToken().getToken();
			}
		} catch (Exception e) {
			mTwitterException = e;
			TwitterUtil.logout(context);
		}
		return token;
	}


	private static File getAccessTokenFile(Context context){
		Context appContext = context.getApplicationContext();
		File file = appContext.getFilesDir();
		return new File(file.getAbsolutePath() + "/" + TWITTER_ACCESS_TOKEN_FILENAME);
	}

	private static File getAccessTokenSecretFile(Context context) {
		Context appContext = context.getApplicationContext();
		File file = appContext.getFilesDir();
		return new File(file.getAbsolutePath() + "/" + TWITTER_ACCESS_TOKEN_SECRET_FILENAME);
	}


	public static void setException(Exception e) {
		TwitterUtil.mTwitterException = e;
	}

	public static Exception getException() {
		return TwitterUtil.mTwitterException;
	}

	public static void clearException() {
		TwitterUtil.mTwitterException = null;
	}

	public static Twitter getTwitter() {
		if (mTwitter == null) {
			 // Lazily builds a client with consumer keys but no access token, which is what the
			 // request-token step uses.
			 setAccessToken(null, null);
		}
		return mTwitter;
	}

	/**
	 * ローカルファイルにTwitterのAccessTokenが保存されていたら取得します。
	 * @param context
	 */
	public static void loadAccessToken(Context context) {
		File accessTokenFile = TwitterUtil.getAccessTokenFile(context);
		File accessTokenSecretFile = TwitterUtil.getAccessTokenSecretFile(context);
		String accessToken = loadCryptData(context, accessTokenFile);
		String accessTokenSecret = loadCryptData(context, accessTokenSecretFile);
		// Applies only a complete pair, so a missing or unreadable file changes nothing. A pair
		// whose authorization is not enabled is discarded through logout, which deletes both
		// files.
		if (accessToken != null && accessTokenSecret != null) {
			if (!setAccessToken(accessToken, accessTokenSecret)) {
				logout(context);
			}
		}
	}

	private static String loadCryptData(Context context, File file) {
		String data = null;
		if (file.exists()) {
			try {
				byte[] encryptedData = new byte[(int) file.length()];
				FileInputStream fin = new FileInputStream(file.getAbsolutePath());
				int size = fin.read(encryptedData);
				// A single read must fill the whole buffer. A short read leaves data null rather
				// than decrypting partial ciphertext.
				if (encryptedData.length == size) {
					byte[] decryptedData = CryptUtil.getInstance(context).decrypt(encryptedData);
					if (decryptedData != null) {
						// Uses the platform default charset, the same as data.getBytes() in
						// saveCryptData.
						data = new String(decryptedData);
					}
				}
				fin.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static boolean loadShareFlg(Context context) {
		SharedPreferences pref = context.getSharedPreferences(TWITTER_PREF_NAME, Activity.MODE_PRIVATE);
		return pref.getBoolean(TWITTER_SHARE_FLG_KEY, false);
	}

	public static void login(Activity activity) {
		// Opens the login screen only when no client exists or its authorization is not enabled.
		// An authorized client makes this a no-op.
		if (mTwitter == null || mTwitter.getAuthorization() == null || !mTwitter.getAuthorization().isEnabled()) {
			TwitterActivity.launchActivity(activity);
		}
	}

	public static boolean logout(Context context) {
		// Resets the in-memory client before deleting both token files, and the result is always
		// true.
		setAccessToken(null, null);
		saveAccessToken(context, null, null);
		return true;
	}

	public static void saveAccessToken(Context context, String accessToken, String accessTokenSecret){
		File accessTokenFile = TwitterUtil.getAccessTokenFile(context);
		File accessTokenSecretFile = TwitterUtil.getAccessTokenSecretFile(context);


		// A null in either argument deletes both files, so this method never stores half a pair.
		if (accessToken != null && accessTokenSecret != null) {
			saveCryptData(context, accessTokenFile, accessToken);
			saveCryptData(context, accessTokenSecretFile, accessTokenSecret);
		} else {
			accessTokenFile.delete();
			accessTokenSecretFile.delete();
		}
	}

	private static void saveCryptData(Context context, File file, String data) {
		// Each failure path deletes the file: null data, a null encryption result or a write
		// exception. That leaves no stale or partial ciphertext.
		if(data!=null){
			byte[] encryptedData = CryptUtil.getInstance(context).encrypt(data.getBytes());
			if(encryptedData!=null){
				try {
					FileOutputStream fout = new FileOutputStream(file.getAbsolutePath());
					fout.write(encryptedData);
					fout.close();
				} catch (Exception e) {
					file.delete();
				}
			}else{
				file.delete();
			}
		}else{
			file.delete();
		}
	}


	public static void saveShareFlg(Context context, boolean flg) {
		SharedPreferences pref = context.getSharedPreferences(TWITTER_PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(TWITTER_SHARE_FLG_KEY, flg);
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}

	public static boolean setAccessToken(String token, String tokenSecret) {
		boolean enabled = false;
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		// The consumer key and secret are looked up again on every call, so a changed TWITTER_APP
		// setting takes effect at the next rebuild.
		configurationBuilder.setDebugEnabled(true).setUseSSL(true).setOAuthConsumerKey(TwitterUtil.getConsumerKey()).setOAuthConsumerSecret(TwitterUtil.getConsumerSecret())
				.setOAuthAccessToken(token).setOAuthAccessTokenSecret(tokenSecret);
		Configuration configuration = configurationBuilder.build();
		mTwitter = new TwitterFactory(configuration).getInstance();

		// Returns true only when both values are non-null and the new client's authorization is
		// enabled. The client is replaced either way.
		if (token != null && tokenSecret != null) {
			Authorization authorization = mTwitter.getAuthorization();
			if (authorization != null && authorization.isEnabled()) {
				enabled = true;
			}
		}
		return enabled;
	}

	public static boolean updateStatus(String text) {
		boolean rc = false;
		try {
			// Only TwitterException is caught and recorded. The result is true once the call
			// returns without one.
			getTwitter().updateStatus(text);
			rc = true;
		} catch (TwitterException e) {
			mTwitterException = e;
		}
		return rc;
	}


}
