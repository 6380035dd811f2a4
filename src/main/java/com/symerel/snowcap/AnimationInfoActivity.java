/*
 * Shows the details of one animation passed in through the intent and lets the user delete it or
 * report it to the server. A local item is deleted through the download cache; a remote item is
 * deleted or reported by a worker thread that calls SnowcapAPI. While that worker is stored in
 * mAPIThread, new delete or report requests return at once, and the worker posts its results back
 * through mHandler. When the user id or session is missing, the login screen is launched, and
 * mLoginCallback holds the action to retry from onActivityResult. The back key returns the info
 * and query mode to the caller.
 */
package com.symerel.snowcap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.data.LocalAnimationInfo;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;

import java.io.File;
import java.util.Date;

public class AnimationInfoActivity extends BaseActivity {
	protected static final String TAG = "AnimationInfoActivity";

	/**
	 * Set only when the intent carries an AnimationInfo. The delete and report paths read it
	 * without a null check.
	 */
	private AnimationInfo mAnimationInfo = null;
	/**
	 * One of the AnimationListActivity query modes. It picks which of the report and delete
	 * buttons are shown and is handed back to the caller on back.
	 */
	private int mQueryMode = -1;

	/**
	 * Non-null while a server request runs, so only one delete or report runs at a time. The
	 * worker clears it as its last steps, whatever the result.
	 */
	Thread mAPIThread = null;
	/**
	 * Retried once login returns OK with data. It is null when login is launched
	 * without a retry.
	 */
	private Runnable mLoginCallback = null;

	/**
	 * A null file does nothing. The screen closes only if the file no longer exists after the
	 * cache delete, so a failed delete leaves it open.
	 */
	private void deleteLocalFile(File file) {
		if (file != null) {
			SnowcapDownloadCache.getInstance().deleteCache(file);
			if (!file.exists()) {
				finish();
			}
		}
	}

