package com.symerel.snowcap.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.symerel.snowcap.R;

public class EmailUtil {

	private static final String EMAIL_SHARE_FLG_KEY = "EMAIL_SHARE_FLG_KEY";

	private static final String EMAIL_PREF_NAME = "EMAIL_PREF";

	public static boolean loadShareFlg(Context context) {
		SharedPreferences pref = context.getSharedPreferences(EMAIL_PREF_NAME, Activity.MODE_PRIVATE);
		return pref.getBoolean(EMAIL_SHARE_FLG_KEY, false);
	}

	public static void saveShareFlg(Context context, boolean flg) {
		SharedPreferences pref = context.getSharedPreferences(EMAIL_PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(EMAIL_SHARE_FLG_KEY, flg);
		editor.commit();
	}

	/**
	 * Opens a mail app (mailto, to the address when one is given) with the title line as subject,
	 * or the app name when there is none, and the title line and the link as text.
	 */
	public static void sendEmail(Activity activity, String message, String url, String address, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address != null ? address : "")));
		String subject = message.trim();
		intent.putExtra(Intent.EXTRA_SUBJECT, subject.length() > 0 ? subject : activity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, message + url);
		activity.startActivityForResult(intent, requestCode);
	}
}
