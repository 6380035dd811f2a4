/*
 * Shows a one-button alert with the given message; a null message gives an alert with no text, and
 * any exception from show is ignored.
 */
package com.symerel.snowcap;

import android.app.AlertDialog;
import android.content.Context;

final class MessageUIShowRunnable implements Runnable {

	final Context context;
	final String message;
	
	MessageUIShowRunnable(Context context, String message) {
		this.context = context;
		this.message = message;
	}
	
	@Override
	public final void run() {
		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		if(message != null) {
			bld.setMessage(message);
		}
		bld.setPositiveButton(android.R.string.ok, new MessageUIOkListener(null));
		try {
			bld.show();
		} catch(Exception e) {}
	}
}
