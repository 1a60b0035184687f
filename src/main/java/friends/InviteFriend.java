/*
 * Sends a friend invitation. On send, the two address fields and the message text go to
 * SendInvitationTask, which posts them with the stored user id through Common.connect and turns
 * the numeric reply code into a success dialog or an error alert. A logout broadcast receiver
 * finishes the screen; it is registered in onCreate and onResume and unregistered in onPause. The
 * notification icon follows the "notifications" preference, read at creation and again on each
 * resume. Menu taps start another screen and then finish this one.
 */
package friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.Common;

import home.Home;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InviteFriend extends Activity{
	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends_2;
	public TextView more;

	public Button back;

	public EditText email_txt;
	public EditText email2_txt;
	public EditText content;
	public TextView send_btn;
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; each send replaces the reference
	 * with a new dialog.
	 */
	private ProgressDialog pDialog;
	boolean notifications;
	ImageView ic_noti;
	
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on every resume because onPause unregisters it, so the two calls must
		// stay paired.
		registerReceiver(receiver, intentFilter);
        // Read again here so that a change made on another screen shows when the user returns.
        notifications = pref.getBoolean("notifications", false);
        
        if(notifications){
        	ic_noti.setVisibility(View.VISIBLE);
        }else{
        	ic_noti.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Stays empty when no id is stored; doInBackground then shows the no_id alert and does not
	 * contact the server.
	 */
	String userid = "";
	public SharedPreferences pref;

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		intentFilter = new IntentFilter();
        // Only broadcasts with this exact action string reach the receiver and close the screen.
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive","Logout in progress");
                finish();
            }
        };
        
        registerReceiver(receiver, intentFilter);
		
		setContentView(R.layout.layout_invite_friend);
		
		/** get user id information */
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		userid = pref.getString("userid", "");
		
		// Trimmed so that a whitespace-only id counts as empty: " " becomes "" and gives the no_id
		// alert.
		userid = userid.trim();
		
        notifications = pref.getBoolean("notifications", false);
		
		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends_2 = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);

		back = (Button) findViewById(R.id.back);
		
		email_txt = (EditText) findViewById(R.id.email_txt);
		email2_txt = (EditText) findViewById(R.id.email2_txt);
		content = (EditText) findViewById(R.id.content);
		send_btn = (TextView) findViewById(R.id.send_btn);
		
		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		
		if(notifications){
        	ic_noti.setVisibility(View.VISIBLE);
        }else{
        	ic_noti.setVisibility(View.INVISIBLE);
        }
		
		/** perform this action when the button send/cancel is clicked */
		send_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String mmail1, mmail2;
				
				mmail1 = email_txt.getText().toString();
				mmail2 = email2_txt.getText().toString();
				String mcontent = content.getText().toString();
				
				// The order is mail1, mail2, content; doInBackground reads params[0], [1] and [2]
				// by position, so the order must match.
				send_onClick(mmail1, mmail2, mcontent);
				
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back_onClick();
				
			}
		});
		/** perform this action when the any menu button is clicked */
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
		friends_2.setOnClickListener(new View.OnClickListener() {
			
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
	
	/** perform this action when the button send/cancel is clicked */
	private void send_onClick(String ...params){
		// A new task is needed on each click because an AsyncTask instance can be executed only
		// once.
		new SendInvitationTask().execute(params);
	}
	
	/** perform this action when the any menu button is clicked */
	private void back_onClick(){
		finish();
	}
	private void home_onClick(){
		Intent next_view = new Intent(this, Home.class);
		
		// With CLEAR_TOP, an existing Home in the back stack is brought forward and the screens
		// above it are cleared, so no second copy is stacked.
		next_view.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(next_view);
		
		finish();
	}
	private void diaries_onClick(){
		// No flags are set here, so a new Training screen goes on top of the stack before this one
		// finishes.
		Intent next_view = new Intent(this, Training.class);
		
		startActivity(next_view);
		
		finish();
	}
	private void record_onClick(){
		Intent next_view = new Intent(this, Record.class);
		
		startActivity(next_view);
		
		finish();
	}
	private void friends_onClick(){
		Intent next_view = new Intent(this, FriendsDiariesMain.class);
		
		next_view.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(next_view);
		
		finish();
	}
	private void more_onClick(){
		Intent next_view = new Intent(this, More.class);
		
		startActivity(next_view);
		
		finish();
	}
	
	/**
	 * Background Async Task to Send Invitation
	 */
	class SendInvitationTask extends AsyncTask<String, String, Boolean> {
		
		String mail1;
		String mail2;
		String txt;
		TextView likeContent;
		// Set once an alert has told the user why the send failed.
		boolean alerted = false;

		/**
		 * Before starting background thread
		 * Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(InviteFriend.this);
			pDialog.setMessage(InviteFriend.this.getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			// Cancelling the dialog with back only hides it; the task keeps running and its result
			// still arrives.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		/**
		 * Display Error Message
		 * */
		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so doInBackground shows alerts by passing the message text
			// through publishProgress; only values[0] is used. A screen already left shows none.
			if (isFinishing()) return;
			alerted = true;
			AlertDialog.Builder adb = new AlertDialog.Builder(InviteFriend.this);
			adb.setTitle(R.string.title_error);
			adb.setMessage(values[0]);
			// A null listener means OK only closes the alert, so the fields keep their text for
			// another try.
			adb.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = adb.create();
			alert.show();
		}

		/**
		 * checking send invitation
		 * */
		protected Boolean doInBackground(String... params) {
			
			// Starts at 1, the same code the server uses for a send error.
			int success = 1;
			boolean PROC = false;
			mail1 = params[0];
			mail2 = params[1];
			txt = params[2];
			
			if("".equals(userid)){
				publishProgress(InviteFriend.this.getResources().getString(R.string.no_id));
			}else{
				
				List<NameValuePair> params2 = new ArrayList<NameValuePair>(1);
				params2.add(new BasicNameValuePair("userId", userid));
				params2.add(new BasicNameValuePair("mailaddress1", mail1));
				params2.add(new BasicNameValuePair("mailaddress2", mail2));
				params2.add(new BasicNameValuePair("letterTx", txt));
				
				try {
					// Sends the four form pairs to the invite endpoint and returns the reply body
					// as a string.
					String str = Common.connect(params2, Common.inviteFriend());
					// Every non-digit is removed before parsing. For example, "status: 2" becomes
					// "2", which gives user_exist. A reply with no digits becomes "", and
					// Integer.valueOf throws NumberFormatException, which the catch below reports
					// as connection_error.
					success = Integer.valueOf(str.replaceAll("[^0-9]", ""));
					
					// Code 0 is success, 1 shows error_sending and 2 shows user_exist. Any other
					// code leaves PROC false without an alert, which onPostExecute then covers.
					if (success == 0){
						PROC = true;
					}else if (success == 1){
						publishProgress(InviteFriend.this.getResources().getString(R.string.error_sending));
					}else if (success == 2){
						publishProgress(InviteFriend.this.getResources().getString(R.string.user_exist));
					}
						
				} catch (Exception e) {
					// Any failure, whether from the network or from parsing, is logged and shown
					// as connection_error.
					e.printStackTrace();
					Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
					publishProgress(InviteFriend.this.getResources().getString(R.string.connection_error));
				}
			}
			// True only when the reply code was 0.
			return PROC;
		}
		
		/**
		 * Display Result Error or Success
		 * */
		@Override
		protected void onPostExecute(Boolean result) {
			// The screen was left while sending: its dialogs are gone with it.
			if (isFinishing()) return;
			// This is the only place the progress dialog is dismissed.
			pDialog.dismiss();
			
			if(result){
				AlertDialog.Builder adb = new AlertDialog.Builder(InviteFriend.this);
				adb.setTitle(R.string.completed);
				adb.setMessage(R.string.invite_sent);
				adb.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the success dialog closes the screen.
						finish();
					}
				});
				AlertDialog alert = adb.create();
				alert.show();
			}else if(!alerted){
				// A false result that no alert explained yet, such as an unknown reply code, shows
				// error_sending through onProgressUpdate.
				publishProgress(InviteFriend.this.getResources().getString(R.string.error_sending));
			}

		}
	}
}