	/**
	 * There are four outcomes. With no user id, login is launched with this method as its retry.
	 * If the user id differs from the owner's, a toast refuses. With no session, login is launched
	 * without a retry. Otherwise the worker runs. For example, user "u1" deleting an item owned by
	 * "u1" with a session present starts the worker.
	 */
	final void deleteRemoteFile() {
		if (mAPIThread != null) {
			return;
		}
		String user_id = SnowcapAPI.getUserId();
		if (user_id != null) {
			if (user_id.compareTo(mAnimationInfo.user_id) == 0) {
				final String session = SnowcapAPI.getSessionKey();
				final String data_id = mAnimationInfo.data_id;
				if (session != null) {
					progressWait(true);
					mAPIThread = new Thread() {
						@Override
						public void run() {
							SnowcapAPI api = new SnowcapAPI();
							String res = api.deleteImage(session, data_id);
							// The session errors are handled as auth errors that clear the login
							// info. Any other failure code is shown in the connect-error message.
							final int error_code = SnowcapAPI.getApiErrorCode(res);

							// The worker is not the UI thread, so toasts, dialogs and finish() are
							// posted to mHandler.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (error_code == SnowcapAPI.ERROR_SUCCEEDED) {
										Toast.makeText(
												AnimationInfoActivity.this,
												R.string.complete_delete, Toast.LENGTH_LONG)
												.show();
										finish();
									} else if (error_code == SnowcapAPI.ERROR_SESSION
											|| error_code == SnowcapAPI.ERROR_SESSION_TIMEOUT) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												MessageUtil.show(
														AnimationInfoActivity.this,
														R.string.message_auth_error);
												SnowcapAPI.clearLoginInfo();
											}
										});
									} else {
										String message = String.format(
												getString(R.string.error_connect),
												error_code);
										MessageUtil.show(
												AnimationInfoActivity.this,
												mHandler, message);
									}
								}
							});

							// These run right after the post above is queued, not after it has
							// run, so the guard is cleared on every result.
							mAPIThread = null;
							progressWait(false);
						}
					};
					mAPIThread.start();
				} else {
					// With no retry set, a successful login only returns, and the user must press
					// delete again.
					mLoginCallback = null;
					LoginActivity.launchActivity(this, Constants.REQUESTCODE_LOGIN);
				}
			} else {
				Toast.makeText(this,
						R.string.message_not_post_yourself_mage_delete, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			mLoginCallback = new Runnable() {
				@Override
				public void run() {
					deleteRemoteFile();
				}
			};
			LoginActivity.launchActivity(this, Constants.REQUESTCODE_LOGIN);
		}
	}

	/**
	 * The extra keys must match the ones read in onCreate and written back in onKeyDown.
	 */
	public static void launchActivity(Activity activity,
			AnimationInfo animationInfo, int mode, int reqCode) {
		Intent intent = new Intent(activity, AnimationInfoActivity.class);
		intent.putExtra("animationInfo", animationInfo);
		intent.putExtra("queryMode", mode);
		activity.startActivityForResult(intent, reqCode);
	}

	@Override
	protected void clearActivity() {
	}

	/**
	 * Local items go to the file path; everything else goes to the server path.
	 */
	public void deleteData() {
		if (mAnimationInfo instanceof LocalAnimationInfo) {
			LocalAnimationInfo localInfo = (LocalAnimationInfo) mAnimationInfo;
			deleteLocalFile(localInfo.file);
		} else {
			deleteRemoteFile();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the privacy terms the pending callback runs only when the result carries
		// agree=true.
		if (requestCode == Constants.REQUESTCODE_LOGIN) {
			// The login result retries only with RESULT_OK and non-null data, so a cancelled login
			// drops the pending action.
			if (resultCode == RESULT_OK && data != null && mLoginCallback != null)
				mHandler.post(mLoginCallback);
		} else if (requestCode == Constants.REQUESTCODE_PIM
				&& data != null
				&& data.getBooleanExtra("agree", false)
				&& mLoginCallback != null) {
			mHandler.post(mLoginCallback);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.animation_info_activity);

		Intent intent = getIntent();

		// A missing mode defaults to QUERY_MODE_ALL, which is report mode.
		mQueryMode = intent.getIntExtra("queryMode", AnimationListActivity.QUERY_MODE_ALL);
		// When this is missing, no field is filled and mAnimationInfo stays null, so onDelete then
		// shows no dialog.
		AnimationInfo animationInfo = (AnimationInfo) intent
				.getSerializableExtra("animationInfo");
		if (animationInfo != null) {
			mAnimationInfo = animationInfo;
			TextView userName = (TextView) findViewById(R.id.animation_user_name);
			TextView createTime = (TextView) findViewById(R.id.animation_create_time);
			TextView urlLabel = (TextView) findViewById(R.id.animation_url_label);
			TextView urlText = (TextView) findViewById(R.id.animation_url);
			Button report = (Button) findViewById(R.id.animation_report);
			Button delete = (Button) findViewById(R.id.animation_delete);

			userName
					.setText(animationInfo.user_name != null ? animationInfo.user_name
							: "");
			createTime
					.setText(animationInfo.create_time != null ? animationInfo
							.getCreateTime() : "");
			// The mobile URL is preferred; web_url is shown only when none can be built from
			// data_id.
			String mobile_url = SnowcapAPI
					.getMobileUrl(animationInfo.data_id);
			urlText
					.setText(mobile_url != null ? mobile_url : animationInfo.web_url);

			RelativeLayout btnlLayout = (RelativeLayout) findViewById(R.id.animation_info_buttons);
			// For local items, the time and URL fields are overwritten with the file's
			// modification time and absolute path. The path is not clickable, and the button area
			// is hidden.
			if (mAnimationInfo instanceof LocalAnimationInfo) {
				LocalAnimationInfo localAnimationInfo = (LocalAnimationInfo) animationInfo;
				createTime
						.setText(localAnimationInfo.file != null ? new Date(
								localAnimationInfo.file.lastModified())
								.toLocaleString() : "");
				urlText
						.setText(localAnimationInfo.file != null ? localAnimationInfo.file
								.getAbsolutePath()
								: "");
				urlText.setClickable(false);
				urlText.setTextColor(Color.BLACK);
				Resources res = getResources();
				urlLabel.setText(res.getString(R.string.label_file));
				if (btnlLayout != null) {
					btnlLayout.setVisibility(View.GONE);
				}
			} else {
				// Delete is enabled only when the logged-in user owns the item. With no user id,
				// the layout's default enabled state is kept.
				String user_id = SnowcapAPI.getUserId();
				if (user_id != null)
					delete.setEnabled(user_id.compareTo(mAnimationInfo.user_id) == 0);
				urlText.setClickable(true);
				urlText.setTextColor(Color.BLUE);
				Resources res = getResources();
				urlLabel.setText(res.getString(R.string.label_url));
				if (btnlLayout != null) {
					btnlLayout.setVisibility(View.VISIBLE);
				}
			}

			// Public mode shows report only. Own and local modes show delete only. Any other mode
			// keeps the layout's visibility.
			if (mQueryMode == AnimationListActivity.QUERY_MODE_ALL) {
				delete.setVisibility(View.GONE);
				report.setVisibility(View.VISIBLE);
			} else if (mQueryMode == AnimationListActivity.QUERY_MODE_MYIMAGE) {
				delete.setVisibility(View.VISIBLE);
				report.setVisibility(View.GONE);
			} else if (mQueryMode == AnimationListActivity.QUERY_MODE_LOCAL) {
				delete.setVisibility(View.VISIBLE);
				report.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Nothing happens when no info was loaded. The confirmation text differs for local and remote
	 * items, and only OK leads to deleteData.
	 */
	public void onDelete(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (mAnimationInfo != null) {
			if (mAnimationInfo instanceof LocalAnimationInfo) {
				alert.setMessage(R.string.message_data_delete);
			} else {
				alert.setMessage(R.string.message_image_delete);
			}
			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							deleteData();
						}
					});
			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			alert.show();
		}

	}

	/**
	 * On back key-down, RESULT_OK is returned with the same info and mode so the caller
	 * can restore its state.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down action is handled, so the result is set once per key press rather than
		// again on key-up.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			intent.putExtra("animationInfo", mAnimationInfo);
			intent.putExtra("queryMode", mQueryMode);
			setResult(RESULT_OK, intent);
			finish();
		}

		// Called even after finish(), so the default back handling still sees the event.
		return super.onKeyDown(keyCode,event);
	}

	public void onReport(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.message_image_report);
		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						reportData();
					}
				});
		alert.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Text that does not contain "http" anywhere is ignored, so only URL-like text opens a viewer.
	 */
	public void onWebUrl(View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String inputString = textView.getText().toString();
			if (inputString != null && -1 != inputString.indexOf("http")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(inputString));
				startActivity(intent);
			}
		}
	}

	/**
	 * Unlike delete, there is no ownership check. Any item can be reported once a session exists,
	 * and a missing session starts login with this method as its retry.
	 */
	public void reportData() {
		if (mAPIThread != null) {
			return;
		}
		final String session = SnowcapAPI.getSessionKey();
		final String requestData_id = mAnimationInfo.data_id;
		if (session != null) {
			progressWait(true);
			mAPIThread = new Thread() {
				@Override
				public void run() {
					SnowcapAPI api = new SnowcapAPI();
					String res = api.reportViolationAgreement(
							session, requestData_id);
					String errMessage = null;

					// A null response is treated as a busy server, not as an error code.
					if (res != null) {
						final int error_code = SnowcapAPI
								.getApiErrorCode(res);
						if (error_code == SnowcapAPI.ERROR_SUCCEEDED) {
							errMessage = getString(R.string.complete_report);
						} else if (error_code == SnowcapAPI.ERROR_REPORT_EXISTS) {
							errMessage = getString(R.string.message_already_report);
						} else if (error_code == SnowcapAPI.ERROR_SESSION
								|| error_code == SnowcapAPI.ERROR_SESSION_TIMEOUT) {
							// Session errors leave errMessage null, so only the auth-error dialog
							// is shown and the stored login is cleared.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									MessageUtil.show(AnimationInfoActivity.this,
											R.string.message_auth_error);
									SnowcapAPI.clearLoginInfo();
								}
							});
						} else {
							errMessage = String.format(getString(R.string.error_connect), error_code);
						}
					} else {
						errMessage = getString(R.string.message_server_busy);
					}

					// This overload takes mHandler, so it is called straight from the worker
					// thread.
					if (errMessage != null) {
						MessageUtil.show(AnimationInfoActivity.this, mHandler,
								errMessage);
					}

					mAPIThread = null;
					progressWait(false);
				}
			};
			mAPIThread.start();
		} else {
			mLoginCallback = new Runnable() {
				@Override
				public void run() {
					reportData();
				}
			};
			LoginActivity.launchActivity(this, Constants.REQUESTCODE_LOGIN);
		}
	}

}
