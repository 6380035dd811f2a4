package com.symerel.snowcap;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.symerel.snowcap.preference.AboutActivity;
import com.symerel.snowcap.preference.EulaActivity;
import com.symerel.snowcap.preference.PimActivity;
import com.symerel.snowcap.share.FacebookUtil;
import com.symerel.snowcap.share.FacebookUtilCallback;
import com.symerel.snowcap.share.TwitterUtil;
import com.symerel.snowcap.snowcapserver.HttpCallback;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;

import java.io.IOException;
import java.util.Locale;

/**
 * Profile screen with toggles for the Snowcap server login, Facebook and Twitter, a nickname
 * button and links to info pages. Toggle clicks start logins or logouts; results return through
 * onActivityResult, which refreshes the toggles and may post mLoginCallback to repeat the action
 * that needed a login. updateControl reads toggle states from SnowcapAPI, FacebookUtil and
 * TwitterUtil, loading the Twitter token on a worker thread. Work finished on other threads
 * reaches the views by posting to mHandler.
 */
public class ProfileActivity extends BaseActivity {
	protected static final String TAG = ProfileActivity.class.getSimpleName();

	private Button mNiknameButton = null;

	/**
	 * Set when privacy terms are accepted just before mLoginCallback runs, so onAzure proceeds to
	 * login even if the toggle is unchecked; cleared on the next login result.
	 */
	private boolean mIsFirstPimOk = false;
	/**
	 * Action to resume after a login started from here succeeds. It is posted from
	 * onActivityResult for the login or privacy terms request.
	 */
	private Runnable mLoginCallback = null;
	/**
	 * Posted when the login activity returns RESULT_OK without result data.
	 */
	private Runnable mLoginErrorCallback = new Runnable () {
			@Override
			public void run() {
				MessageUtil.show(ProfileActivity.this, R.string.azure_failed);
			}
	};

