/*
 * Shows and edits the signed-in user's privacy settings. onCreate reads the user id, language
 * index and notification flag from the "pref" preferences, binds the views and starts GetDataTask,
 * which fetches the current settings from the server and fills four privacy spinners and three
 * two-choice radio groups. The update button turns those controls back into strings and hands them
 * to PostDataTask. A separate radio group stores the Facebook posting flag, and the language
 * spinner opens a confirmation screen. Broadcast receivers finish the screen on a logout action
 * and resync the Facebook radio on a Facebook action. The bottom tab labels start other screens
 * and finish this one.
 */
package usersettings;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import common.Common;

import friends.FriendsDiariesMain;

import home.Home;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import slidingmenu.Confirm_restart_language;
import slidingmenu.FacebookLoginMenuActivity;

public class UserPrivacy extends Activity {
	/**
	 * Opened in onCreate and reopened by the Facebook receivers; onResume reads from it without
	 * reopening, so it relies on onCreate having run first.
	 */
	private SharedPreferences pref;
	/**
	 * Shared by both tasks: each onPreExecute replaces it, and onPostExecute or onProgressUpdate
	 * dismisses whichever one is current.
	 */
	private ProgressDialog pDialog;
	/**
	 * An empty id makes both tasks skip the request and return false.
	 */
	private String userid = "";
	private boolean notifications;
	private Button update_btn, back;
	private TextView home, diaries, record, friends, more;
	private ImageView ic_noti;
	/**
	 * Spinner positions start at 0, while the server values they stand for start at 1.
	 */
	private Spinner language_selection, sex_privacy, dob_privacy, prefecture_privacy, about_privacy;
	/**
	 * Index read from preferences, used as the language spinner's position, and updated when the
	 * user picks another entry.
	 */
	private int language;
	private RadioGroup training_radioGroup, tournament_radioGroup, lumina_radioGroup;
	/**
	 * rb_left stands for facebookPostFlg true and rb_right for false.
	 */
	private RadioGroup selectRadio;
	/**
	 * The plain filter and receiver fields are overwritten by each onResume; the *Create fields
	 * keep the pair registered in onCreate so onDestroy can still unregister it.
	 */
	private IntentFilter intentFilterFb;
	private BroadcastReceiver receiverFb;	
	private BroadcastReceiver receiverFbCreate;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	private BroadcastReceiver receiverCreate;

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new pair of receivers is built on every resume and stored in the shared fields, so
		// onPause unregisters exactly the pair registered here.
		intentFilterFb = new IntentFilter();
		intentFilterFb.addAction("com.package.ACTION_FB");	
		receiverFb = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The radio is set from the stored flag rather than toggled. RadioGroup.check only
				// fires the listener when the checked id changes, and then onChangeFb writes the
				// flag back and, for rb_left, opens the Facebook login screen.
				pref = getSharedPreferences("pref", MODE_PRIVATE);
				Boolean facebookPostFlg = pref.getBoolean("facebookPostFlg", false);
				if (facebookPostFlg) {
					selectRadio.check(R.id.rb_left);
				} else {
					selectRadio.check(R.id.rb_right);
				}
			}
		};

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
		registerReceiver(receiverFb, intentFilterFb);
		
		// The icon follows the stored flag each time the screen returns to the front.
		notifications = pref.getBoolean("notifications", false);
		
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the receivers from the latest onResume are released here; the onCreate pair stays
		// until onDestroy.
		unregisterReceiver(receiverFb);
		unregisterReceiver(receiver);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receivers registered in onCreate stay while this screen is paused, so a logout or a
		// Facebook result still reaches it; they are released here.
		unregisterReceiver(receiverFbCreate);
		unregisterReceiver(receiverCreate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intentFilterFb = new IntentFilter();
		intentFilterFb.addAction("com.package.ACTION_FB");	
		receiverFb = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pref = getSharedPreferences("pref", MODE_PRIVATE);
				Boolean facebookPostFlg = pref.getBoolean("facebookPostFlg", false);
				if (facebookPostFlg) {
					selectRadio.check(R.id.rb_left);
				} else {
					selectRadio.check(R.id.rb_right);
				}
			}
		};

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};

		registerReceiver(receiverFb, intentFilterFb);
		registerReceiver(receiver, intentFilter);
		// These copies are taken before onResume can replace receiverFb and receiver.
		receiverFbCreate = receiverFb;
		receiverCreate = receiver;
		
		setContentView(R.layout.layout_user_privacy);
		
		// May be null when no Facebook session exists, which the check below allows for.
		Session session = Session.getActiveSession();
		
		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);
		selectRadio = (RadioGroup) findViewById(R.id.selectRadio);
		back = (Button) findViewById(R.id.back);
		update_btn = (Button) findViewById(R.id.update_btn);
		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		
		sex_privacy = (Spinner) findViewById(R.id.sex_privacy);
		dob_privacy = (Spinner) findViewById(R.id.dob_privacy);
		prefecture_privacy = (Spinner) findViewById(R.id.prefecture_privacy);
		about_privacy = (Spinner) findViewById(R.id.about_privacy); 
		
		training_radioGroup = (RadioGroup) findViewById(R.id.training_radioGroup);
		tournament_radioGroup = (RadioGroup) findViewById(R.id.tournament_radioGroup);
		lumina_radioGroup = (RadioGroup) findViewById(R.id.lumina_radioGroup);
		
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		language = pref.getInt("language", 0);
		userid = pref.getString("userid", "");
		notifications = pref.getBoolean("notifications", false);
		
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			// With notifications off, any active Facebook session is closed and its cached token
			// is cleared.
			ic_noti.setVisibility(View.INVISIBLE);
			if (session != null) {
		        session.closeAndClearTokenInformation();
		        session.close();
		    }
		}
		
		//Set Privacy Value
		ArrayAdapter<CharSequence> privacy_adapter = ArrayAdapter.createFromResource(this, R.array.privacy, android.R.layout.simple_spinner_item);
		// One adapter serves all four spinners, so they share the same list of choices and the
		// same position numbering.
		privacy_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sex_privacy.setAdapter(privacy_adapter);
		dob_privacy.setAdapter(privacy_adapter);
		prefecture_privacy.setAdapter(privacy_adapter);
		about_privacy.setAdapter(privacy_adapter);
		
		// Set before the change listener is attached, so this first check does not run onChangeFb.
		Boolean facebookPostFlg = pref.getBoolean("facebookPostFlg", false);
		if (facebookPostFlg) {
			selectRadio.check(R.id.rb_left);
		} else {
			selectRadio.check(R.id.rb_right);
		}
		
		selectRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onChangeFb(group, checkedId);
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			back_onClick();
    		}
    	});
		
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				home_onClick();
			}
		});
		
		diaries.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				diaries_onClick();
			}
		});
		
		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				record_onClick();
			}
		});
		
		friends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				friends_onClick();
			}
		});
		
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				more_onClick();
			}
		});
		
		update_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				update_OnClick();
			}
		});
		
		// The fetch runs in the background; the controls keep their defaults until onPostExecute
		// fills them.
		new GetDataTask().execute();
		addListenerOnSpinnerItemSelection();
	}
	
	/**
	 * Picking rb_left stores true and opens the Facebook login screen, while any other choice
	 * stores false. commit writes synchronously, so the flag is on disk before that screen reads
	 * it.
	 */
	private void onChangeFb(RadioGroup group, int checkedId) {
		RadioButton radio = (RadioButton) findViewById(checkedId);
		RadioButton rb_left = (RadioButton) findViewById(R.id.rb_left);
		SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		if (radio.isChecked()) {
			if (radio == rb_left) {
				Intent facebookLog = new Intent(this, FacebookLoginMenuActivity.class);
				editor.putBoolean("facebookPostFlg", true);
				startActivity(facebookLog);
			} else {
				editor.putBoolean("facebookPostFlg", false);	

			}
		}

		editor.commit();
	}
	
	
	public void addListenerOnSpinnerItemSelection() {
		language_selection = (Spinner) findViewById(R.id.language_selection);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.Languages, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The listener is attached before setSelection(language), so the first selection callback
		// sees pos equal to language and opens nothing.
		language_selection.setOnItemSelectedListener(new SpinnerOnItemSelectedAdapter());
		language_selection.setAdapter(adapter);
		language_selection.setSelection(language);
	}
	
	private void back_onClick() {
		finish();
	}
	
	private void home_onClick() {
		Intent intent = new Intent(UserPrivacy.this, Home.class);
		// REORDER_TO_FRONT brings an existing Home instance forward instead of stacking a new one;
		// finish then removes this screen from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	private void diaries_onClick() {
		Intent intent = new Intent(this, Training.class);
		startActivity(intent);
		finish();
	}
	
	private void record_onClick() {
		Intent intent = new Intent(this, Record.class);
		startActivity(intent);
		finish();
	}
	
	private void friends_onClick() {
		// As with Home, an existing friends screen is moved to the front rather than created
		// again.
		Intent intent = new Intent(UserPrivacy.this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	private void more_onClick() {
		Intent intent = new Intent(UserPrivacy.this, More.class);
		startActivity(intent);
		finish();
	}
	
	private void update_OnClick() {
		// Spinner position plus one gives the server value: position 0 sends "1", and position 2
		// sends "3".
		String mSex = String.valueOf(sex_privacy.getSelectedItemPosition() + 1);
		String mDob = String.valueOf(dob_privacy.getSelectedItemPosition() + 1);
		String mPref = String.valueOf(prefecture_privacy.getSelectedItemPosition() + 1);
		String mAbout = String.valueOf(about_privacy.getSelectedItemPosition() + 1);
		String mTraining = "0";
		
		RadioButton training_left = (RadioButton) findViewById(R.id.training_left);
		// The checked button is compared with the left button: left sends "0" and right sends "1",
		// the inverse of the mapping in onPostExecute.
		RadioButton checked = (RadioButton) findViewById(training_radioGroup.getCheckedRadioButtonId());
		if (checked.isChecked()) {
			if (checked == training_left) {
				mTraining = "0";
			} else {
				mTraining = "1";
			}
		}
		
		String mTourn = "0";
		
		RadioButton tournament_left = (RadioButton) findViewById(R.id.tournament_left);
		RadioButton checked1 = (RadioButton) findViewById(tournament_radioGroup.getCheckedRadioButtonId());
		if (checked1.isChecked()) {
			if (checked1 == tournament_left) {
				mTourn = "0";
			} else {
				mTourn = "1";
			}
		}
		
		String mLumina = "0";
		
		RadioButton lumina_left = (RadioButton) findViewById(R.id.lumina_left);
		RadioButton checked2 = (RadioButton) findViewById(lumina_radioGroup.getCheckedRadioButtonId());
		if (checked2.isChecked()) {
			if (checked2 == lumina_left) {
				mLumina = "0";
			} else {
				mLumina = "1";
			}
		}
		
		// The order matters because PostDataTask reads params[0] through params[6] in exactly this
		// sequence.
		new PostDataTask().execute(mSex, mDob, mPref, mAbout, mTraining, mTourn, mLumina);
	}
	
	/**
	 * The parsed values live in fields so that onPostExecute, on the UI thread, can apply what
	 * doInBackground read.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserPrivacy.this);
		int sexFlg, dobFlg, prefFlg, aboutFlg, trainingFlg, tournFlg, luminaFlg;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog before sending http request
			pDialog = new ProgressDialog(UserPrivacy.this);
			pDialog.setMessage(getResources().getString(R.string.loading));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			pDialog.dismiss();
			// Showing error message
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			// With no user id, no request is made and false is returned, so onPostExecute shows
			// the connection error.
			if (!userid.equals("")) {
				try {
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
					nameValuePair.add(new BasicNameValuePair("userid", userid));
					String strcline = Common.connect(nameValuePair, Common.getPrivacy());
					if (strcline != null) {
						// The reply's first character is the status, and "0" means success. After
						// the first comma come seven values, each ended by ";;;;", including the
						// last.
						String successFlg = strcline.substring(0, 1);
						if (successFlg.trim().equals("0")) {
							// For example, "0,2;;;;1;;;;3;;;;1;;;;0;;;;1;;;;0;;;;" starts at index
							// 2 and ends at 3, giving "2", so sexFlg is 1. The rest give dobFlg 0,
							// prefFlg 2, aboutFlg 0, trainingFlg 0, tournFlg 1 and luminaFlg 0.
							int startIdx = strcline.indexOf(",") + 1;
							int endIdx = strcline.indexOf(";;;;");
							// Subtracting one turns the 1-based server value into a spinner
							// position; the three radio values below are kept as 0 or 1.
							sexFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim()) - 1;
							
							// Adding 4 skips the ";;;;" separator. A missing separator makes
							// indexOf return -1, so substring throws and the catch below reports
							// it.
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							dobFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim()) - 1;
							
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							prefFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim()) - 1;
							
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							aboutFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim()) - 1;
							
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							trainingFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim());
							
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							tournFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim());
							
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							luminaFlg = Integer.valueOf(strcline.substring(startIdx, endIdx).trim());

							isSuccess = true;
						} else {
							publishProgress(getResources().getString(R.string.connection_error));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(R.string.connection_error));
				}
			}
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			
			if (result) {
				sex_privacy.setSelection(sexFlg);
				dob_privacy.setSelection(dobFlg);
				prefecture_privacy.setSelection(prefFlg);
				about_privacy.setSelection(aboutFlg);
				
				// Values other than 0 or 1 leave the group's current selection unchanged.
				if (trainingFlg == 0) training_radioGroup.check(R.id.training_left);
				else if (trainingFlg == 1) training_radioGroup.check(R.id.training_right);
				
				if (tournFlg == 0) tournament_radioGroup.check(R.id.tournament_left);
				else if (tournFlg == 1) tournament_radioGroup.check(R.id.tournament_right);
				
				if (luminaFlg == 0) lumina_radioGroup.check(R.id.lumina_left);
				else if (luminaFlg == 1) lumina_radioGroup.check(R.id.lumina_right);
				
			} else {
				publishProgress(getResources().getString(R.string.connection_error));
			}
		}
	}
	
	/**
	 * Takes the seven strings in the order update_OnClick passes them and holds them in fields for
	 * the request.
	 */
	class PostDataTask extends AsyncTask<String, String, Boolean> {
		String sendSex, sendDob, sendPref, sendAbout, sendTrain, sendTourn, sendLumina;
		AlertDialog.Builder builder = new AlertDialog.Builder(UserPrivacy.this);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog before sending http request
			pDialog = new ProgressDialog(UserPrivacy.this);
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			pDialog.dismiss();
			// Showing error message
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess = false;
			sendSex = params[0];
			sendDob = params[1];
			sendPref = params[2];
			sendAbout = params[3];
			sendTrain = params[4];
			sendTourn = params[5];
			sendLumina = params[6];
			
			// As in GetDataTask, an empty id sends nothing and returns false.
			if (!userid.equals("")) {
				try {
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
					// This request identifies the user with the key user_id, while the fetch uses
					// userid.
					nameValuePair.add(new BasicNameValuePair("user_id", userid));
					nameValuePair.add(new BasicNameValuePair("prvst_sex", sendSex));
					nameValuePair.add(new BasicNameValuePair("prvst_birthday", sendDob));
					nameValuePair.add(new BasicNameValuePair("prvst_prefecture", sendPref));
					nameValuePair.add(new BasicNameValuePair("prvst_personal", sendAbout));
					nameValuePair.add(new BasicNameValuePair("prvst_training", sendTrain));
					nameValuePair.add(new BasicNameValuePair("prvst_event", sendTourn));
					nameValuePair.add(new BasicNameValuePair("link_event_flg", sendLumina));
					// A null reply throws on trim inside the try and is reported as a connection
					// error.
					String strcline = Common.connect(nameValuePair, Common.updPrivacy());					
					// Only a reply of "0", ignoring surrounding whitespace, counts as success; any
					// other text returns false.
					if (strcline.trim().equals("0")) {
						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(R.string.connection_error));
				}
			}
			return isSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			
			// On success only a toast is shown; the controls already hold what was sent.
			if (result) {
				Toast.makeText(UserPrivacy.this, R.string.update_complete, Toast.LENGTH_LONG).show();
			} else {
				publishProgress(getResources().getString(R.string.connection_error));
			}
		}
	}
	
	/**
	 * Starts the confirmation screen only when the chosen position differs from the stored index.
	 * language is updated first, so choosing the same entry again triggers nothing, and nothing is
	 * written to preferences here.
	 */
	public class SpinnerOnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (language != pos) {
				language = pos;
				Intent confirm = new Intent(UserPrivacy.this, Confirm_restart_language.class);
				confirm.putExtra("language", language);
				startActivity(confirm);
			}
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
