/*
 * Shows the account withdrawal screen: the user must select the agreeing choice in a radio group
 * before the withdraw button opens ConfirmWithdraw with the stored user id. Around that it has the
 * same bottom navigation bar, the notification icon driven by the "notifications" flag in the
 * "pref" preferences, and the same pair of logout receivers as the settings menu, one tied to
 * onCreate/onDestroy and one to each onResume/onPause. userid and the flag are read in onCreate;
 * onResume re-reads only the flag.
 */
package usersettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import friends.FriendsDiariesMain;

import home.Home;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

import slidingmenu.ConfirmWithdraw;

public class Withdraw extends Activity {
	/**
	 * Filled from pref in onCreate; it stays empty when pref has no "userid" key, and that empty
	 * value is still passed on to the confirm screen.
	 */
	private String userid = "";
	private Button back;
	private Button withdraw_btn;
	private RadioGroup agreement_radioGroup;
	private ImageView ic_noti; 
	private TextView home, diaries, record, friends, more;
	private SharedPreferences pref;
	private boolean notifications;
	private BroadcastReceiver receiver;
	/**
	 * Holds the onCreate receiver so onDestroy can release it after onResume has replaced the
	 * receiver field.
	 */
	private BroadcastReceiver receiverCreate;
	private IntentFilter intentFilter;
    
	@Override
	protected void onResume(){
		super.onResume();
		
		// A fresh receiver per resume, stored in receiver and released in onPause; together with
		// the onCreate one, two receivers call finish on a logout.
		intentFilter = new IntentFilter();
	    intentFilter.addAction("com.package.ACTION_LOGOUT");
	      
	    receiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  Log.d("onReceive", "Logout in progress");
	    	  Withdraw.this.finish();
	      }
	    };
	      //registering our receiver
	    this.registerReceiver(receiver, intentFilter);

		// Re-read on resume so a flag change made while this screen was paused is shown on return.
		notifications = pref.getBoolean("notifications", false);
		if (notifications) 
			ic_noti.setVisibility(View.VISIBLE);
		else
	     	 ic_noti.setVisibility(View.INVISIBLE);
	}

	
	@Override
	protected void onPause(){
		super.onPause();
		// Fade for the transition leaving this screen, then the resume receiver is released to
		// balance the registration in onResume.
		this.overridePendingTransition(android.R.anim.fade_in, 
				android.R.anim.fade_out);
		
		//unregister our receiver
	    this.unregisterReceiver(this.receiver);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver registered in onCreate stays while this screen is paused, so a logout still
		// closes it; it is released here.
		unregisterReceiver(receiverCreate);
	}
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        intentFilter = new IntentFilter();
	    intentFilter.addAction("com.package.ACTION_LOGOUT");
	      
	    receiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  Log.d("onReceive", "Logout in progress");
	    	  Withdraw.this.finish();
	      }
	    };
	      //registering our receiver
	    this.registerReceiver(receiver, intentFilter);
	    // Saved before onResume overwrites receiver; onDestroy depends on this copy.
	    receiverCreate = receiver;
        
        setContentView(R.layout.layout_withdraw);
        
        pref = getSharedPreferences("pref",MODE_PRIVATE);
        // Read once; a different user id stored while this screen is open is not seen by
        // withdraw_OnClick.
        userid = pref.getString("userid", "");
        notifications = pref.getBoolean("notifications", false);
        
        home = (TextView)findViewById(R.id.home);
        diaries = (TextView)findViewById(R.id.diaries);
        record = (TextView)findViewById(R.id.record);
        friends = (TextView)findViewById(R.id.friends);
        more = (TextView)findViewById(R.id.more);
        ic_noti = (ImageView) findViewById(R.id.ic_noti);
        
        back = (Button) findViewById(R.id.back);
        withdraw_btn = (Button) findViewById(R.id.withdraw_btn);
        // Holds the agree/disagree choices that withdraw_OnClick checks.
        agreement_radioGroup = (RadioGroup) findViewById(R.id.agreement_radioGroup);
        
        if (notifications) 
			ic_noti.setVisibility(View.VISIBLE);
		else
	     	 ic_noti.setVisibility(View.INVISIBLE);
        
        home.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		home_onClick();
        	}
        });
    	
    	diaries.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		diaries_onClick();
        	}
        });
    	
    	record.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		record_onClick();
        	}
        });
    	
    	friends.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		friends_onClick();
        	}
        });
    	
    	more.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		more_onClick();
        	}
        });
    	
    	// Back only finishes, returning to the screen below it in the stack, unlike the bottom bar
    	// which opens a new screen.
    	back.setOnClickListener(new View.OnClickListener() {
    		public void onClick( View v ) {
    			back_OnClick();
    		}
    	});
    	
    	withdraw_btn.setOnClickListener(new View.OnClickListener() {
    		public void onClick( View v ) {
    			withdraw_OnClick();
    		}
    	});
    } 
    
    private void home_onClick() {
    	Intent intent_home = new Intent(this, Home.class);
    	
    	/*brings an existing instance to the front instead of starting a new one*/
		intent_home.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent_home);
		finish();	
    }
    
    private void diaries_onClick() {
    	Intent intent_diaries = new Intent(this, Training.class);
		startActivity(intent_diaries);
		finish();
    }
    
    private void record_onClick() {
    	Intent intent_record = new Intent(this, Record.class);
		startActivity(intent_record);
		finish();
    }
    
    private void friends_onClick() {
    	Intent intent_friends = new Intent(this, FriendsDiariesMain.class);
    	
    	intent_friends.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(intent_friends);
		finish();
    }
    
    private void more_onClick() {
    	Intent intent_more = new Intent(this, More.class);
    	
    	startActivity(intent_more);	
		finish();
    }
    
 	private void back_OnClick(){
 	   finish();
 	}
    
 	private void withdraw_OnClick(){
 		// The agree_left button is the one choice that counts as agreement.
 		RadioButton agree_left = (RadioButton) this.findViewById(R.id.agree_left);
 		// The group's checked id is looked up as a view, giving whichever radio button is
 		// selected.
 		RadioButton checked = (RadioButton) this.findViewById(agreement_radioGroup
 				.getCheckedRadioButtonId());
 		
 		// The null check covers an id with no matching view, such as when nothing is selected; in
 		// that case the tap does nothing and no warning is shown.
 		if(checked != null && checked.isChecked()){
 			if(checked == agree_left){
 				// This screen is not finished here, so Back from the confirm screen returns to it,
 				// and the logout receivers can still close it.
 				Intent confirmIntent = new Intent(this.getApplicationContext(), ConfirmWithdraw.class);
 				confirmIntent.putExtra("userid", userid);
 				startActivity(confirmIntent);
 			} else {
 				// Any selected choice other than agree_left shows the warning and stops.
 				Toast.makeText(getApplicationContext(), R.string.agree_terms_warning, Toast.LENGTH_LONG).show();
 			}
 		}	
 	}
}
