package com.symerel.snowcap.edit;

import android.os.Handler;
import android.os.Message;

public class CggenEditCommon {
    
    public static final int CALLBACK_PROGRESS_UPDATE = 92;
    public static final int CALLBACK_PROGRESS_STOP = 93;
    public static final int CALLBACK_FINISH_EXPORT_ANIMATION_GIF = 94;
    public static final int CALLBACK_FORCE_STOPPED_EXPORT_ANIMATION_GIF = 95;
    
    
    /**
     * Posts the message from a new short-lived thread so the caller never blocks on the handler. A
     * null handler drops the message.
     */
    public static void sendCallbackMessage(final Message message,
            final Handler handler) {
        if (handler != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

}
