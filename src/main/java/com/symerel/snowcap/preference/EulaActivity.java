package com.symerel.snowcap.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.symerel.snowcap.R;

/**
 * Shows the terms of use. Agree stores "eula_key" in the default preferences; both buttons
 * return RESULT_OK with the "agree" extra and finish.
 */
public class EulaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);
	}

	public void onAgree(View view) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("eula_key", true);
		editor.commit();
		returnResult(true);
	}

	public void onDisagree(View view) {
		returnResult(false);
	}

	private void returnResult(boolean agree) {
		Intent intent = new Intent();
		intent.putExtra("agree", agree);
		setResult(RESULT_OK, intent);
		finish();
	}
}
