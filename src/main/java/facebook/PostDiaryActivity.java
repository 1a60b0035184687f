/*
 * Collects a new training diary on a form and sends it to the server in the background. onCreate
 * reads userid and language from the "pref" preferences, wires the date field to a
 * DatePickerDialog, and wires each distance or time field to a picker activity whose answer comes
 * back through onActivityResult by request code. The register button checks the title;
 * PostDataTask then reads every field on the UI thread in onPreExecute and posts them from
 * doInBackground. onPostExecute either closes the screen or shows the error kept in the task's
 * message field. A logout broadcast closes the screen, but only while it is between onResume and
 * onPause.
 */
package facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.fenrevex.R;
import jp.fenrevex.Select_distance;
import jp.fenrevex.Select_tm;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * New diary screen, opened from Record's "post". It uses MyDiaries' form (layout_mydiaries) with
 * the same date, distance and time pickers, and registers the diary through Common.postDiary().
 * An empty title is refused with no_title. On success it shows "posted" and closes; on a failure
 * the reply's message is shown and the form stays filled in.
 */
public class PostDiaryActivity extends Activity {

	public Button back;
	public Button btnRegist;
	public Button btnImageUpd;
	public TextView titleView;
	private ProgressDialog pDialog;
	SharedPreferences pref;
	/**
	 * Read once in onCreate and trimmed; an empty value makes PostDataTask fail with no_id before
	 * any request is made.
	 */
	String userid = "";
	/**
	 * Only 0 and 1 change the title placement in onCreate; any other value leaves the layout's own
	 * placement and font.
	 */
	private int language;

	public EditText editTrainDate, editTrainTitle, editTrainContent, editOther;
	public EditText editSwimDis, editSwimTm, editBikeDis, editBikeTm;
	public EditText editRunDis, editRunTm, editOtherDis, editOtherTm;

	/**
	 * The distance and time fields; each one's index is the request code of its picker. Even
	 * indexes are distances (Select_distance), odd ones times (Select_tm).
	 */
	private EditText[] pickerFields;

