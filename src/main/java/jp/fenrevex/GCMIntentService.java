/*
 * Runs as the GCM intent service for CommonUtilities.SENDER_ID. The registration callback only
 * logs the id, and each pushed message's text is handed to CommonUtilities.displayMessage.
 */
package jp.fenrevex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM registration answers and pushed messages. A message's "message" extra is
 * broadcast to the screen (CommonUtilities.displayMessage), where Main shows it as a toast.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	/**
	 * The registration id is kept by GCMRegistrar; Main reads it on its next start and sends it to
	 * the server.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(CommonUtilities.TAG, "Device registered: regId = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A push without the extra gives null, which is passed on unchanged.
		String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
		CommonUtilities.displayMessage(context, message);
	}
}
