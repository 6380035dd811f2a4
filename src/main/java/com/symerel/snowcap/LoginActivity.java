/*
 * Runs sign-in in a full-screen WebView and reports the outcome through setResult. launchActivity
 * opens PimActivity instead until the "pim_key" preference is set. On the first resume the
 * activity loads a path extra or calls login, which restores the encrypted saved cookie and goes
 * straight to the success callback URL if it holds FedAuth, otherwise to the server login page.
 * LoginWebViewClient watches page loads: at the login callback it saves the cookie, fills
 * SnowcapAPI's login info and the result Intent from the query, and finishes. Error pages and load
 * or SSL errors finish with no Intent.
 */
package com.symerel.snowcap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.symerel.snowcap.preference.PimActivity;
import com.symerel.snowcap.share.CryptUtil;
import com.symerel.snowcap.snowcapserver.HttpCallback;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends BaseActivity {

	/**
	 * Shared by all instances: the setUserInfo worker thread calls it, and
	 * getSnowcapAPIErrorMessage reads its error.
	 */
	static SnowcapAPI mSnowcapAPI = new SnowcapAPI();

	/**
	 * Non-null while a setUserInfo request runs. The thread clears it when done, so only one
	 * request runs at a time, and a second call meanwhile returns false.
	 */
	static Thread mAPIThread = null;
	
	WebView mWebView = null;
	
	/**
	 * Set from the "path" extra in onCreate. When it is null, onResume runs login instead.
	 */
	private String mUrlPath = null;
	/**
	 * The first onResume starts the load. Any later onResume finishes the activity with
	 * RESULT_CANCELED and no Intent.
	 */
	private boolean mLogined = false;
	
	private LoginWebViewClient mLoginWebViewClient = new LoginWebViewClient(this);
	protected Handler mHandler = new Handler();

	
	// ProgressDialog
	private ProgressDialog mProgressDialog = null;

	/****************************************************************************************************/
	/* url path sttring                                                                                 */
	/****************************************************************************************************/
	public static String getSnowcapLoginCallbackPath() {
		// Matched as a substring in onPageStarted and onPageFinished, so any URL containing it
		// counts, including one with a query.
		return "/api/loginCallback";
	}

	public static String getACSSuccessCallbackPath() {
		// Used both to build the direct-login URL in login and, after "?aspxerrorpath=", to spot a
		// failure page in onPageFinished.
		return "/api/accessControlServiceCallback";
	}

	public static String getACSErrorCallbackPath() {
		return "/api/accessControlServiceError";
	}

	public static String getSnowcapAPIErrorMessage(Context context) {
		if(mSnowcapAPI != null)
			return mSnowcapAPI.getErrorMessage(context);
		return null;
		
	}

	/****************************************************************************************************/
	/* call Activity Method                                                                             */
	/****************************************************************************************************/

	public static void launchActivity(Activity activity, int requestCode) {
		
		SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(activity);
		boolean isPim = pref.getBoolean("pim_key", false);

		// Until "pim_key" is true the PIM screen opens under REQUESTCODE_PIM instead, and the
		// caller's requestCode is not used.
		if(isPim == false) {
			launchPIMActivity(activity);
		} else {
			LoginActivity.launchActivity(activity, null, requestCode);
		}
	}

	/**
	 * The extra is added only when path is non-null. The public launcher always passes null, so
	 * onResume falls back to login.
	 */
	private static void launchActivity(Activity activity, String path, int requestCode) {
		Intent intent = new Intent(activity, LoginActivity.class);
		if(path != null) {
			intent.putExtra("path", path);
		}
		// 起動時にActivityを終了させるならonResumeの中にfinish()を書く
		activity.startActivityForResult( intent, requestCode);
	}
	
	private static void launchPIMActivity(Activity activity) {
		
		Intent intent = new Intent(activity, PimActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
			
		activity.startActivityForResult( intent, Constants.REQUESTCODE_PIM );
	}
	
	public static String getSnowcapLoginUrl() {
		// "login" is appended to the API base URL directly, with no separator added.
		return SnowcapAPI.getServerApiUrl() + "login";
	}
	
	@Override
	protected void clearActivity() {
	}

	/****************************************************************************************************/
	/* Activity livecycle method                                                                        */
	/****************************************************************************************************/
	// アクティビティ起動処理
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Viewを生成
		mWebView = new WebView(this);
		setContentView(mWebView);
		
		Intent intent = this.getIntent();
		String path = intent.getStringExtra("path");
		if(path != null) {
			mUrlPath = path;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mLogined == false) {
			mLogined = true;
			if(mUrlPath != null) {
				loadWebView(mUrlPath);
			} else {
				login();
			}
		} else {
			this.setResult(RESULT_CANCELED, null);
			this.finish();
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always cancels instead of going back inside the WebView. Returning false after
		// finish leaves the key marked as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED, null);
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/****************************************************************************************************/
	/* some support method                                                                              */
	/****************************************************************************************************/

	final void startProgress(String message) {
		// One dialog is reused across page loads, because onPageStarted calls this for every page.
		// If building or showing it throws, the reference is dropped so the next call makes a new
		// one.
		try {
			if(mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.setMessage(message);
			mProgressDialog.show();
		} catch(Exception e) {
			mProgressDialog = null;
		}
	}
	
	final void stopProgress() {
		// mProgressDialog is null before any page starts or after a failed show; the exception
		// that then follows is caught. The field is cleared either way, so the next startProgress
		// builds a fresh dialog.
		try {
			mProgressDialog.dismiss();
		} catch(Exception e) {
			mProgressDialog = null;
		}
		mProgressDialog = null;
	}

	// ログインを開始する
	private void login() {
		// Made visible again in case onPageStarted hid it for a callback URL.
		mWebView.setVisibility(WebView.VISIBLE);

		String path = "https://";
		path += SnowcapAPI.getServerDnsDomainName();
		path += getACSSuccessCallbackPath();
		String cookie = null;
		// Reads the cookie that onPageFinished saved under the domain name. The result is null if
		// there is no file or it cannot be read or decrypted.
		cookie = loadCookie(mWebView.getContext(), SnowcapAPI.getServerDnsDomainName());
		if(cookie != null &&
		   cookie.indexOf("FedAuth") != -1) {
		
			// use saved cookie
			CookieManager cookieManager = CookieManager.getInstance();
			// The saved cookie goes back into the WebView store, expired entries are removed, and
			// the store is read back, so the check below sees only what survived.
			cookieManager.setCookie(SnowcapAPI.getServerDnsDomainName(), cookie);
			CookieSyncManager.getInstance().sync();
			cookieManager.removeExpiredCookie();
			CookieSyncManager.getInstance().sync();
			cookie = cookieManager.getCookie(SnowcapAPI.getServerDnsDomainName());
		}
		// A FedAuth cookie skips the login page; otherwise the server login URL is opened.
		if( cookie != null && (cookie.indexOf("FedAuth")) != -1 ) {
			loadWebView(path);
		} else {
			loadWebView(getSnowcapLoginUrl());
		}
	}
	
	/**
	 * Clears the WebView cookie store, SnowcapAPI's login info and all saved cookie files. Returns
	 * true only if a CookieManager was obtained; the cookie folder is deleted in either case.
	 */
	public static boolean logout(Context context) {
		// createInstance comes first because CookieSyncManager.getInstance throws if no instance
		// exists yet, and this static method can run from any context.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		boolean result = false;
		if (cookieManager != null) {
			cookieManager.removeAllCookie();
			SnowcapAPI.clearLoginInfo();
			result = true;
		}
		CookieSyncManager.getInstance().stopSync();
		clearAllCookies(context);
		return result;
	}
	
	/**
	 * Settings are applied again on each load. JavaScript and DOM storage are turned on for the
	 * sign-in pages, and the shared client routes page events back to this activity. Exceptions
	 * are swallowed, so a failed load leaves the activity open with no result set.
	 */
	private void loadWebView(String url) {
		try {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.setWebViewClient(mLoginWebViewClient);
			// 日本語ロケールではヘッダ情報付きでリクエストを飛ばす
			if( Locale.JAPAN.equals( getResources().getConfiguration().locale ) ) {
				// Only the exact Locale.JAPAN (ja_JP) matches; a plain "ja" locale takes the
				// branch without these headers.
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Expires", "-1");
				extraHeaders.put("Cache-Control", "no-store, no-cache, must-revalidate");
				extraHeaders.put("Pragma", "no-cache");
				extraHeaders.put("Accept-Language", "ja-JP");
				mWebView.loadUrl(url, extraHeaders);
			} else {
				mWebView.loadUrl(url);
			}
		} catch(Exception e) {}
	}
	
	private void logCookie(String url, String cookie) {
	}

	/****************************************************************************************************/
	/* Cookie save/clear method                                                                         */
	/****************************************************************************************************/
	private static File getCookieDir(Context context) {
		// Gives <app files>/cookie and creates it if absent; mkdir simply returns false when it
		// already exists.
		File filesDir = context.getApplicationContext().getFilesDir();
		File cookieDir = new File(filesDir.getAbsolutePath() + "/" + "cookie");
		cookieDir.mkdir();
		return cookieDir;
	}
	
	private static void clearAllCookies(Context context) {
		File cookieDir = LoginActivity.getCookieDir(context);
		// Removes the saved cookie for every key at once.
		Misc.deleteDir(cookieDir);
	}

	private static void clearCookie(Context context, String url) {
		// A null cookie makes saveCookie delete the file for this key.
		LoginActivity.saveCookie(context, url, null);
	}

	/**
	 * Keeps one file per key, named after url (callers here pass the domain name), holding the
	 * encrypted cookie bytes. A null cookie, a null encryption result or a write error all delete
	 * the file.
	 */
	static void saveCookie(Context context, String url, String cookie) {
		// A null key, or one containing "../", is rejected, so the file name stays within the
		// cookie folder.
		if(url == null ||  // 引数のチェック
			url.contains("../") == true) {
			return;
		}
		File cookieDir = getCookieDir(context);
		File savefile = new File(cookieDir.getAbsolutePath() + "/" + url);
		if(cookie != null) {
			// getBytes here and new String in loadCookie both use the platform default charset, so
			// the round trip matches.
			byte[] buff = cookie.getBytes();
			buff = CryptUtil.getInstance(context).encrypt(buff);
			if(buff != null) {
				try {
					FileOutputStream os = new FileOutputStream(savefile.getAbsolutePath());
					os.write(buff);
					os.close();
				} catch(Exception e) {
					savefile.delete();
				}
			} else {
				savefile.delete();
			}
		} else {
			savefile.delete();
		}
	}
	
	/**
	 * Returns null if the key is rejected, the file is missing, fewer bytes are read than the file
	 * length, decryption gives null, or any exception occurs.
	 */
	private static String loadCookie(Context context, String url) {
		if(url == null ||  // 引数のチェック
			url.contains("../") == true) {
			return null;
		}
		String cookie = null;
		File cookieDir = getCookieDir(context);
		File readfile = new File(cookieDir.getAbsolutePath() + "/" + url);
		if(readfile.exists()) {
			try {
				// The whole file is taken in a single read call; a short read counts as failure
				// and is not retried.
				byte[] buff = new byte[(int)readfile.length()];
				FileInputStream is = new FileInputStream(readfile.getAbsolutePath());
				int readBytes;
				readBytes = is.read(buff);
				if(buff.length == readBytes) {
					buff = CryptUtil.getInstance(context).decrypt(buff);
					if(buff != null) {
						cookie = new String(buff);
					}
				}
				is.close();
			} catch(Exception e) {
				;
			}
		}
		return cookie;
	}
	
	/****************************************************************************************************/
	/* UI support method                                                                         */
	/****************************************************************************************************/
	public static void showUsernameDialog(Context context, final String username, final HttpCallback callback) {
		
		// A progress wait is shown only when context is a BaseActivity; otherwise activity stays
		// null and that step is skipped.
		final BaseActivity activity = (context instanceof BaseActivity) ? 
				(BaseActivity)context : null;
		
		final LayoutInflater layoutInflater =
				    (LayoutInflater) context.getSystemService(
				                                      Context.LAYOUT_INFLATER_SERVICE);
	    View view = layoutInflater.inflate(R.layout.username_input_dialog, null, false);
	    final EditText text = (EditText)view.findViewById(R.id.user_name_input_text);
	    // Prefilled with the current name, so OK with unchanged text can be detected.
	    text.setText(username);
	    text.setHint(context.getString(R.string.share_username_hint));
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setTitle(R.string.share_dialog_title);
		bld.setView(view);
		bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String name = text.getText().toString();
				
				// Only a changed name goes to the server. OK with the same text, or Cancel, calls
				// back at once with a null message. username must be non-null here, or compareTo
				// throws.
				if(username.compareTo(name) != 0) {
					if(activity != null) {
						activity.progressWait(true);
					}
					setUserInfo(name, callback);
				} else if(callback != null) {
					callback.finish(null, callback.obj);
				}
			}
		});
		bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(callback != null) {
					callback.finish(null, callback.obj);
				}
			}
		});
		bld.show();
	}		

	/****************************************************************************************************/
	/* sublclass                                                                                        */
	/****************************************************************************************************/
	public static boolean setUserInfo(final String username, final HttpCallback callback) {
		// Returns true only when a request was started. If one is already running or there is no
		// session key, it returns false and the callback is not called.
		boolean result = false;
		if(mAPIThread == null) {
			
			final String sessionkey = SnowcapAPI.getSessionKey();
	
			if(sessionkey != null) {
				result = true;
				mAPIThread = new Thread() {
					
					@Override
					public final void run() {
						// This runs on the worker thread, so callback.finish is called on that
						// thread, not the UI thread.
						String message = LoginActivity.mSnowcapAPI.setUserInfo(sessionkey, username);
						if(callback != null) {
							callback.finish( message, callback.obj );
						}
						// Cleared only after the callback returns, so a new request started from
						// inside the callback would be refused.
						mAPIThread = null;
					}
				};
				mAPIThread.start();
			}
		}
		return result;
	}

	/**
	 * Keeps a reference to its activity and drives the result. onPageStarted shows progress and
	 * hides the view on callback URLs; onPageFinished parses the login callback or handles error
	 * pages.
	 */
	public static class LoginWebViewClient extends WebViewClient {
		
		final LoginActivity activity;
		
		public LoginWebViewClient(LoginActivity activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			activity.logCookie(url, "onLoadResource");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			activity.logCookie(url, "onPageFinished");
			CookieSyncManager.getInstance().sync();
			activity.stopProgress();
			if(url.indexOf(LoginActivity.getSnowcapLoginCallbackPath()) != -1) {
				String cookie = CookieManager.getInstance().getCookie(url);
				// Saved under the domain name, the key that login reads back at the next sign-in.
				LoginActivity.saveCookie(view.getContext(), SnowcapAPI.getServerDnsDomainName(), cookie);
				//クエリ文字列部分を取得
				String query = url.substring(url.indexOf("?") + 1);
				//クエリ文字列をセパレータ（&）で分割
				String[] params = query.split("&");
				//Intentを生成
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String user_name = null;
				String user_id = null;
				String session_key = null;
				String error_code = null;
				//シンボルとパラメータ値の取得
				SnowcapAPI.clearLoginInfo();
				// Each param splits on "=". "user_id=42" gives key user_id and value 42, a bare
				// "flag" gives value "", and "a=b=c" keeps only b. If the URL has no "?", indexOf
				// returns -1 and the whole URL is parsed as parameters.
				for( String param : params ) {
					String[] keyValue = param.trim().split("=");
					String key = keyValue[0].trim();
					String value = keyValue.length > 1 ? keyValue[1].trim() : "";
					// A repeated key overwrites the earlier value, both in the bundle and in the
					// matching local.
					bundle.putString(key, value);
					if(key.compareTo("session_key") == 0) {
						session_key = value;
					} else if(key.compareTo("user_id") == 0) {
						user_id = value;
					} else if(key.compareTo("user_name") == 0) {
						try {
							// 日本語文字列の対応
							user_name = URLDecoder.decode(value, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// If decoding fails, the raw encoded value is used.
							user_name = value;
						}
					} else if(key.compareTo("error_code") == 0) {
						// エラーコードを退避
						error_code = value;
					}
				}
				// Login info was cleared just before, so any key missing from the query is stored
				// as null.
				SnowcapAPI.setLoginInfo(session_key, user_id, user_name);
				intent.putExtras(bundle);
				//Intentにセッションキー情報を付与
				intent.putExtra("session_key", session_key);
				//Intentにユーザ名・ユーザIDを付与
				intent.putExtra("user_name", user_name);
				intent.putExtra("user_id", user_id);
				intent.putExtra("error_code", error_code);
				// Success requires error_code to be present and equal "0" after trimming; a
				// missing error_code counts as failure. Both outcomes return RESULT_OK and differ
				// only in whether an Intent with session data comes back.
				if( error_code != null && error_code.trim().compareTo("0") == 0 ) {
					//結果OKで呼び出し元画面に遷移（戻る）
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				} else {
					// エラー発生とみなしSnowcapApiのセッション情報も削除しておく
					LoginActivity.logout(activity);
					activity.setResult(Activity.RESULT_OK, null);
					activity.finish();
				}
			} else if(url.indexOf(LoginActivity.getACSErrorCallbackPath()) != -1 || 
					  url.indexOf("?aspxerrorpath=" + LoginActivity.getACSSuccessCallbackPath()) != -1) {
				// An ACS error page, or a page naming the success callback in aspxerrorpath, logs
				// out and returns RESULT_OK with no Intent, the same as a failed login.
				LoginActivity.logout(activity);
				activity.setResult(Activity.RESULT_OK, null);
				activity.finish();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Called for every page start, redirects included; startProgress reuses the one
			// dialog.
			activity.startProgress(activity.getString(R.string.login_progress));
			if(url.indexOf(LoginActivity.getSnowcapLoginCallbackPath()) != -1 ||
					url.indexOf(LoginActivity.getACSSuccessCallbackPath()) != -1 ||
						url.indexOf(LoginActivity.getACSErrorCallbackPath()) != -1) {
				// Hides the view on callback and error URLs so their raw response stays out of
				// sight while onPageFinished handles them; login makes it visible again.
				activity.mWebView.setVisibility(WebView.INVISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error ends the activity with RESULT_OK and no Intent, matching the failure
			// case in onPageFinished.
			activity.setResult(Activity.RESULT_OK, null);
			activity.finish();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// SSLエラー時は読み込みを中止して呼び出し元へ戻る
			handler.cancel();
			activity.setResult(Activity.RESULT_OK, null);
			activity.finish();
		}

		@Override
		public void onTooManyRedirects(WebView view, Message dontResend, Message resend) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The default returns false, so the WebView loads every URL itself and each redirect
			// reaches onPageStarted and onPageFinished.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
