/*
 * Shows and edits the signed-in user's profile: the about text, sex, date of birth, prefecture and
 * newsletter choice. onCreate reads the user id from the "pref" shared preferences, wires up the
 * views and footer tabs, and starts GetDataTask, which fetches the profile through Common.connect
 * and fills the form on the UI thread. The update button gathers the form into five strings and
 * hands them to PostDataTask, which posts them and shows a toast on success. Both tasks share the
 * pDialog field and userid, and a logout broadcast finishes the screen whenever it arrives.
 */
package usersettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import friends.FriendsDiariesMain;

import home.Home;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Holds the form views and the two background tasks. prefecture_check and sex_check are indexed by
 * spinner position in both directions, so each must line up entry for entry with the display array
 * its spinner is built from.
 */
public class ModifyProfile extends Activity {

	private Button back, update_btn;

	private TextView home, diaries, record, friends, more, hide_key_btn;
	private ImageView ic_noti;
	private Spinner sex_spinner, prefecture_spinner;
	private EditText about_txt, dob_txt;
	private RadioGroup newslettGroup;
	private SharedPreferences pref;
	private boolean notifications;
	/**
	 * Progress dialog shared by both tasks. Each task's onPreExecute replaces it, so a task
	 * started while another runs overwrites the earlier task's reference.
	 */
	private ProgressDialog pDialog;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	/**
	 * Stays empty until onCreate reads it. While it is empty, both tasks skip the network call and
	 * return false.
	 */
	private String userid = "";
	private String[] prefecture_check, sex_check;
	private LinearLayout footer;

	@Override
	protected void onResume() {
		super.onResume();

		// Close when logout
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// onCreate has already registered a receiver, so the old one is unregistered first.
		// Without this, each resume would leave another registration behind.
		if (receiver != null) unregisterReceiver(receiver);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};
		registerReceiver(receiver, intentFilter);

		// Show the notification icon if there are notifications
		notifications = pref.getBoolean("notifications", false);
		// Checked again on each resume so the icon follows a flag that may have changed while
		// another screen was in front.
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Fade transition when leaving
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whichever receiver onResume registered last.
		if (receiver != null) unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Server codes that GetDataTask matches against and update_OnClick sends. They are read
		// before the fetch starts, since both index them.
		prefecture_check = getResources().getStringArray(
				R.array.prefectures_check);
		sex_check = getResources().getStringArray(R.array.sex_check);

