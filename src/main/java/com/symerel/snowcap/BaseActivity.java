/*
 * Base screen that gives subclasses a Handler on the thread that builds the activity, a
 * progress-bar toggle, and an SD card watch running from onCreate to onDestroy. finish() always
 * calls the subclass's clearActivity first.
 */
package com.symerel.snowcap;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public abstract class BaseActivity extends Activity {
	private static final int SD_CARD_WATCH_MSEC = 1000;

	protected Handler mHandler = new Handler();

	// Polls the SD card state until it becomes unavailable
	Runnable mSdCardWacherRunnable = new Runnable() {
		@Override
		public void run() {
			// Once the card is unavailable and the dialog is not yet shown, polling stops and the
			// dialog is raised. Otherwise the card is checked again every 1000 ms.
			if(!Misc.isSDCardAvailable() && !isShownNoAvailable) {
				showNoAvailableSdCard();
			} else {
				mHandler.postDelayed(mSdCardWacherRunnable, SD_CARD_WATCH_MSEC);
			}
		}
	};
	boolean isShownNoAvailable;

	protected abstract void clearActivity();

	@Override
	public void finish() {
		clearActivity();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShownNoAvailable = false;
		mHandler.post(mSdCardWacherRunnable);
	}

	@Override
	public void onDestroy() {
		// Removing the callback here stops the polling loop from outliving the activity.
		mHandler.removeCallbacks(mSdCardWacherRunnable);
		super.onDestroy();
	}

	/**
	 * The change is posted, so worker threads can call this. Screens without the wait_progress_bar
	 * view ignore it.
	 */
	protected void progressWait(final boolean show) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.wait_progress_bar);
				if (progressBar != null) {
					progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	protected void showNoAvailableSdCard() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Set inside the posted runnable, just before the dialog is shown.
				isShownNoAvailable = true;
				AlertDialogUtil.showAndFinish(BaseActivity.this, getString(R.string.message_no_sdcard));
				}
		});

	}
}