	/**
	 * Registered in onResume and unregistered in onPause, so the logout broadcast only finishes
	 * this screen while it is in front.
	 */
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sets the fade animation for the transition away from this screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};

		// The form is the MyDiaries layout, so every view id looked up below must exist in
		// layout_mydiaries.
		setContentView(R.layout.layout_mydiaries);

		// A missing userid gives the empty-string default rather than null, so trim() always has a
		// string to work on.
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		userid = pref.getString("userid", "").trim();
		language = pref.getInt("language", 0);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.tittle);
		titleView.setText(R.string.label_new_diary);

		// Title placement and font as in MyDiaries.
		switch (language) {
		// Case 1 centres the title both ways with a 10-pixel left margin; case 0 places it right
		// of the back button and loads fonts/myfont.ttf from the assets.
		case 1:
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
			params.setMargins(10, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			titleView.setLayoutParams(params);
			break;
		case 0:
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
			params2.addRule(RelativeLayout.RIGHT_OF, back.getId());
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			titleView.setLayoutParams(params2);
			titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf"));
			break;
		}

		editTrainDate = (EditText) findViewById(R.id.editTrainDate);
		editTrainTitle = (EditText) findViewById(R.id.editTrainTitle);
		editTrainContent = (EditText) findViewById(R.id.editTrainContent);
		editOther = (EditText) findViewById(R.id.editOther);
		editSwimDis = (EditText) findViewById(R.id.editSwimDis);
		editSwimTm = (EditText) findViewById(R.id.editSwimTm);
		editBikeDis = (EditText) findViewById(R.id.editBikeDis);
		editBikeTm = (EditText) findViewById(R.id.editBikeTm);
		editRunDis = (EditText) findViewById(R.id.editRunDis);
		editRunTm = (EditText) findViewById(R.id.editRunTm);
		editOtherDis = (EditText) findViewById(R.id.editOtherDis);
		editOtherTm = (EditText) findViewById(R.id.editOtherTm);

		// A new diary is dated today until another date is picked.
		Calendar calendar = Calendar.getInstance();
		setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		editTrainDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editTrainDate_onClick();
			}
		});

		// The order of this array sets each field's request code. For example, editBikeTm is index
		// 3, which is odd, so it opens Select_tm, and its answer is read under select_tm and
		// written back into editBikeTm.
		pickerFields = new EditText[] { editSwimDis, editSwimTm, editBikeDis, editBikeTm,
				editRunDis, editRunTm, editOtherDis, editOtherTm };
		for (int i = 0; i < pickerFields.length; i++) {
			// Copied into a final local because the listener must capture a fixed value, not the
			// loop counter.
			final int requestCode = i;
			pickerFields[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Class<?> picker = (requestCode % 2 == 0) ? Select_distance.class : Select_tm.class;
					// The picker's answer arrives in onActivityResult with this same request code.
					startActivityForResult(new Intent(PostDiaryActivity.this, picker), requestCode);
				}
			});
		}

		// Pictures need the diary's id, which exists only after it is registered; they are added
		// later from the diary itself (MyDiaries).
		btnImageUpd = (Button) findViewById(R.id.btnImageUpd);
		btnImageUpd.setVisibility(View.GONE);

		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnRegist.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btnRegist_onClick();
			}
		});
	}

	/**
	 * Writes the date as yyyy/MM/dd, monthOfYear counted from 0 as DatePicker gives it.
	 */
	private void setDate(int year, int monthOfYear, int dayOfMonth) {
		// Example: monthOfYear 2 and dayOfMonth 5 become "03" and "05"; single digits get a
		// leading zero so the text is always yyyy/MM/dd.
		String month = String.valueOf(monthOfYear + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = String.valueOf(dayOfMonth);
		if (day.length() == 1) {
			day = "0" + day;
		}
		editTrainDate.setText(String.valueOf(year) + "/" + month + "/" + day);
	}

	private void editTrainDate_onClick() {
		// The dialog always opens on today, not on the date already in the field.
		final Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
						setDate(year, monthOfYear, dayOfMonth);
					}
				},
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The range check ignores request codes not issued by the pickerFields listeners, and any
		// result other than RESULT_OK leaves the field unchanged.
		if (resultCode == RESULT_OK && requestCode >= 0 && requestCode < pickerFields.length) {
			// The extra key follows the same even/odd rule that chose which picker to start.
			String key = (requestCode % 2 == 0) ? "select_distance" : "select_tm";
			pickerFields[requestCode].setText(intent.getCharSequenceExtra(key));
		}
	}

	private void btnRegist_onClick() {
		// A title of only spaces counts as empty, matching the trimmed title that PostDataTask
		// sends.
		if (editTrainTitle.getText().toString().trim().length() == 0) {
			showError(getResources().getString(R.string.no_title));
		} else {
			// A new task is made on each press because an AsyncTask can be executed only once.
			new PostDataTask().execute();
		}
	}

	private void showError(String message) {
		// The OK button has no listener, so it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_button, null);
		builder.create().show();
	}

	/**
	 * Sends the form off the UI thread. The Boolean result is true only for a reply whose first
	 * character is "0"; every other outcome returns false with message set.
	 */
	class PostDataTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * The capacity of 1 is only a starting size; the list grows to the thirteen pairs added in
		 * onPreExecute.
		 */
		private List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		/**
		 * Set on every path that returns false, and read by onPostExecute for the error dialog.
		 */
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is an activity field, which is how onPostExecute reaches the dialog shown
			// here.
			pDialog = new ProgressDialog(PostDiaryActivity.this);
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot dismiss it and touch the form again until
			// onPostExecute runs.
			pDialog.setCancelable(false);
			pDialog.show();

			// The fields of MyDiaries' update() without trainingid, read on the UI thread.
			nameValuePair.add(new BasicNameValuePair("userid", userid));
			nameValuePair.add(new BasicNameValuePair("trainingdate", editTrainDate.getText().toString()));
			// The title is sent trimmed; the other texts are sent as typed, empty fields included.
			nameValuePair.add(new BasicNameValuePair("trainingttl", editTrainTitle.getText().toString().trim()));
			nameValuePair.add(new BasicNameValuePair("trainingdet", editTrainContent.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("othernam", editOther.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("swimdis", editSwimDis.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("bikedis", editBikeDis.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("rundis", editRunDis.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("otherdis", editOtherDis.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("swimtm", editSwimTm.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("biketm", editBikeTm.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("runtm", editRunTm.getText().toString()));
			nameValuePair.add(new BasicNameValuePair("othertm", editOtherTm.getText().toString()));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Checked before connecting, so no request is sent without a user id.
			if (userid.equals("")) {
				message = getResources().getString(R.string.no_id);
				return false;
			}
			try {
				// As in MyDiaries' save: "0" is saved, "1" diary_error, anything else
				// diary_repeated. An empty reply throws at substring and reports
				// connection_error.
				String strcline = Common.connect(nameValuePair, Common.postDiary());
				// Only the first character of the reply decides the outcome; the rest of the reply
				// is not read.
				String flg = strcline.substring(0, 1);

				if (flg.equals("0")) {
					return true;
				} else if (flg.equals("1")) {
					message = getResources().getString(R.string.diary_error);
				} else {
					message = getResources().getString(R.string.diary_repeated);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = getResources().getString(R.string.connection_error);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed before either outcome, so the dialog never outlives the task.
			pDialog.dismiss();

			if (result) {
				Toast.makeText(PostDiaryActivity.this, getResources().getString(R.string.posted),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				showError(message);
			}
		}
	}
}
