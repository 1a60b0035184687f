/*
 * Shows a list of training entries fetched from a server for the stored user id, with a bottom tab
 * row and a search button that filters by month. onCreate starts a GetDataTask with first-search
 * flag "1" and an empty month and year. Picking a date in DatePickerFragment starts another task
 * with flag "0" and the chosen month and year, guarded by isSearching. The task sends the request
 * in the background, parses a JSON array into display strings and ids, reports failures through
 * onProgressUpdate as dialogs, and on success binds the list on the UI thread. Tapping a row opens
 * MyDiaries with that row's id and finishes this screen, as a logout broadcast also does.
 */
package jp.fenrevex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.Common;

import friends.FriendsDiariesMain;

import home.Home;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class Training extends FragmentActivity {

	private ListView listView = null;

	public ImageView btnSearch;
	/**
	 * Set true only in onDateSet and cleared when any GetDataTask finishes. Only date picks check
	 * it, so the initial and tab loads are never blocked by it.
	 */
	private boolean isSearching;
	
	// Form
	private String userid = "";
	/**
	 * Created anew by each task's onPreExecute and dismissed in onPostExecute, or earlier when an
	 * error dialog replaces it.
	 */
	private ProgressDialog pDialog;
	/**
	 * Ids of the rows currently bound to the list, index-aligned with the adapter's items;
	 * replaced only on a successful fetch.
	 */
	String[] arrayId = null;
	SharedPreferences pref;
	/**
	 * Only the value 0 has a case below, which switches the views to the asset font.
	 */
	private int language;
	private boolean notifications;
	
	// Bottom
	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends;
	public TextView more;
	
	// Top
	public TextView app_title;
	public TextView row2_textview;
	
	public ImageView ic_noti;
	
	// receiver
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers the logout receiver again because onPause unregisters it each time the screen
		// leaves the foreground.
		registerReceiver(receiver, intentFilter);
		
		// show the notification icon when notifications are pending
		notifications = pref.getBoolean("notifications", false);
		
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	    
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    
	    unregisterReceiver(receiver);
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// receiver
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Finishing removes this screen from the back stack, so after logout it cannot be
				// reached again with Back.
				finish();
			}
		};
		registerReceiver(receiver, intentFilter);
		
		isSearching = false;
		
		setContentView(R.layout.training);
		
		// Get pref
		pref = this.getSharedPreferences(Common.PREFERENCES, MODE_PRIVATE);
		// An absent "userid" reads as empty and is trimmed, and GetDataTask treats an empty id as
		// having no user, which leads to Login.
		userid = pref.getString("userid", "");
		userid = userid.trim();
		language = pref.getInt("language", 0);	
		notifications = pref.getBoolean("notifications", false);
		
		// get control
		// Bottom
		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		friends = (TextView)findViewById(R.id.friends);
		more = (TextView)findViewById(R.id.more);
		// Top
		app_title = (TextView)findViewById(R.id.app_tittle);
		
		ic_noti = (ImageView)findViewById(R.id.ic_noti);
		
		// show the notification icon when notifications are pending
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
		
		//font setting
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf");
		
		// Only language 0 has a case, so any other value keeps the layout's default typeface and
		// title size.
		switch (language) {
		case 0 :
			// bottom
	        home.setTypeface(font);
	        diaries.setTypeface(font);
	        record.setTypeface(font);	
	        friends.setTypeface(font);
	        more.setTypeface(font);
	        // top         
	        app_title.setTypeface(font);
	        app_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	        
			break;
		}
		
		// Initial load: flag "1" with an empty month and year, whereas a date search sends "0"
		// with both filled in. isSearching is not set for this load.
		String firstSearchFlg = "1";
		String strMonth = "";
		String strYear = "";
		new GetDataTask().execute(firstSearchFlg, strMonth, strYear);	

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

		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
	}

	private void showDatePickerDialog(View v) {
        // The support fragment manager is needed because DatePickerFragment extends the support
        // DialogFragment; "datePicker" is only the fragment's tag.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
	
	/**
	*
	* datepickerdialog
	*/
	public static class DatePickerFragment extends DialogFragment
	    implements DatePickerDialog.OnDateSetListener {

	    /**
	     * Opens on today's date. Calendar.MONTH is zero-based, as DatePickerDialog expects, so it
	     * is passed unchanged, and the calendar view is turned off.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int sYear = c.get(Calendar.YEAR);
	        int sMonth = c.get(Calendar.MONTH);
	        int sDay = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        
	        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, sYear, sMonth, sDay);

	        datePickerDialog.getDatePicker().setCalendarViewShown(false);
	        
	        return datePickerDialog;
	    }

	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	String firstSearchFlg = "0";
	    	String mYear = String.valueOf(year);
	    	// The month arrives zero-based, so it is raised by one and left-padded: picking March
	    	// gives 2, then "3", then "03". The chosen day is not used.
	    	String mMonth = String.valueOf(month + 1);
	    	if (mMonth.length() == 1) {
	    		mMonth = "0" + mMonth;
	    	}
	    	
	    	// The host is cast to Training so the fragment can read isSearching and start an inner
	    	// GetDataTask on that instance. A pick made while a date search is running is dropped
	    	// silently.
	    	Training training = (Training) getActivity();
	    	if (training.isSearching) {
	    		return;
	    	} else {
	    		training.isSearching = true;
	    		training.new GetDataTask().execute(firstSearchFlg, mMonth, mYear);
	    	}
	    }
	}
	
    private void home_onClick() {
    	Intent intent = new Intent(Training.this, Home.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
	}

	/**
	 * The diaries tab is this screen, so it reloads the initial list in place instead of starting
	 * an activity.
	 */
	private void diaries_onClick() {
		String firstSearchFlg = "1";
		String strMonth = "";
		String strYear = "";
		new GetDataTask().execute(firstSearchFlg, strMonth, strYear);
	}

	private void record_onClick() {
		Intent intent = new Intent(Training.this, Record.class);
		startActivity(intent);
		this.finish();
	}

	private void friends_onClick() {
		Intent intent = new Intent(Training.this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		this.finish();
	}

	private void more_onClick() {
		Intent intent = new Intent(Training.this, More.class);
		startActivity(intent);
		this.finish();
	}	
	
	/**
	 * Reached only from the no-id error dialog. CLEAR_TOP returns to an existing Login instance
	 * and removes the activities above it, and this screen is finished as well.
	 */
	private void ok_onClick() {
		Intent intent = new Intent(getApplicationContext(), Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Params are flag, month and year in that order. Progress values are user-facing messages,
	 * where three specific strings mean failure and any other replaces the wait text. The Boolean
	 * result says whether arrayItem and ids were filled.
	 */
	class GetDataTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Created on the UI thread when the task is constructed and reused for whichever error
		 * dialog this task shows.
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(Training.this);
		/**
		 * Filled in the background and read only in onPostExecute after a successful parse.
		 */
		String[] arrayItem = null;
		String[] ids = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(Training.this);
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			// Cancelable only closes the dialog on Back; the task keeps running and onPostExecute
			// still dismisses it.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		private String firstSearchFlg;
		private String strMonth;
		private String strYear;

		@Override
		protected void onProgressUpdate(String... values) {
			// Messages are matched by their resolved resource text, so these strings must stay
			// distinct. The no-id error leads to Login through ok_onClick, while the other two
			// only inform.
			if (values[0].equals(getResources().getString(R.string.no_id))) {
				pDialog.dismiss();
				
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						ok_onClick();
				    }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
			} else if (values[0].equals(getResources().getString(R.string.no_data))) {
				pDialog.dismiss();
				
				builder.setTitle(R.string.message_title);
				builder.setMessage(values[0]);
				// A null listener makes OK just close the dialog.
				builder.setPositiveButton(R.string.ok_button, null);
				
				AlertDialog alert = builder.create();
				alert.show();
				
			} else if (values[0].equals(getResources().getString(R.string.network_error))) {
				pDialog.dismiss();
				
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, null);
				
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				pDialog.setMessage(values[0]);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			firstSearchFlg = params[0];
			strMonth = params[1];
			strYear = params[2];
			// searchtypeid is fixed at "1" for every request made from this screen.
			String searchflg = "1";
			
			boolean isSuccess = false;
			String strcline = "";
			// An empty user id skips the request entirely; the task reports no_id and returns
			// false.
			if(userid.equals("")){
				publishProgress(getResources().getString(R.string.no_id));
			} else{
					
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						1);

				nameValuePair.add(new BasicNameValuePair("userid", userid));
				nameValuePair.add(new BasicNameValuePair("trainingyear", strYear)); 
				nameValuePair.add(new BasicNameValuePair("trainingmonth", strMonth)); 
				nameValuePair.add(new BasicNameValuePair("firstsearchflg", firstSearchFlg));
				nameValuePair.add(new BasicNameValuePair("searchtypeid", searchflg));
				
				try {
					// HTTP access
					strcline = Common.connect(nameValuePair, Common.history());
					Log.v("pictures", "strcline: " + strcline);

					// A reply of three characters or fewer, such as "[]" or empty text, counts as
					// no data without being parsed.
					if (strcline.length() > 3) {
						JSONArray resultArray = new JSONArray(strcline);
						// Element 0 is a status flag where "0" means success, element 2 holds the
						// rows, and element 1 is not read. A row ["7","d","Run"] yields id "7" and
						// item text "d Run".
						String flg = resultArray.getString(0);
						
						// When success
						if (flg.equals("0")) {
							JSONArray rowArray = resultArray.getJSONArray(2);

							int rowCount = rowArray.length();

							// ids is filled by the same index as arrayItem, so a list position
							// maps directly to its training id.
							ids = new String[rowCount];
							
							String[] arrayDt = new String[rowCount];
							String[] arrayTitle = new String[rowCount];
							
							arrayItem = new String[rowCount];
							
							for (int i = 0; i < rowArray.length(); i++) {
								JSONArray rowItem = rowArray.getJSONArray(i);
								
								String trainingId = rowItem.getString(0);
								String trainingDt = rowItem.getString(1);
								String trainingTitle = rowItem.getString(2);
																
								ids[i] = trainingId;
								arrayDt[i] = trainingDt;
								arrayTitle[i] = trainingTitle;
								
								arrayItem[i] = trainingDt + " " + trainingTitle;
							}
							// Set only once every row is read, so a row that fails to parse
							// leaves the shown list and its ids as they were.
							isSuccess = true;

						// when error
						} else {
							publishProgress(getResources().getString(R.string.no_data));
						}
					} else {
						publishProgress(getResources().getString(R.string.no_data));
					}
					
				} catch (Exception e) {
					// Any failure, whether a network or a JSON error, is reported as
					// network_error. isSuccess stays false, so the list keeps its current
					// contents.
					e.printStackTrace();
					publishProgress(getResources().getString(R.string.network_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();

			// On false nothing is rebound: the list keeps its previous adapter and arrayId keeps
			// its previous ids.
			if (result) {
				// The shown rows and their ids change together, here on the UI thread.
				arrayId = ids;
				listView = (ListView) findViewById(R.id.menulist);
				// A fresh adapter over this task's arrayItem each time, with each item's text
				// placed in row2_textview of cell_training.
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Training.this,
																			 R.layout.cell_training,
																		     R.id.row2_textview,
																			 arrayItem);

				listView.setAdapter(arrayAdapter);
				
				listView.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
						// The position indexes arrayId, which was set from the same fetch as the
						// adapter's items, so the id belongs to the tapped row.
						String trainingId = arrayId[position];
						
						Intent intent = new Intent(Training.this, MyDiaries.class);
						intent.putExtra("trainingId", trainingId);
						
						try {
							startActivity(intent);
							Training.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
							publishProgress(getResources().getString(R.string.connection_error));
						}							
					}
				});
			}
			// Cleared whether or not the fetch succeeded, so a failed date search does not block
			// the next one.
			isSearching = false;
		}
	}
}
