/*
 * Thin wrappers over AlertDialogUtil.show: one takes a string resource, the other posts the alert
 * through a Handler so code running off that handler's thread can show it.
 */
package com.symerel.snowcap;

import android.content.Context;
import android.os.Handler;

public final class MessageUtil {

	public static void show(Context context, int resourceId) {
		AlertDialogUtil.show(context, context.getString(resourceId), null);
	}

	public static void show(final Context context, Handler handler, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialogUtil.show(context, message, null);
			}
		});
	}
	
}
