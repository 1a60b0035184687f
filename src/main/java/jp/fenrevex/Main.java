/*
 * Splash screen that applies the saved language, starts push registration and then routes to Home
 * or Login. onCreate reads the stored user id and language, registers a receiver that toasts push
 * messages and, when the network is up, fetches or requests a GCM registration id. For a stored
 * user, NetworkCheckTask then saves whether unread messages exist and checks the device token with
 * the server, re-sending it when the check does not answer "0". A non-empty user id leads to Home
 * and an empty one to Login, and the splash screen finishes either way.
 */
package jp.fenrevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import common.Common;

import home.Home;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.BuildString;
import utils.ConnectionDetector;

public class Main extends Activity {

	private SharedPreferences pref;
	private int count, language;
	private ConnectionDetector cd;
	/**
	 * device_token is filled in onCreate before NetworkCheckTask starts and reads it on a worker
	 * thread; an empty value means no registration id was available at start-up.
	 */
	private String userid = "", device_token = "", languageToLoad;
	/**
	 * Written by the background task and read in onPostExecute to choose the next screen.
	 */
	private boolean user = false, notifications = false;

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);

		pref = getSharedPreferences(Common.PREFERENCES, MODE_PRIVATE);
		userid = pref.getString("userid", "");
		// Trimmed so that a stored id made only of spaces counts as no user and leads to Login.
		userid = userid.trim();
		language = pref.getInt("language", 0);

		// Language code 0 loads Japanese and 1 loads English; the default of 0 means Japanese when
		// nothing was saved.
		switch (language) {
		case 0:
			languageToLoad = "ja";
			break;
		case 1:
			languageToLoad = "en";
			break;
		}

		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Updating the base context's configuration makes resources loaded afterwards, including
		// the task's dialog strings, use the chosen language.
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				CommonUtilities.DISPLAY_MESSAGE_ACTION));

		cd = new ConnectionDetector(getApplicationContext());

		// Without a connection no registration is attempted and device_token stays empty, so the
		// task skips the token check.
		if (cd.isConnectingToInternet()) {

			GCMRegistrar.checkDevice(this);

			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);

			device_token = regId;

			// An empty id means this device has no registration yet. register runs asynchronously,
			// so device_token stays empty for the rest of this start-up.
			if (regId.equals("")) {

				GCMRegistrar.register(this, CommonUtilities.SENDER_ID);

			} else {
				// A known id is saved as "device_token" in the same preferences the user id came
				// from.
				SharedPreferences.Editor editor = pref.edit();

				editor.putString("device_token", regId);
				editor.commit();
			}
		}

		new NetworkCheckTask().execute();
	}

	/**
	 * Called from the network error dialog to end the splash screen.
	 */
	private void closeapp() {
		finish();
	}

	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString(
					CommonUtilities.EXTRA_MESSAGE);
			// The wake lock is held only while the toast is queued and is released right after.
			WakeLocker.acquire(getApplicationContext());

			Toast.makeText(getApplicationContext(),
					"New Message: " + newMessage, Toast.LENGTH_LONG).show();

			WakeLocker.release();
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// Both calls share one try, so if unregistering throws, GCMRegistrar.onDestroy is
			// skipped and the error is only logged.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
		super.onDestroy();
	}

	class NetworkCheckTask extends AsyncTask<Void, String, Boolean> {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);

		protected void onProgressUpdate(String... string) {
			if (string[0] == getResources().getString(R.string.network_error)) {

				builder.setTitle(R.string.title_error);
				builder.setMessage(string[0]);
				builder.setNegativeButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								closeapp();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Nothing in doInBackground sets this to false, so every run ends by opening Home or
			// Login; failures inside the try are only printed.
			boolean isSuccess = true;

			if (userid.equals("")) {
				user = false;
			}

			else {

				user = true;

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						1);
				nameValuePair.add(new BasicNameValuePair("user_id", userid));

				try {
					String strcline = Common.connect(nameValuePair,
							Common.getMessagesCount());
					// Strips everything but digits, so a reply such as "count:3" becomes "3" and
					// sets notifications to true; a reply with no digits leaves the saved flag
					// unchanged.
					strcline = strcline.replaceAll("[^0-9]", "");

					if (!strcline.equals("")) {
						count = Integer.valueOf(strcline);

						if (count > 0) {
							notifications = true;
						} else {
							notifications = false;
						}

						SharedPreferences sp = getSharedPreferences(
								Common.PREFERENCES, MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("notifications", notifications);
						editor.commit();
					}

					// Token work happens only for a stored user with a registration id that was
					// known at start-up.
					if (!device_token.equals("")) {
						List<NameValuePair> nameValuePair1 = new ArrayList<NameValuePair>(
								1);
						nameValuePair1.add(new BasicNameValuePair("user_id",
								userid));
						nameValuePair1.add(new BasicNameValuePair(
								"device_token", device_token));

						String sendData = BuildString
								.createBoundaryMessage(nameValuePair1);

						String result = Common.connect(sendData,
								Common.VERIFY_TOKEN);

						result = result.replaceAll("[^0-9]", "");
						result = result.trim();

						// Any verify reply other than "0", including one with no digits at all,
						// re-sends the token to Common.SERVER_URL with device_flg "2".
						if (!result.equals("0")) {
							List<NameValuePair> nameValuePair2 = new ArrayList<NameValuePair>(
									1);
							nameValuePair2.add(new BasicNameValuePair(
									"user_id", userid));
							nameValuePair2.add(new BasicNameValuePair(
									"device_token", device_token));
							nameValuePair2.add(new BasicNameValuePair(
									"device_flg", "2"));

							sendData = BuildString
									.createBoundaryMessage(nameValuePair2);

							Common.connect(sendData, Common.SERVER_URL);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {

				if (user) {
					Intent main = new Intent(getApplicationContext(),
							Home.class);
					main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // prevents
																	// going
																	// back to
																	// the
																	// Main by
																	// the back
																	// button
					startActivity(main);
					finish();

				} else {

					Intent login = new Intent(getApplicationContext(),
							Login.class);
					login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // prevents
																	// going
																	// back to
																	// the Main
																	// by the
																	// back
																	// button
					startActivity(login);
					finish();
				}
			} else {
				publishProgress(getResources().getString(
						R.string.network_error));
			}
		}
	}
}