	/**
	 * Lets callbacks from other threads refresh the toggles by posting to mHandler.
	 */
	final void postUpdateControl() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateControl();
			}
		});
	}

	/**
	 * Null or empty names fall back to the default nickname text; mNiknameButton must already be
	 * set, as onCreate does.
	 */
	final void setUsername(final String username) {
		String name = username;
		if (name == null || name.length() == 0) {
			name = getString(R.string.profile_nikname_default);
		}
		mNiknameButton.setText(name);
	}
	/**
	 * Posts the name only when the response parses to one; null responses and unparsed names leave
	 * the button as is.
	 */
	final void setUsernameByResponse(String response) {
		if (response != null) {
			final String username = SnowcapAPI.getUsername(response);
			if (username != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setUsername(username);
					}
				});
			}
		}
	}

	private void showUsernameDialog(String username) {
		// Every branch ends in progressWait(false). Session errors clear stored login info, reset
		// the name and refresh toggles on mHandler; other error codes show the server error
		// formatted with the code; a null response shows the LoginActivity error message if there
		// is one.
		LoginActivity.showUsernameDialog(this, username, new HttpCallback() {
			@Override
			public void finish(String response, Object params) {
				if (response != null) {
					setUsernameByResponse(response);
					int errCode = SnowcapAPI.getApiErrorCode(response);

					// On success the name was already applied above.
					if (SnowcapAPI.ERROR_SUCCEEDED == errCode) {
					} else {
						switch (errCode) {
 						case SnowcapAPI.ERROR_SESSION:
 						case SnowcapAPI.ERROR_SESSION_TIMEOUT:
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// ログインしてない
									MessageUtil.show(ProfileActivity.this, R.string.azure_error);
									SnowcapAPI.clearLoginInfo();
									String username = SnowcapAPI.getUsername();
									setUsername((username != null) ? username : ProfileActivity.this.getString(R.string.profile_nikname_default));
									updateControl();
								}
							});
							break;

						default:
		    				String tempErrMsg = String.format(getString(R.string.snowcap_server_error), errCode);
		    				MessageUtil.show(ProfileActivity.this, mHandler, tempErrMsg);
		    				break;
						}
					}
				} else {
					String errorMessage = LoginActivity.getSnowcapAPIErrorMessage(getApplicationContext());
					if (errorMessage != null) {
	    				MessageUtil.show(ProfileActivity.this, mHandler, errorMessage);
					}
				}
				progressWait(false);
			}
		});
	}

	/**
	 * Touches views, so it must run on the UI thread; Azure and Facebook states are set at once,
	 * while the Twitter toggle is updated later after its token loads on a new thread, so it may
	 * briefly show the previous state.
	 */
	final void updateControl() {
		ToggleButton azure = (ToggleButton)findViewById(R.id.profile_control_azure_button);
		ToggleButton facebook = (ToggleButton)findViewById(R.id.profile_control_facebook_button);

		azure.setChecked(SnowcapAPI.getSessionKey() != null);
		facebook.setChecked(FacebookUtil.getAccessToken() != null);

		new Thread() {
			@Override
			public void run() {
				final String accessToken = TwitterUtil.getAccessToken(getApplicationContext());

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ToggleButton twitter = (ToggleButton)findViewById(R.id.profile_control_twitter_button);

						twitter.setChecked(accessToken != null);
					}
				});
			}
		}.start();
	}

	@Override
	protected void clearActivity() {

	}

	/**
	 * Login goes through FacebookUtil with a callback that refreshes toggles on every outcome and,
	 * on success, saves the share flag; logout runs on a worker thread and refreshes only if it
	 * does not throw IOException.
	 */
	public void doFacebook(boolean state) {
		if (state) {
			FacebookUtil.login(this, new FacebookUtilCallback(getApplicationContext()) {

				private void postMessage(final String message) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialogUtil.show(ProfileActivity.this.getApplicationContext(), message, null);
						}
					});
				}

				@Override
				public void callbackCancel() {
					postUpdateControl();
				}

				@Override
				public void callbackComplete(String accessToken) {
					FacebookUtil.saveShareFlg(ProfileActivity.this, true);
					postUpdateControl();
				}

				@Override
				public void callbackError(String errorMessage) {
					postMessage(errorMessage);
					postUpdateControl();
				}

			});
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						FacebookUtil.logout(ProfileActivity.this);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								updateControl();
							}
						});
						
					} catch (IOException e) {
						// 失敗しても何もしない
					}
				}
			}.start();
		}
	}

	/**
	 * Both paths clear any stored Twitter exception first, so the REQUESTCODE_TWITTER result only
	 * sees an exception recorded after this call.
	 */
	public void doTwitter(boolean isLogin) {
		if (isLogin) {
			TwitterUtil.clearException();
			TwitterUtil.login(this);
		} else {
			TwitterUtil.clearException();
			TwitterUtil.logout(this);
		}
	}

	public void onAbout(View view) {
		Intent intent = new Intent(this, AboutActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Receives every result before the switch, whatever the request code.
		FacebookUtil.authorizeCallback(reqCode, resultCode, data);
		switch (reqCode) {
		case Constants.REQUESTCODE_LOGIN:
			// LoginActivityからの戻り
			updateControl();
			// Cleared on any login result, so only the callback run right after a privacy terms
			// agreement sees it set.
			mIsFirstPimOk = false;
			if (resultCode == RESULT_OK) {
				if (data != null) {
					setUsername(SnowcapAPI.getUsername());
					// Resumes the action that required login, such as re-running onAzure or
					// onNikname.
					if (mLoginCallback != null) {
						mHandler.post(mLoginCallback);
					}
				} else {
					setUsername(null);
					if (mLoginErrorCallback != null) {
						mHandler.post(mLoginErrorCallback);
					}
				}
			} else {
				// 未ログインのまま終了
			}
			break;
		case Constants.REQUESTCODE_PIM:
			// Reads the "agree" extra, defaulting to false; data must be non-null here.
			boolean isAgreed = data.getBooleanExtra("agree", false);
			if (isAgreed) {
				if (mLoginCallback != null) {
					mIsFirstPimOk = true;
					mHandler.post(mLoginCallback);
				}
			} else {
				// 利用規約に同意しなかった場合
			}
			break;
		case Constants.REQUESTCODE_FACEBOOK:
			break;
		case Constants.REQUESTCODE_TWITTER:
			// Cleared before the alert so the same recorded failure is reported once.
			if (TwitterUtil.getException() != null) {
				TwitterUtil.clearException();
			    AlertDialogUtil.show(this, getString(R.string.azure_failed), null);
			}
			break;
		}
	}

	/**
	 * Checked (or after privacy terms agreement) with no session key: stores a callback that
	 * re-runs this method and launches login. Checked with a session key does nothing. Unchecked:
	 * logs out and, on success, resets the name and toggles.
	 */
	public void onAzure(View view) {
		final ToggleButton thisView = (ToggleButton)view;

		boolean isChecked = thisView.isChecked();
		String sessionKey = SnowcapAPI.getSessionKey();

		if (isChecked || mIsFirstPimOk) {
			if (sessionKey == null) {
				mLoginCallback = new Runnable() {
					@Override
					public void run() {
						onAzure(thisView);
					}
				};
				LoginActivity.launchActivity(this, Constants.REQUESTCODE_LOGIN);
			}
		} else {
			if (LoginActivity.logout(this)) {
				String username = SnowcapAPI.getUsername();
				setUsername((username != null) ? username : this.getString(R.string.profile_nikname_default));
				updateControl();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_activity);

		mNiknameButton = (Button)findViewById(R.id.profile_nikname_button);
		
		// The button keeps its layout text when no name is stored.
		String username = SnowcapAPI.getUsername();
		if (username != null) {
			setUsername(username);
		}

		// 日本語で、densityが 1.5以下(hdpi以下)の場合はTwitter項目の文言を切り替える
		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			WindowManager w = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			DisplayMetrics m = new DisplayMetrics();
			d.getMetrics(m);
			if (m.density <= 1.5f) {
				TextView twitterOnText = (TextView)findViewById(R.id.profile_control_item_text_twitter);
				twitterOnText.setText(getResources().getString(R.string.profile_control_item_text_twitter2));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu is inflated only for debuggable builds.
		if (Misc.isDebugAble(this)) {
			MenuInflater inflator = getMenuInflater();
			inflator.inflate(R.menu.profile_activity_menu, menu);
		}
		return true;
	}

	public void onEmail(View view) {
	}

	public void onEula(View view) {
		Intent intent = new Intent(this, EulaActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	public void onFAQ(View view) {
		StringBuilder builder = new StringBuilder(getString(R.string.faq_path));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
		startActivity(intent);
	}

	public void onFacebook(View view) {
		ToggleButton button = (ToggleButton)view;
		doFacebook(button.isChecked());
	}

	public void onNikname(View view) {
		String username = SnowcapAPI.getUsername();
		if (username != null) {
			showUsernameDialog(username);
		} else {
			// Re-runs onNikname after login so the name dialog opens once a username exists; the
			// null view is never read.
			mLoginCallback = new Runnable () {
				@Override
				public void run() {
					onNikname(null);
				}
			};
			LoginActivity.launchActivity(ProfileActivity.this, Constants.REQUESTCODE_LOGIN);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.option_menu_intent_test:
			snowcapInfoDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	public void onPim(View view) {
		// PIM画面へ
		Intent intent = new Intent(ProfileActivity.this, PimActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes toggles each time the screen returns, e.g. after a login or logout done in
		// another activity.
		updateControl();
	}

	public void onSdnaWeb(View view) {
		StringBuilder builder = new StringBuilder(getString(R.string.sdna_home_path));
		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			// A Japanese locale opens the "j/" subpath of the home page.
			builder.append("j/");
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
		startActivity(intent);
	}

	public void onTwitter(View view) {
		ToggleButton button = (ToggleButton)view;
		doTwitter(button.isChecked());
	}

	public void onTwitterLink(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.prof_twitter_info)));
		startActivity(intent);
	}

	/**
	 * Builds "[Client]\n<label>\nver: <versionName>", adding " Debug" for debuggable builds; if
	 * the package lookup fails the dialog shows with no message.
	 */
	public void snowcapInfoDialog() {
		PackageInfo pkg = null;
        try {
            final String pkgName = getPackageName();
            pkg = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {}

        String msg = null;
        if (pkg != null) {
			StringBuilder sb = new StringBuilder();

			ApplicationInfo ainfo = pkg.applicationInfo;
			sb.append("[Client]\n");
			if (ainfo != null) {
				sb.append(getPackageManager().getApplicationLabel(ainfo)).append("\n");
			}
			sb.append("ver: ").append(pkg.versionName);

			if (Misc.isDebugAble(this))  {
				sb.append(" Debug");
			}

			msg = sb.toString();
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
		builder.setPositiveButton(getString(android.R.string.ok), null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
