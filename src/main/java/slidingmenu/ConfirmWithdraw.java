/*
 * Confirms account withdrawal. The user id arrives as an intent extra, the typed password is
 * checked for emptiness, and PostDataTask sends both to the delete-account endpoint. A reply of
 * "0" triggers the logout path, which broadcasts the logout action, wipes the "pref" and "TEMP"
 * preferences and returns to Main. Other outcomes show an error alert or only close the progress
 * dialog.
 */
package slidingmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.Main;
import jp.fenrevex.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConfirmWithdraw extends Activity {
	private TextView withdraw_btn;
	private TextView cancel;
	private EditText pass_edit;
	private ProgressDialog pDialog;

	/**
	 * Replaced in onCreate by the "userid" extra; the request is sent only when this value is
	 * non-empty.
	 */
	private String userid = "";

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.sliding_menu_withdraw);

		Intent mIntent = getIntent();
		userid = mIntent.getStringExtra("userid");

		withdraw_btn = (TextView) findViewById(R.id.withdraw_btn);
		cancel = (TextView) findViewById(R.id.cancel);
		pass_edit = (EditText) findViewById(R.id.pass_edit);

		withdraw_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				withdraw_OnClick();

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel_OnClick();

			}
		});

	}

	private void withdraw_OnClick() {
		// Because of the trim, a password made only of spaces counts as empty and only shows the
		// toast.
		String mPass = pass_edit.getText().toString().trim();
		if (mPass.length() != 0) {
			new PostDataTask().execute(mPass);
		} else {
			Toast.makeText(getApplicationContext(), R.string.password_empty,
					Toast.LENGTH_LONG).show();
		}


	}

	private void cancel_OnClick() {
		ConfirmWithdraw.this.finish();

	}

	class PostDataTask extends AsyncTask<String, String, Boolean> {

		String sendPass;
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ConfirmWithdraw.this);

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ConfirmWithdraw.this);
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected void onProgressUpdate(String... message) {
			// The progress dialog is dismissed before the error alert so the two are never shown
			// together; onPostExecute dismisses it again.
			pDialog.dismiss();
			builder.setTitle(R.string.title_error);
			builder.setMessage(message[0]);

			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess = false;

			sendPass = params[0];
			if (!userid.equals("")) {
				try {

					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							1);
					nameValuePair
							.add(new BasicNameValuePair("user_id", userid));
					nameValuePair
							.add(new BasicNameValuePair("password", sendPass));
					String strcline = Common.connect(nameValuePair,
							Common.delAcct());

					// A reply of "0" means the account was deleted and "2" means the password was
					// wrong. Any other reply publishes nothing, so the task ends with only the
					// progress dialog closing.
					if (strcline.trim().equals("0")) {
						isSuccess = true;
					} else if (strcline.trim().equals("2")) {
						publishProgress(getResources().getString(
								R.string.pass_incorrect));
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(
							R.string.connection_error));
				}
			}
			return isSuccess;
		}

		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			pDialog.dismiss();
			if (result) {
				logOut_OnClick();
			}
		}

		private void logOut_OnClick() {
			Intent broadcastIntent = new Intent();

			// Login listens for this action and finishes itself, so no login screen remains behind
			// Main.
			broadcastIntent.setAction("com.package.ACTION_LOGOUT");

			sendBroadcast(broadcastIntent);

			SharedPreferences sp = getSharedPreferences("pref",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sp.edit();
			// Both files are cleared before Main starts, removing the stored session and the
			// picture-upload context that EditMenu keeps in "TEMP"; apply writes to disk in the
			// background.
			editor.clear();

			editor.apply();

			SharedPreferences sp1 = getSharedPreferences("TEMP",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor1 = sp1.edit();
			editor1.clear();

			editor1.apply();

			Intent logout = new Intent(getApplicationContext(), Main.class);
			logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(logout);
			ConfirmWithdraw.this.finish();

		}

	}

}
