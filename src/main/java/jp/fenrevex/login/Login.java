/*
 * Signs a user in. The screen is prefilled from stored preferences, and a tap on the button starts
 * PostLoginDataTask. The task posts the mail address and password, reads a flag and a user id from
 * the reply, fetches the user name, and saves the session in the "pref" preferences. Progress and
 * error texts travel from the worker thread to the UI through publishProgress and
 * onProgressUpdate. On success the task opens Main and finishes this screen, and a receiver for
 * the "com.package.ACTION_LOGOUT" broadcast also closes this activity.
 */
package jp.fenrevex.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import common.Common;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.Main;
import jp.fenrevex.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.BuildString;

public class Login extends Activity {
	
	private ProgressDialog pDialog;
	public EditText editMail;
	public EditText editPass;
	public Button btnLogin;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	public SharedPreferences pref;
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Registers the logout receiver each time the screen returns to the foreground, pairing
	    // with the unregister in onPause.
	    registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
	    // While the screen is paused the receiver is unregistered, so a logout broadcast sent then
	    // does not reach it.
	    unregisterReceiver(receiver);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentFilter = new IntentFilter(); 
		// Only this action is matched; ConfirmWithdraw and Confirm_restart_language send it to
		// close this screen.
		intentFilter.addAction("com.package.ACTION_LOGOUT");


		receiver = new BroadcastReceiver() { 
		   @Override 
		    public void onReceive(Context context, Intent intent) { 
		        Log.d("onReceive","Logout in progress");
		        finish();
		    }
		}; 
		registerReceiver(receiver, intentFilter);
		
		setContentView(R.layout.layout_login);

			// The prefilled values come from the Common.PREFERENCES preferences file, while the
			// task below saves its results under "pref".
			pref = getSharedPreferences(Common.PREFERENCES,
					Context.MODE_PRIVATE);
			editMail = (EditText) findViewById(R.id.editmail);

			editPass = (EditText) findViewById(R.id.editpws);

			editMail.setText(pref.getString("mailaddress", ""));
			editPass.setText(pref.getString("password", ""));	
		
		btnLogin = (Button) findViewById(R.id.btnSave);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnLogin_onClick();
			}
		});
	}

	private void btnLogin_onClick() {
		new PostLoginDataTask().execute();
	}
	

	/**
	 * This class uploads the mail address and password to the server to login.
	 */
	class PostLoginDataTask extends AsyncTask<Void, String, Boolean> {
		String usermail;
		String password;
		/**
		 * One builder is shared by every error alert this task shows, and each branch resets the
		 * title, message and button before calling create.
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Login.this);
			pDialog.setMessage(getResources().getString(R.string.logging));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected void onProgressUpdate(String... message) {
			// The published text is compared against string resources to pick the dialog: the
			// success text goes into the progress dialog, and each of the three error texts opens
			// an alert with an OK button.
			if (message[0].equals(getResources().getString(R.string.success))) {
				pDialog.setMessage(message[0]);
				pDialog.show();
			} else if (message[0].equals(getResources().getString(
					R.string.message_error))) {
				builder.setTitle(R.string.title_error);
				builder.setMessage(message[0]);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog alert = builder.create();
				alert.show();
			} else if (message[0].equals(getResources().getString(
					R.string.no_emailpws))) {
				builder.setTitle(R.string.title_error);
				builder.setMessage(message[0]);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog alert = builder.create();
				alert.show();
			}else if (message[0].equals(getResources().getString(
					R.string.network_error))) {
				builder.setTitle(R.string.title_error);
				builder.setMessage(message[0]);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog alert = builder.create();
				alert.show();
			}
				
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Stays false unless the login reply starts with "0" and the name lookup completes
			// without throwing.
			boolean isSuccess = false;
			EditText um = (EditText) findViewById(R.id.editmail);
			this.usermail = um.getText().toString();
			EditText up = (EditText) findViewById(R.id.editpws);
			this.password = up.getText().toString();
			
			// Both fields must be non-empty; otherwise only the no_emailpws message is published
			// and no request is made.
			if (!usermail.equals("") && !password.equals("")) {
				publishProgress("");
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair("mailaddresstx", usermail));
				nameValuePair.add(new BasicNameValuePair("password", password));
				try {
					String strcline = Common.connect(nameValuePair,
							Common.settings());
					
					// The first character of the reply is the status flag. The rest, with every
					// ";" removed and trimmed, is the user id: a reply "042;" gives flag "0" and
					// user id "42". An empty reply makes substring throw, and the catch turns that
					// into the network error message.
					String flg = strcline.substring(0,1);
					String userid = strcline.substring(1).replaceAll(";","").trim();
//					Userid contains the value of the strcline.substring(1);
					if (flg.equals("0")) {
						List<NameValuePair> nameValuePair1 = new ArrayList<NameValuePair>(
								1);
						nameValuePair1.add(new BasicNameValuePair("user_id",
								userid));
						
						// The user id is sent again as a boundary-formatted message to fetch the
						// user name, and "<br>" tags are stripped from that reply.
						String sendData = BuildString
								.createBoundaryMessage(nameValuePair1);
						String username = Common
								.connect(sendData, Common.getName())
								.replaceAll("<br>", "");
						SharedPreferences sp = getSharedPreferences("pref",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("mailaddress", usermail);
						// On success the mail address and user id are kept, and any stored
						// password is removed.
						editor.remove("password");
						editor.putString("userid", userid);
						editor.putString("username", username);
						editor.commit();
						
						publishProgress(getResources().getString(R.string.success));
						isSuccess = true;
					} else {
						publishProgress(getResources().getString(R.string.message_error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(R.string.network_error));
				}
			} else {
				publishProgress(getResources().getString(R.string.no_emailpws));
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground, so the progress dialog is dismissed
			// whatever the outcome.
			pDialog.dismiss();
			if (result){
				Intent home = new Intent(getApplicationContext(), Main.class);
				// CLEAR_TOP brings an existing Main to the top and drops the activities above it,
				// instead of stacking another Main.
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				Login.this.finish();
			} else {
				// After a failed attempt the mail address, password and user id in "pref" are
				// overwritten with empty strings.
				SharedPreferences sp = getSharedPreferences("pref",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("mailaddress", "");
				editor.putString("password", "");
				editor.putString("userid", "");
				editor.commit();
			}
		}
	}
	

	
}
