package com.symerel.snowcap.edit;

import android.os.Handler;
import android.os.Message;

public class CggenEditCommon {
    
    public static final int CALLBACK_PROGRESS_UPDATE = 92;
    public static final int CALLBACK_PROGRESS_STOP = 93;
    public static final int CALLBACK_FINISH_EXPORT_ANIMATION_GIF = 94;
    public static final int CALLBACK_FORCE_STOPPED_EXPORT_ANIMATION_GIF = 95;
    
    
    /**
     * Queues the message on the handler at once, so messages arrive in the order they were sent.
     * A null handler drops the message.
     */
    public static void sendCallbackMessage(final Message message,
            final Handler handler) {
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

}
