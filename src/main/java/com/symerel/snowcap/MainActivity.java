/*
 * Acts as the entry screen and requires the EULA agreement stored under "eula_key". It reopens
 * EulaActivity until the result is OK and closes if the user declines. Once the user has agreed
 * and an SD card is present, onResume starts a worker thread that calls
 * SnowcapApplication.initSync, waits TOTAL_CAPTURE_TIME_MSEC, then opens AnimationListActivity and
 * finishes.
 */
package com.symerel.snowcap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.symerel.snowcap.preference.EulaActivity;

public class MainActivity extends BaseActivity {

	private boolean mIsAgreed = false;

	/**
	 * Set once this screen has started its wait, so a later onResume starts no second one.
	 */
	private boolean mIsStarting = false;

	private void showEulaActivity() {
		// check EULA Activated
		SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		boolean is_agreed = pref.getBoolean("eula_key", false);
		// Mirrors the preference, so onResume can proceed at once when the user agreed earlier.
		mIsAgreed = is_agreed;  
		if(is_agreed == false) {
			Intent intent = new Intent(this, EulaActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			this.startActivityForResult(intent, Constants.REQUESTCODE_EULA);
		}
	}

	@Override
	protected void clearActivity() {

	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	// A non-OK EULA result, such as Back, shows the agreement again. An OK result must carry
    	// an Intent; "agree" false closes this screen.
    	if (resultCode != RESULT_OK &&
    		requestCode == Constants.REQUESTCODE_EULA) {
    		showEulaActivity();
    	} else if (requestCode == Constants.REQUESTCODE_EULA) {
    		boolean is_agreed = intent.getBooleanExtra("agree", false);  
    		if(is_agreed == false) {
    			finish();
    		} else {
    			mIsAgreed = true;
    		}
    	}
    	return;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// すでにEullaに同意済みか否か判定
		if(Misc.isSDCardAvailable()) {
			showEulaActivity();
		}
	}
		
	@Override
	protected void onResume() {
		
		super.onResume();
		// 一旦SDカードの有無は無視しない
		if(Misc.isSDCardAvailable() == false) {
			showNoAvailableSdCard();
			return;
		}
		if(mIsAgreed == true && mIsStarting == false) {
			mIsStarting = true;
			Thread th = new Thread( ){  
		        @Override
				public void run() {
		        	SnowcapApplication app = SnowcapApplication.getInstance();
					// The 2000 ms timer starts only after initSync returns.
					app.initSync(true);
	            	long start_time = System.currentTimeMillis();
	            	try {
						// Waits in 10 ms sleeps. An interrupt is ignored and the loop goes on
						// until 2000 ms have passed.
						while((System.currentTimeMillis() - start_time) < Constants.TOTAL_CAPTURE_TIME_MSEC) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
						}
	            	} catch(Exception e) {
	            		;
	            	}
					// startActivity and finish are both called from this worker thread.
					startActivity(new Intent(MainActivity.this, AnimationListActivity.class));
					finish();
		        }	            	
	        };
	        th.start();
		}
	}
	
}
