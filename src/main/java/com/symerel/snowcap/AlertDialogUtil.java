/*
 * Builds and shows a one-button alert titled with the app name, optionally running a callback when
 * it closes; showAndFinish uses that callback to finish the calling activity.
 */
package com.symerel.snowcap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class AlertDialogUtil {
    
    public static void show(Context context, String message, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);

        // A null click listener means OK just closes the dialog, which still fires the dismiss
        // listener.
        builder.setPositiveButton(context.getString(android.R.string.ok), null);
        AlertDialog dialog = builder.create();
		if (onDismiss != null) {
			dialog.setOnDismissListener(onDismiss);
		}
		dialog.show();
    }

    /**
     * Shows the message, and finishes the activity once the dialog is dismissed.
     */
    public static void showAndFinish(final Activity activity, String message) {
        show(activity, message, new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Runs whenever the dialog is dismissed, not only on OK, so the activity closes
                // either way.
                activity.finish();
            }
        });
    }
    
}