		// Close when logout
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};
		registerReceiver(receiver, intentFilter);

		setContentView(R.layout.layout_modify_profile);

		// The user id and notification flag come from this file.
		pref = getSharedPreferences("pref", MODE_PRIVATE);

		// Holds an empty string when no user is stored, which both tasks treat as nothing to do.
		userid = pref.getString("userid", "");

		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);

		back = (Button) findViewById(R.id.back);
		update_btn = (Button) findViewById(R.id.update_btn);

		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		hide_key_btn = (TextView) findViewById(R.id.hide_key_btn);

		about_txt = (EditText) findViewById(R.id.about_txt);
		dob_txt = (EditText) findViewById(R.id.dob_txt);

		sex_spinner = (Spinner) findViewById(R.id.sex_spinner);
		prefecture_spinner = (Spinner) findViewById(R.id.prefecture_spinner);

		newslettGroup = (RadioGroup) findViewById(R.id.newsletter_radioGroup);

		footer = (LinearLayout) findViewById(R.id.footer);

		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);

						// The root view's full height minus the visible window frame approximates
						// the space the soft keyboard takes. For example, 1920 - 1200 = 720 pixels
						// is over 100, so the keyboard counts as open: the footer tabs are hidden
						// and the hide button shown. With no keyboard the difference stays small
						// and the footer returns.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - (r.bottom - r.top);
						if (heightDiff > 100) { // if more than 100 pixels, its
												// probably a keyboard...
							hide_key_btn.setVisibility(View.VISIBLE);
							footer.setVisibility(View.GONE);
						} else {
							hide_key_btn.setVisibility(View.INVISIBLE);
							footer.setVisibility(View.VISIBLE);
						}
					}
				});

		// Puts today's date in the field as a placeholder, in the same year/month/day slash form
		// the date picker writes. It is replaced by the stored birthday once GetDataTask succeeds.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd",
				Locale.JAPAN);
		dob_txt.setText(sdf.format(date));

		dob_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDob_onClick();
			}
		});

		hide_key_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Toggles the soft input. The button is visible only while the keyboard is judged
				// open, so the toggle is used here to close it.
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

				hide_key_btn.setVisibility(View.INVISIBLE);
			}
		});

		pref = getSharedPreferences("pref", MODE_PRIVATE);

		notifications = pref.getBoolean("notifications", false);
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back_onClick();
			}
		});

		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				home_onClick();
			}
		});

		diaries.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				diaries_onClick();
			}
		});

		record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				record_onClick();
			}
		});

		friends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				friends_onClick();
			}
		});

		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				more_onClick();
			}
		});

		update_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				update_OnClick();
			}
		});

		// The fetch starts before the spinner adapters are set below. Its results are applied in
		// onPostExecute, which is posted to the UI thread and so runs only after onCreate returns,
		// by which time the adapters exist for setSelection.
		new GetDataTask().execute();

		addListenerOnSpinnerItemSelection();
	}

	/**
	 * Fills both spinners from their display arrays using the platform's simple item layouts.
	 * Positions in these arrays are what update_OnClick maps through sex_check and
	 * prefecture_check.
	 */
	private void addListenerOnSpinnerItemSelection() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.sex,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sex_spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedAdapter());
		sex_spinner.setAdapter(adapter);

		ArrayAdapter<CharSequence> prefe = ArrayAdapter
				.createFromResource(this, R.array.prefectures,
						android.R.layout.simple_spinner_item);
		prefe.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prefecture_spinner
				.setOnItemSelectedListener(new SpinnerOnItemSelectedAdapter());
		prefecture_spinner.setAdapter(prefe);
	}

	/**
	 * Selection listener shared by both spinners. It keeps no state, because the chosen positions
	 * are read straight from the spinners when the update button is pressed.
	 */
	public class SpinnerOnItemSelectedAdapter implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			parent.getCount();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Collects the form into the five values PostDataTask expects, in the order about, sex,
	 * birthday, prefecture, newsletter flag.
	 */
	private void update_OnClick() {
		String sendAbout, sendSex, sendDob, sendPrefecture, sendNewsFlg;

		sendNewsFlg = "0";

		sendAbout = about_txt.getText().toString();
		// Maps the selected display position to the server code at the same index. For example,
		// position 1 sends sex_check[1].
		sendSex = sex_check[sex_spinner.getSelectedItemPosition()];
		sendDob = dob_txt.getText().toString();
		sendPrefecture = prefecture_check[prefecture_spinner
				.getSelectedItemPosition()];

		RadioButton newslett_yes = (RadioButton) this
				.findViewById(R.id.newslet_yes);
		// With no button checked the group returns -1 and no view is found, so the flag keeps its
		// default of "0". Only the yes button sends "1".
		RadioButton checked = (RadioButton) findViewById(newslettGroup
				.getCheckedRadioButtonId());

		if (checked != null && checked.isChecked()) {
			if (checked == newslett_yes) {
				sendNewsFlg = "1";
			} else {
				sendNewsFlg = "0";
			}
		}

		new PostDataTask().execute(sendAbout, sendSex, sendDob,
				sendPrefecture, sendNewsFlg);
	}

	/**
	 * Opens a date picker that starts on today, not on the date already in the field. The listener
	 * rewrites the field only when the user confirms a date.
	 */
	private void editDob_onClick() {
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker datePicker, int year,
					int monthOfYear, int dayOfMonth) {

				// The picker gives a zero-based month, so one is added, and single digits are zero
				// padded. For example, month index 2 and day 5 become "03" and "05".
				monthOfYear = monthOfYear + 1;
				String month = String.valueOf(monthOfYear);
				if (month.length() == 1) {
					month = "0" + month;
				}

				String day = String.valueOf(dayOfMonth);
				if (day.length() == 1) {
					day = "0" + day;
				}

				dob_txt.setText(String.valueOf(year) + "/" + month + "/" + day);
			}
		};

		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog picker = new DatePickerDialog(this, dateSetListener,
				year, month, day);
		picker.show();
	}

	private void back_onClick() {
		finish();
	}

	private void home_onClick() {
		// REORDER_TO_FRONT brings an existing home screen forward instead of stacking a new one.
		// This screen finishes either way.
		Intent nextIntent = new Intent(this, Home.class);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(nextIntent);
		finish();
	}

	private void diaries_onClick() {
		Intent nextIntent = new Intent(this, Training.class);
		startActivity(nextIntent);
		finish();
	}

	private void record_onClick() {
		Intent nextIntent = new Intent(this, Record.class);
		startActivity(nextIntent);
		finish();
	}

	private void friends_onClick() {
		Intent nextIntent = new Intent(this, FriendsDiariesMain.class);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(nextIntent);
		finish();
	}

	private void more_onClick() {
		Intent nextIntent = new Intent(this, More.class);
		startActivity(nextIntent);
		finish();
	}

	/**
	 * Loads the profile on a worker thread and returns true only after all five fields have been
	 * parsed. The positions and flag are kept in fields so onPostExecute can apply them on the UI
	 * thread.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {

		String mAbout, mSex, mDob, mPrefecture, mNewslettFlg;

		int posSex, posPrefe;
		AlertDialog.Builder builder = new AlertDialog.Builder(ModifyProfile.this);
		int newsFlg = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(ModifyProfile.this);
			pDialog.setMessage(getResources().getString(R.string.loading));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Runs on the UI thread for each publishProgress call. Only the connection error text
		 * dismisses the progress dialog and shows the error alert.
		 */
		@Override
		protected void onProgressUpdate(String... values) {

			// Close progress dialog when some thing wrong
			if (values[0].equals(getResources().getString(R.string.connection_error))) {
				pDialog.dismiss();

				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);

				builder.setPositiveButton(R.string.ok_button, null);

				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean isSuccess = false;

			// With no user id nothing is fetched and false is returned. The form then keeps
			// today's date and the first entry of each spinner.
			if (!userid.equals("")) {
				try {
					// Fetch the user's profile from the server
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							1);
					nameValuePair.add(new BasicNameValuePair("userid", userid));
					String strcline = Common.connect(nameValuePair,
							Common.getUserInfo());

					if (strcline != null) {
						// The reply is read as a JSON array holding at least five values in a
						// fixed order. A reply that is not such an array throws, and the exception
						// is caught below and reported as a connection error.
						JSONArray jsonArray = new JSONArray(strcline);

						mAbout = jsonArray.getString(0).trim();
						mSex = jsonArray.getString(1).trim();
						mDob = jsonArray.getString(2).trim();
						mPrefecture = jsonArray.getString(3).trim();
						mNewslettFlg = jsonArray.getString(4).trim();

						// An empty flag leaves newsFlg at 0. A non-numeric flag throws
						// NumberFormatException, which the catch below reports as a connection
						// error.
						if (mNewslettFlg.length() > 0) {
							newsFlg = Integer.valueOf(mNewslettFlg);
						}

						int i;

						// Linear scan for the stored code. If several entries match, the last one
						// wins; with no match the position stays 0, the first entry.
						for (i = 0; i < prefecture_check.length; i++) {
							String tempPrefe = prefecture_check[i];
							if (tempPrefe.equals(mPrefecture)) {
								posPrefe = i;
							}
						}

						for (i = 0; i < sex_check.length; i++) {
							String tempSex = sex_check[i];
							if (tempSex.equals(mSex)) {
								posSex = i;
							}
						}

						isSuccess = true;
					} else {
						publishProgress(getResources().getString(
								R.string.connection_error));
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(
							R.string.connection_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Dismissed on every outcome, including the no-user case where no error was published.
			pDialog.dismiss();
			if (result) {
				prefecture_spinner.setSelection(posPrefe);
				sex_spinner.setSelection(posSex);
				dob_txt.setText(mDob);
				about_txt.setText(mAbout);

				// Flag 0 selects no and 1 selects yes. Any other number leaves the radio group as
				// it was.
				if (newsFlg == 0) {
					newslettGroup.check(R.id.newslet_no);
				} else if (newsFlg == 1) {
					newslettGroup.check(R.id.newslet_yes);
				}
			}
		}
	}

	/**
	 * Posts the edited profile. The update counts as successful only when the server's reply, once
	 * trimmed, is exactly "0".
	 */
	class PostDataTask extends AsyncTask<String, String, Boolean> {

		String sendAbout, sendSex, sendDob, sendPref, sendNews;
		AlertDialog.Builder builder = new AlertDialog.Builder(ModifyProfile.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(ModifyProfile.this);
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {

			// Close progress dialog when some thing wrong
			if (values[0].equals(getResources().getString(R.string.connection_error))) {
				pDialog.dismiss();

				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);

				builder.setPositiveButton(R.string.ok_button, null);

				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean isSuccess = false;

			// Parameters arrive in the order update_OnClick passes them, so swapping them there
			// would send values under the wrong keys.
			sendAbout = params[0];
			sendSex = params[1];
			sendDob = params[2];
			sendPref = params[3];
			sendNews = params[4];

			if (!userid.equals("")) {
				try {
					// Send the updated profile to the server
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							1);
					// The update sends the id under "user_id", while GetDataTask sends it as
					// "userid".
					nameValuePair.add(new BasicNameValuePair("user_id", userid));
					nameValuePair.add(new BasicNameValuePair("personal_tx", sendAbout));
					nameValuePair.add(new BasicNameValuePair("sex", sendSex));
					nameValuePair.add(new BasicNameValuePair("birthday", sendDob));
					nameValuePair.add(new BasicNameValuePair("prefecture_tx", sendPref));
					nameValuePair.add(new BasicNameValuePair("mlmaga_flg", sendNews));
					
					String strcline = Common.connect(nameValuePair,
							Common.updateUserInfo());

					// Any reply other than "0" leaves isSuccess false. An exception in the call is
					// caught and reported through publishProgress.
					if (strcline.trim().equals("0")) {
						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(
							R.string.connection_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);

			pDialog.dismiss();

			if (result) {

				// Shown only when the server replied "0". The form keeps the values just sent.
				Toast.makeText(ModifyProfile.this, R.string.update_complete,
						Toast.LENGTH_LONG).show();

			} else {
				publishProgress(getResources().getString(
						R.string.connection_error));
			}
		}
	}
}
