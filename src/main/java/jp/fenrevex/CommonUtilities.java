package jp.fenrevex;

import android.content.Context;
import android.content.Intent;

/**
 * Shared GCM constants, plus a helper for broadcasting messages to the UI.
 */
public class CommonUtilities {

   // give your server registration url here
    static final String SERVER_URL = "http://203.0.113.1/fenrevex/iphone_app_php/android_push/register.php"; 

    // Google project id
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    static final String TAG = "FenreVex GCM";

    static final String DISPLAY_MESSAGE_ACTION = "jp.fenrevex.push_notifications.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";

    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Main's mHandleMessageReceiver listens for this action and reads EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
