package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Plain stand-in for Google's GCM client library (gcm.jar): Google's push service can't be had
 * here. Only the members the app calls. Registering makes up a registration id, keeps it in this
 * library's own preferences, and hands it to the app's GCMIntentService as the real library does
 * once Google answers.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/**
	 * Action and extra of the registration answer the real service sends.
	 */
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/**
	 * The real method throws when the device can't use GCM; every device can use the stand-in.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The real method throws when the manifest lacks GCM's permission and receiver; the stand-in
	 * needs neither.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * The id given by register(), or "" when the app has not registered yet.
	 */
	public static String getRegistrationId(Context context) {
		// The GCM library also gives an empty id when the app's version has changed since
		// registering; this stub keeps no version.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes up a registration id, stores it, and starts the app's GCMIntentService
	 * ({package}.GCMIntentService) with the registration answer, which calls its onRegistered.
	 * Like the real call, it returns before the service has run.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = "stub-" + UUID.randomUUID().toString();

		SharedPreferences.Editor editor = getPreferences(context).edit();
		// The id is stored here before the service runs; the GCM library stores it only once
		// Google's registration answer reaches it.
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/**
	 * The real method drops the library's retry receiver; the stand-in has none.
	 */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
