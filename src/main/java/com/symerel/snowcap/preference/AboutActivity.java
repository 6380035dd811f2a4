/*
 * Built once in onCreate: after the layout is inflated, the name view gets the application label
 * and the version view the manifest version name.
 */
package com.symerel.snowcap.preference;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.symerel.snowcap.R;

/**
 * Shows the app's name and the version name from the manifest.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		PackageManager pm = getPackageManager();
		TextView name = (TextView) findViewById(R.id.about_app_name);
		name.setText(getApplicationInfo().loadLabel(pm));
		// If the package lookup throws, the version view keeps whatever text the layout gives it;
		// the name is already set by then.
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			TextView version = (TextView) findViewById(R.id.about_version);
			version.setText(getString(R.string.about_version, info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
