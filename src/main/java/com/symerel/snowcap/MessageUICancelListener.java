/*
 * Dialog button listener that runs its Runnable on click, or does nothing when it is null.
 */
package com.symerel.snowcap;

import android.content.DialogInterface;

final class MessageUICancelListener implements DialogInterface.OnClickListener {

	final Runnable negativeCallback;
	
	MessageUICancelListener(Runnable negativeCallback) {
		this.negativeCallback = negativeCallback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(negativeCallback != null) {
			negativeCallback.run();
		}
	}

}
