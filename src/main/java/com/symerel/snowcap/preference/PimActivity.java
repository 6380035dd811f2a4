package com.symerel.snowcap.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.symerel.snowcap.R;

/**
 * Shows the privacy terms. Agree stores "pim_key" in the default preferences; both buttons
 * return RESULT_OK with the "agree" extra and finish.
 */
public class PimActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pim);
		// Set at once so that leaving by Back also returns "agree" false: the callers of
		// request 107 read the extra from the result's Intent.
		setAgreeResult(false);
	}

	public void onAgree(View view) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("pim_key", true);
		editor.commit();
		setAgreeResult(true);
		finish();
	}

	public void onDisagree(View view) {
		finish();
	}

	private void setAgreeResult(boolean agree) {
		Intent intent = new Intent();
		intent.putExtra("agree", agree);
		setResult(RESULT_OK, intent);
	}
}
