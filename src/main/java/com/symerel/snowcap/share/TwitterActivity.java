/*
 * Hosts a full-screen WebView for the login. onCreate creates the view and starts
 * RequestTokenThread, whose result returns through mHandler and loadWebView to LoadWebViewThread.
 * Callers start it for a result through launchActivity.
 */
package com.symerel.snowcap.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.symerel.snowcap.Constants;

public class TwitterActivity extends Activity{

	WebView mWebView = null;
	/**
	 * Created while the activity is constructed, so it binds to that thread's Looper and its
	 * posted runnables run there.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * The single client instance set on the WebView by LoadWebViewThread.
	 */
	LoginWebViewClient mLoginWebViewClient = new LoginWebViewClient(this);	
	
		public static void launchActivity(Activity activity) {
	        launchActivity(activity, Constants.REQUESTCODE_TWITTER);
		}
		private static void launchActivity(Activity activity, int requestCode) {
			Intent intent = new Intent(activity, TwitterActivity.class);
			activity.startActivityForResult(intent, requestCode);
		}
		final void loadWebView(String url) {
			// WebView methods must run on the UI thread.
	         runOnUiThread(new LoadWebViewThread(this,url));
	    }
		private void login() {
			new RequestTokenThread(this).start();
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mWebView = new WebView(this);
			setContentView(mWebView);
			login();

		}
}
