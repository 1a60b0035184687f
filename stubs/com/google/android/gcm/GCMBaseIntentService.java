package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Plain stand-in for the GCM library's base intent service: Google's push service can't be had
 * here. A registration answer (from GCMRegistrar.register) goes to onRegistered; any other
 * intent the service is started with is an incoming message and goes to onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids are dropped here; the GCM library keeps them and hands them out through
	 * getSenderIds.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(intent.getAction())) {
			onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
		} else {
			onMessage(context, intent);
		}
	}

	/**
	 * Called when the device has been registered, with its registration id.
	 */
	protected abstract void onRegistered(Context context, String registrationId);

	/**
	 * Called for a pushed message; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);
}
