/*
 * Watches the login WebView for the callback URL. When a page that contains it starts loading, the
 * view is hidden and the oauth_verifier query parameter goes to AccessTokenThread, which finishes
 * the activity. Load errors on other URLs appear as a toast. The resubmission, HTTP auth, SSL
 * error and redirect callbacks have empty bodies.
 */
package com.symerel.snowcap.share;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class LoginWebViewClient extends WebViewClient {
	final TwitterActivity activity;

	public LoginWebViewClient(TwitterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if ((url.indexOf(TwitterUtil.getCallbackUrl())) != -1) {
/*
 * 向こうで処理しているのでなにもしない
 */
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if ((url.indexOf(TwitterUtil.getCallbackUrl())) != -1) {
/*
 * 向こうで処理しているのでなにもしない
 */
		}
	}

	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		// The match is by substring, so any URL that contains the callback URL takes this path,
		// including one with a query such as ?oauth_verifier=abc.
		if ((url.indexOf(TwitterUtil.getCallbackUrl())) != -1) {
			activity.mWebView.setVisibility(View.INVISIBLE);
			Uri uri = Uri.parse(url);
			// This is null when the parameter is absent, and it is passed on unchecked.
			final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			try {
				new AccessTokenThread(this, oauthVerifier).start();
			} catch (Exception e) {
				TwitterUtil.logout(activity);
				activity.finish();
			}
   }
    }


	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// A failure on the callback URL itself is not shown, because onPageStarted has already
		// handed that load to AccessTokenThread.
		if (failingUrl.indexOf(TwitterUtil.getCallbackUrl()) == -1) {
			Toast.makeText(view.getContext(), "errorCode(" + errorCode + ") " + description, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
	}

}
