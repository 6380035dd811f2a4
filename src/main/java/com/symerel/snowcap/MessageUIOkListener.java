/*
 * Dialog button listener that runs its Runnable on click; MessageUIShowRunnable passes null, so
 * its OK only closes the dialog.
 */
package com.symerel.snowcap;

import android.content.DialogInterface;

final class MessageUIOkListener implements DialogInterface.OnClickListener {

	final Runnable callback;
	
	MessageUIOkListener(Runnable callback) {
		this.callback = callback;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(callback != null) {
			callback.run();
		}
	}
}
