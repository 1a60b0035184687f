/*
 * Home screen activity that shows the signed-in user's week, month and year training totals in a
 * three-page pager and links to the other main screens. onCreate reads the last saved totals from
 * the private "pref" preferences into trainingData, so the pager has values before any network
 * reply arrives. GetDataTask then fetches fresh totals off the main thread and parses them into
 * the per-period fields. On success it pads them, writes them to both the map and the preferences,
 * and rebuilds the pager adapter. On failure it shows a dialog that leads to login, a retry or
 * closing the screen. A receiver for the logout action finishes the activity, and confirming the
 * back-press dialog sends that same broadcast.
 */
package home;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.Common;

import friends.FriendsDiariesMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;
import jp.fenrevex.adapters.HomeAdapter;
import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Home extends Activity {
	/**
	 * Opened in onCreate and read again in onResume; this works because onCreate always runs
	 * before the first onResume. It holds the user id, language, notification flag and the thirty
	 * cached totals.
	 */
	SharedPreferences pref;
	/**
	 * Read once in onCreate. When it is empty, GetDataTask sends no request and publishes no_id,
	 * and that message leads to the login screen.
	 */
	String userid = "";
	String username="";
	boolean notifications;
	/**
	 * A new dialog is created by each GetDataTask in onPreExecute, and that task's error branches
	 * or onPostExecute dismiss it.
	 */
	private ProgressDialog pDialog;
	public TextView user_view;
	/**
	 * Language index from preferences; only value 0 changes typefaces in onCreate.
	 */
	int language;
	private IntentFilter intentFilter;
	/**
	 * Holds the current logout receiver, or null after close(). onResume and onDestroy unregister
	 * it only when it is non-null, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private BroadcastReceiver receiver;
	public ImageView ic_noti;

	/**
	 * Page indicator dots. MyPageChangeListener gives the dot of the selected page whitedot and
	 * the other two dotgray.
	 */
	public ImageView p1, p2, p3;
	public TextView home, diaries, record, friends, more, period;

	private ViewPager data;
	private HomeAdapter homeAdapter;

	/**
	 * Per-period totals, where prefix y, m and w mean year, month and week. Each activity has a
	 * distance (Dis) and a time (Tm). They start from cached preferences, the background parse
	 * overwrites them, and onPostExecute pads them.
	 */
	public String yswimDis, yswimTm, ybikeDis, ybikeTm, yrunDis, yrunTm,
			yotherDis, yotherTm, ytotalDis, ytotalTm;
	public String mswimDis, mswimTm, mbikeDis, mbikeTm, mrunDis, mrunTm,
			motherDis, motherTm, mtotalDis, mtotalTm;
	public String wswimDis, wswimTm, wbikeDis, wbikeTm, wrunDis, wrunTm,
			wotherDis, wotherTm, wtotalDis, wtotalTm;
	/**
	 * Fallbacks used when a key is missing from preferences. Their widths of 5 and 8 characters
	 * match the widths onPostExecute pads short server values to.
	 */
	private String DIS_DEFAULT = "00.00";
	private String TM_DEFAULT = "00:00:00";

	/**
	 * HomeAdapter receives this same map object. Because it is a LinkedHashMap, it keeps insertion
	 * order: ten year keys, then month, then week. onCreate inserts all thirty keys first, and
	 * every later put only replaces a value.
	 */
	public HashMap<String, String> trainingData = new LinkedHashMap<String, String>();

	/**
	 * Page last selected by the user, recorded by MyPageChangeListener. Each new adapter restores
	 * it, so a refresh does not jump back to page 0.
	 */
	private int focusedPage = 0;

	@Override
    protected void onResume(){
            super.onResume();
            
            intentFilter = new IntentFilter();
            
            intentFilter.addAction("com.package.ACTION_LOGOUT");
            
            // The receiver registered in onCreate or in the previous onResume is removed before a
            // new one is created, so at most one stays registered.
            if (receiver != null) unregisterReceiver(receiver);
            receiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("onReceive","Logout in progress");
                    // Any logout broadcast, including one sent from onBackPressed, closes this
                    // screen.
                    finish();
                    
                }
            };
            
            registerReceiver(receiver, intentFilter);
            
            // Read again on every resume, so a setting changed on another screen shows or hides
            // the icon when the user returns.
            notifications = pref.getBoolean("notifications", false);
            if(notifications) ic_noti.setVisibility(View.VISIBLE);
    		else ic_noti.setVisibility(View.INVISIBLE);
            
            // Refreshes the totals each time the activity comes back to the foreground. A new task
            // object is needed because an AsyncTask instance can be executed only once.
            new GetDataTask().execute();
            
	}
	
	@Override
	public void onBackPressed() {
		// Back shows a confirmation instead of leaving at once. Cancel has a null listener, so it
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.close_app);
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
					
					// The broadcast reaches any other activity registered for this action, so
					// those activities finish as well. close() then unregisters this screen's own
					// receiver and finishes it directly.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.package.ACTION_LOGOUT");
					sendBroadcast(broadcastIntent);
					close();
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void close(){
	    // The field is set to null after unregistering so that onDestroy does not unregister the
	    // same receiver a second time, which would throw.
	    unregisterReceiver(receiver);
	    receiver = null;
	    finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped when close() has already unregistered the receiver and set it to null.
		if (receiver != null) unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies a fade to whatever transition is leaving this screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        intentFilter = new IntentFilter();
        
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        
        // First logout receiver. The onResume that follows onCreate unregisters it and installs a
        // fresh one.
        receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive","Logout in progress");
                finish();
            }
        };
        
        registerReceiver(receiver, intentFilter);
		
		setContentView(R.layout.layout_home);
		// Must be opened before the cached totals below are read, and before onResume reads the
		// notification flag.
		pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
		
		userid = pref.getString("userid", "");
		username = pref.getString("username", "");
		language = pref.getInt("language", 0);
		notifications = pref.getBoolean("notifications", false);
		
		period = (TextView) findViewById(R.id.period);
		user_view = (TextView) findViewById(R.id.user_view);
		p1 = (ImageView) findViewById(R.id.p1);
		p2 = (ImageView) findViewById(R.id.p2);
		p3 = (ImageView) findViewById(R.id.p3);
		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);
		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		
		if(notifications) ic_noti.setVisibility(View.VISIBLE);
		else ic_noti.setVisibility(View.INVISIBLE);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf");

		// Only language 0 gets the asset font. Other values keep the system typeface, and home
		// never receives the asset font.
		switch (language) {
		case 0:
			period.setTypeface(font);
			user_view.setTypeface(font);
			diaries.setTypeface(font);
			record.setTypeface(font);
			friends.setTypeface(font);
			more.setTypeface(font);
			break;
		}

		// DATOS DE ENTRENAMIENTO
		yswimDis = pref.getString("yswimdis", DIS_DEFAULT);
		yswimTm = pref.getString("yswimtm", TM_DEFAULT);
		ybikeDis = pref.getString("ybikedis", DIS_DEFAULT);
		ybikeTm = pref.getString("ybiketm", TM_DEFAULT);
		yrunDis = pref.getString("yrundis", DIS_DEFAULT);
		yrunTm = pref.getString("yruntm", TM_DEFAULT);
		yotherDis = pref.getString("yotherdis", DIS_DEFAULT);
		yotherTm = pref.getString("yothertm", TM_DEFAULT);
		ytotalDis = pref.getString("ytotaldis", DIS_DEFAULT);
		ytotalTm = pref.getString("ytotaltm", TM_DEFAULT);

		mswimDis = pref.getString("mswimdis", DIS_DEFAULT);
		mswimTm = pref.getString("mswimtm", TM_DEFAULT);
		mbikeDis = pref.getString("mbikedis", DIS_DEFAULT);
		mbikeTm = pref.getString("mbiketm", TM_DEFAULT);
		mrunDis = pref.getString("mrundis", DIS_DEFAULT);
		mrunTm = pref.getString("mruntm", TM_DEFAULT);
		motherDis = pref.getString("motherdis", DIS_DEFAULT);
		motherTm = pref.getString("mothertm", TM_DEFAULT);
		mtotalDis = pref.getString("mtotaldis", DIS_DEFAULT);
		mtotalTm = pref.getString("mtotaltm", TM_DEFAULT);

		wswimDis = pref.getString("wswimdis", DIS_DEFAULT);
		wswimTm = pref.getString("wswimtm", TM_DEFAULT);
		wbikeDis = pref.getString("wbikedis", DIS_DEFAULT);
		wbikeTm = pref.getString("wbiketm", TM_DEFAULT);
		wrunDis = pref.getString("wrundis", DIS_DEFAULT);
		wrunTm = pref.getString("wruntm", TM_DEFAULT);
		wotherDis = pref.getString("wotherdis", DIS_DEFAULT);
		wotherTm = pref.getString("wothertm", TM_DEFAULT);
		wtotalDis = pref.getString("wtotaldis", DIS_DEFAULT);
		wtotalTm = pref.getString("wtotaltm", TM_DEFAULT);

		// Seeds the map with cached or default values so the pager has content during the first
		// fetch. Each map key is the same as its preference key.
		synchronized (trainingData) {

			trainingData.put("yswimdis", yswimDis);
			trainingData.put("yswimtm", yswimTm);
			trainingData.put("ybikedis", ybikeDis);
			trainingData.put("ybiketm", ybikeTm);
			trainingData.put("yrundis", yrunDis);
			trainingData.put("yruntm", yrunTm);
			trainingData.put("yotherdis", yotherDis);
			trainingData.put("yothertm", yotherTm);
			trainingData.put("ytotaldis", ytotalDis);
			trainingData.put("ytotaltm", ytotalTm);

			trainingData.put("mswimdis", mswimDis);
			trainingData.put("mswimtm", mswimTm);
			trainingData.put("mbikedis", mbikeDis);
			trainingData.put("mbiketm", mbikeTm);
			trainingData.put("mrundis", mrunDis);
			trainingData.put("mruntm", mrunTm);
			trainingData.put("motherdis", motherDis);
			trainingData.put("mothertm", motherTm);
			trainingData.put("mtotaldis", mtotalDis);
			trainingData.put("mtotaltm", mtotalTm);

			trainingData.put("wswimdis", wswimDis);
			trainingData.put("wswimtm", wswimTm);
			trainingData.put("wbikedis", wbikeDis);
			trainingData.put("wbiketm", wbikeTm);
			trainingData.put("wrundis", wrunDis);
			trainingData.put("wruntm", wrunTm);
			trainingData.put("wotherdis", wotherDis);
			trainingData.put("wothertm", wotherTm);
			trainingData.put("wtotaldis", wtotalDis);
			trainingData.put("wtotaltm", wtotalTm);
		}

		// Load training data
		new GetDataTask().execute();

		// Each bottom-bar label hands off to a private handler. Tapping home has no effect,
		// because its handler is empty.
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
	}

	private void home_onClick() {

	}

	private void diaries_onClick() {
		Intent intent = new Intent(this, Training.class);
		startActivity(intent);
	}

	private void record_onClick() {
		Intent intent = new Intent(this, Record.class);
		startActivity(intent);
	}

	/**
	 * REORDER_TO_FRONT brings an existing FriendsDiariesMain instance forward instead of stacking
	 * a new copy. The fade matches the one used in onPause.
	 */
	private void friends_onClick() {
		Intent intent = new Intent(this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void more_onClick() {
		Intent more = new Intent(this, More.class);
		startActivity(more);
	}
	
	/**
	 * Reached from the no_id dialog. CLEAR_TOP removes the activities above an existing Login in
	 * the task, and finish() drops this screen so back cannot return to it without a user id.
	 */
	private void ok_onClick(){
		Intent login = new Intent(getApplicationContext(), Login.class); 
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(login);
		finish();
	}
	
	/**
	 * Reached from the data_error dialog. It builds a fresh task because a finished AsyncTask
	 * cannot be executed again.
	 */
	private void retry(){
		new GetDataTask().execute();
	}

	/**
	 * Runs one fetch cycle. onPreExecute binds the pager to the current map, and doInBackground
	 * parses the server reply into Home's fields. onProgressUpdate turns an error message into a
	 * dialog. onPostExecute pads, saves and redisplays the values, but only when the parse fully
	 * succeeded.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {
		
		/**
		 * One builder per task. Whichever error branch fires sets its own title, message and
		 * positive button before creating the dialog.
		 */
		AlertDialog.Builder builder;
		/**
		 * The three comma-separated segments of the reply, in the order year, month, week.
		 */
		private String yearTrainingData, monthTrainingData, weekTrainingData;
		
		GetDataTask(){
			super();
			builder = new AlertDialog.Builder(Home.this);
			yearTrainingData = "";
			monthTrainingData = "";
			weekTrainingData = "";
		}

		/**
		 * Sets up the pager with the cached data and prepares the progress dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new adapter over the same map is attached before the request starts, so cached
			// values are visible while it runs.
			homeAdapter = new HomeAdapter(Home.this, trainingData);
			data = (ViewPager) findViewById(R.id.data);
			data.setAdapter(homeAdapter);
			// Reapplies focusedPage so a retry or resume keeps the page the user was viewing.
			data.setCurrentItem(focusedPage);
			data.setOnPageChangeListener(new MyPageChangeListener());

			pDialog = new ProgressDialog(Home.this);
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Only values[0] is read. It is compared with the three resource messages to choose
			// the OK action: no_id opens login, data_error retries, and network_error closes this
			// screen. Any other text produces no dialog.
			if(values[0].equals(getResources().getString(R.string.no_id))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ok_onClick();						
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if (values[0].equals(getResources().getString(R.string.data_error))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						retry();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}else if (values[0].equals(getResources().getString(R.string.network_error))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		/**
		 * Fetches the year, month and week training totals for the user
		 * */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean isSuccess = false;

			if (!"".equals(userid)) {
				// The only request parameter is the stored user id.
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair("userid", userid));
				
				try {
					// A null reply is reported as data_error. Any exception from the request or
					// from the parsing below is reported as network_error.
					String response = Common.connect(nameValuePair, Common.myTrainingData());
					if (response != null) {
						// The reply is split at its first two commas into year, month and week
						// segments. Each segment holds ten fields, each ended by ';': distance
						// then time for swim, bike, run, other and total. For a reply starting
						// "5.25;1:02:03;", yswimDis becomes "5.25" and yswimTm becomes "1:02:03".
						int startIdx = 0;
						int endIdx = response.indexOf(",", startIdx);
						yearTrainingData = response.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = response.indexOf(",", startIdx);
						monthTrainingData = response.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						// The week segment runs from the second comma to the end of the reply.
						weekTrainingData = response.substring(startIdx);
						startIdx = 0;
						// Each field is read up to the next ';', and the next search starts one
						// character past it, so the tenth field also needs a trailing ';'. A
						// missing separator makes indexOf return -1, substring then throws, and
						// control reaches the catch. Fields already assigned keep their new
						// values, but isSuccess stays false, so they are neither mapped nor saved.
						endIdx = yearTrainingData.indexOf(";", startIdx);
						yswimDis = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						yswimTm = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						ybikeDis = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						ybikeTm = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						yrunDis = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						yrunTm = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						yotherDis = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						yotherTm = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						ytotalDis = yearTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = yearTrainingData.indexOf(";", startIdx);
						ytotalTm = yearTrainingData.substring(startIdx, endIdx);

						// The month segment uses the same ten-field layout as the year segment.
						startIdx = 0;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mswimDis = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mswimTm = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mbikeDis = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mbikeTm = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mrunDis = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mrunTm = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						motherDis = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						motherTm = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mtotalDis = monthTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = monthTrainingData.indexOf(";", startIdx);
						mtotalTm = monthTrainingData.substring(startIdx, endIdx);

						// The week segment uses the same layout again.
						startIdx = 0;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wswimDis = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wswimTm = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wbikeDis = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wbikeTm = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wrunDis = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wrunTm = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wotherDis = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wotherTm = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wtotalDis = weekTrainingData.substring(startIdx, endIdx);
						startIdx = endIdx + 1;
						endIdx = weekTrainingData.indexOf(";", startIdx);
						wtotalTm = weekTrainingData.substring(startIdx, endIdx);
						// Set only after all thirty fields have parsed.
						isSuccess = true;
					} else {
						publishProgress(getResources().getString(R.string.data_error));
					}
				} catch (Exception e) {
					publishProgress(getResources().getString(R.string.network_error));
				}
			}else{
				// Without a user id no request is sent, and the no_id dialog takes the user to
				// login.
				publishProgress(getResources().getString(R.string.no_id));
			} return isSuccess;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Boolean result) {
			// Edits collect in the editor and are committed only on success. When the task fails,
			// onProgressUpdate has already shown the error dialog and nothing else happens here.
			SharedPreferences.Editor editor = pref.edit();

			// dismiss the progress dialog
			pDialog.dismiss();
			
			// A value gets a leading zero only at one exact short length. A 4-character distance
			// such as "5.25" becomes "05.25", and a 7-character time such as "1:02:03" becomes
			// "01:02:03", matching the 5- and 8-character defaults. Values of any other length are
			// stored unchanged, both in trainingData and in the editor under the same key.
			if (result) {
			
					// YEAR TRAINING DATA
					if (yswimDis.length() == 4) {
						yswimDis = "0" + yswimDis;
						synchronized (trainingData) {
							trainingData.put("yswimdis", yswimDis);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("yswimdis", yswimDis);
						}
					}

					// onCreate reads this saved value next time, so the screen opens with the
					// totals from the last successful fetch.
					editor.putString("yswimdis", yswimDis);

					if (yswimTm.length() == 7) {
						yswimTm = "0" + yswimTm;
						synchronized (trainingData) {
							trainingData.put("yswimtm", yswimTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("yswimtm", yswimTm);
						}
					}

					editor.putString("yswimtm", yswimTm);

					if (ybikeDis.length() == 4) {
						ybikeDis = "0" + ybikeDis;
						synchronized (trainingData) {
							trainingData.put("ybikedis", ybikeDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("ybikedis", ybikeDis);
						}
					}

					editor.putString("ybikedis", ybikeDis);

					if (ybikeTm.length() == 7) {
						ybikeTm = "0" + ybikeTm;
						synchronized (trainingData) {
							trainingData.put("ybiketm", ybikeTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("ybiketm", ybikeTm);
						}
					}

					editor.putString("ybiketm", ybikeTm);

					if (yrunDis.length() == 4) {
						yrunDis = "0" + yrunDis;
						synchronized (trainingData) {
							trainingData.put("yrundis", yrunDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("yrundis", yrunDis);
						}
					}

					editor.putString("yrundis", yrunDis);

					if (yrunTm.length() == 7) {
						yrunTm = "0" + yrunTm;
						synchronized (trainingData) {
							trainingData.put("yruntm", yrunTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("yruntm", yrunTm);
						}
					}

					editor.putString("yruntm", yrunTm);

					if (yotherDis.length() == 4) {
						yotherDis = "0" + yotherDis;
						synchronized (trainingData) {
							trainingData.put("yotherdis", yotherDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("yotherdis", yotherDis);
						}
					}

					editor.putString("yotherdis", yotherDis);

					if (yotherTm.length() == 7) {
						yotherTm = "0" + yotherTm;
						synchronized (trainingData) {
							trainingData.put("yothertm", yotherTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("yothertm", yotherTm);
						}
					}

					editor.putString("yothertm", yotherTm);

					if (ytotalDis.length() == 4) {
						ytotalDis = "0" + ytotalDis;
						synchronized (trainingData) {
							trainingData.put("ytotaldis", ytotalDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("ytotaldis", ytotalDis);
						}
					}

					editor.putString("ytotaldis", ytotalDis);

					if (ytotalTm.length() == 7) {
						ytotalTm = "0" + ytotalTm;
						synchronized (trainingData) {
							trainingData.put("ytotaltm", ytotalTm);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("ytotaltm", ytotalTm);
						}
					}

					editor.putString("ytotaltm", ytotalTm);

					// MONTH TRAINING DATA
					if (mswimDis.length() == 4) {
						// Same padding and storing rule as the year block, applied to the
						// m-prefixed keys.
						mswimDis = "0" + mswimDis;
						synchronized (trainingData) {
							trainingData.put("mswimdis", mswimDis);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("mswimdis", mswimDis);
						}
					}

					editor.putString("mswimdis", mswimDis);

					if (mswimTm.length() == 7) {
						mswimTm = "0" + mswimTm;
						synchronized (trainingData) {
							trainingData.put("mswimtm", mswimTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("mswimtm", mswimTm);
						}
					}

					editor.putString("mswimtm", mswimTm);

					if (mbikeDis.length() == 4) {
						mbikeDis = "0" + mbikeDis;
						synchronized (trainingData) {
							trainingData.put("mbikedis", mbikeDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("mbikedis", mbikeDis);
						}
					}

					editor.putString("mbikedis", mbikeDis);

					if (mbikeTm.length() == 7) {
						mbikeTm = "0" + mbikeTm;
						synchronized (trainingData) {
							trainingData.put("mbiketm", mbikeTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("mbiketm", mbikeTm);
						}
					}

					editor.putString("mbiketm", mbikeTm);

					if (mrunDis.length() == 4) {
						mrunDis = "0" + mrunDis;
						synchronized (trainingData) {
							trainingData.put("mrundis", mrunDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("mrundis", mrunDis);
						}
					}

					editor.putString("mrundis", mrunDis);

					if (mrunTm.length() == 7) {
						mrunTm = "0" + mrunTm;
						synchronized (trainingData) {
							trainingData.put("mruntm", mrunTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("mruntm", mrunTm);
						}
					}

					editor.putString("mruntm", mrunTm);

					if (motherDis.length() == 4) {
						motherDis = "0" + motherDis;
						synchronized (trainingData) {
							trainingData.put("motherdis", motherDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("motherdis", motherDis);
						}
					}

					editor.putString("motherdis", motherDis);

					if (motherTm.length() == 7) {
						motherTm = "0" + motherTm;
						synchronized (trainingData) {
							trainingData.put("mothertm", motherTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("mothertm", motherTm);
						}
					}

					editor.putString("mothertm", motherTm);

					if (mtotalDis.length() == 4) {
						mtotalDis = "0" + mtotalDis;
						synchronized (trainingData) {
							trainingData.put("mtotaldis", mtotalDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("mtotaldis", mtotalDis);
						}
					}

					editor.putString("mtotaldis", mtotalDis);

					if (mtotalTm.length() == 7) {
						mtotalTm = "0" + mtotalTm;
						synchronized (trainingData) {
							trainingData.put("mtotaltm", mtotalTm);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("mtotaltm", mtotalTm);
						}
					}

					editor.putString("mtotaltm", mtotalTm);

					// WEEK TRAINING DATA
					if (wswimDis.length() == 4) {
						// Same rule again for the w-prefixed week keys, the last ten of the map's
						// thirty entries.
						wswimDis = "0" + wswimDis;
						synchronized (trainingData) {
							trainingData.put("wswimdis", wswimDis);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("wswimdis", wswimDis);
						}
					}

					editor.putString("wswimdis", wswimDis);

					if (wswimTm.length() == 7) {
						wswimTm = "0" + wswimTm;
						synchronized (trainingData) {
							trainingData.put("wswimtm", wswimTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("wswimtm", wswimTm);
						}
					}

					editor.putString("wswimtm", wswimTm);

					if (wbikeDis.length() == 4) {
						wbikeDis = "0" + wbikeDis;
						synchronized (trainingData) {
							trainingData.put("wbikedis", wbikeDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("wbikedis", wbikeDis);
						}
					}

					editor.putString("wbikedis", wbikeDis);

					if (wbikeTm.length() == 7) {
						wbikeTm = "0" + wbikeTm;
						synchronized (trainingData) {
							trainingData.put("wbiketm", wbikeTm);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("wbiketm", wbikeTm);
						}
					}

					editor.putString("wbiketm", wbikeTm);

					if (wrunDis.length() == 4) {
						wrunDis = "0" + wrunDis;
						synchronized (trainingData) {
							trainingData.put("wrundis", wrunDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("wrundis", wrunDis);
						}
					}

					editor.putString("wrundis", wrunDis);

					if (wrunTm.length() == 7) {
						wrunTm = "0" + wrunTm;
						synchronized (trainingData) {
							trainingData.put("wruntm", wrunTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("wruntm", wrunTm);
						}
					}

					editor.putString("wruntm", wrunTm);

					if (wotherDis.length() == 4) {
						wotherDis = "0" + wotherDis;
						synchronized (trainingData) {
							trainingData.put("wotherdis", wotherDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("wotherdis", wotherDis);
						}
					}

					editor.putString("wotherdis", wotherDis);

					if (wotherTm.length() == 7) {
						wotherTm = "0" + wotherTm;
						synchronized (trainingData) {
							trainingData.put("wothertm", wotherTm);
						}

					} else {
						synchronized (trainingData) {
							trainingData.put("wothertm", wotherTm);
						}
					}

					editor.putString("wothertm", wotherTm);

					if (wtotalDis.length() == 4) {
						wtotalDis = "0" + wtotalDis;
						synchronized (trainingData) {
							trainingData.put("wtotaldis", wtotalDis);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("wtotaldis", wtotalDis);
						}
					}

					editor.putString("wtotaldis", wtotalDis);

					if (wtotalTm.length() == 7) {
						wtotalTm = "0" + wtotalTm;
						synchronized (trainingData) {
							trainingData.put("wtotaltm", wtotalTm);
						}
					} else {
						synchronized (trainingData) {
							trainingData.put("wtotaltm", wtotalTm);
						}

					}

					editor.putString("wtotaltm", wtotalTm);
					// Writes all thirty values in one synchronous write on the main thread.
					editor.commit();
					// A new adapter is built so the pager redraws from the updated map, and the
					// page listener is attached to it again; the page the user was on stays selected.
					homeAdapter = new HomeAdapter(Home.this, trainingData);
					data = (ViewPager) findViewById(R.id.data);
					data.setAdapter(homeAdapter);
					data.setCurrentItem(focusedPage);
					data.setOnPageChangeListener(new MyPageChangeListener());
				
			}			
		}
	}

	/**
	 * Keeps focusedPage, the period header and the dots in step with the pager. Page 0 is labelled
	 * week, 1 month and 2 year.
	 */
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Stored before the switch, so even a position matching no case is restored when the
			// adapter is rebuilt. Such a position leaves the header and dots unchanged.
			focusedPage = position;
			switch (focusedPage) {
			case 0:
				period.setText(getResources().getString(R.string.week));
				p1.setImageResource(R.drawable.whitedot);
				p2.setImageResource(R.drawable.dotgray);
				p3.setImageResource(R.drawable.dotgray);
				break;
			case 1:
				period.setText(getResources().getString(R.string.month));
				p1.setImageResource(R.drawable.dotgray);
				p2.setImageResource(R.drawable.whitedot);
				p3.setImageResource(R.drawable.dotgray);
				break;
			// The last page shows the year label, although trainingData lists the year keys first.
			case 2:
				period.setText(getResources().getString(R.string.year));
				p1.setImageResource(R.drawable.dotgray);
				p2.setImageResource(R.drawable.dotgray);
				p3.setImageResource(R.drawable.whitedot);
				break;
			}

		}
	}
}
