/*
 * Shows the user settings menu: a bottom navigation bar that leaves for a main screen and closes
 * this one, and settings entries that open sub-screens on top of it so Back returns here. A
 * notification icon is shown or hidden from the "notifications" flag in the "pref" preferences,
 * read when the screen is created and again on every resume. Two receivers for the logout action
 * close the screen: one registered in onCreate and released in onDestroy, and one registered in
 * each onResume and released in the matching onPause. onResume reads pref, which only onCreate
 * assigns, so onCreate must have run first.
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
import android.widget.TextView;

import friends.FriendsDiariesMain;

import home.Home;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

public class UserSettings extends Activity {
	private ImageView ic_noti;
	private TextView account_btn, privacy_btn, profile_btn, picture_btn, withdraw_btn,
	home, diaries, record, friends, more;
	private SharedPreferences pref;
	private Button back;
	/**
	 * Cached copy of the "notifications" flag; it is refreshed on each resume and only drives the
	 * visibility of ic_noti.
	 */
	private boolean notifications;
	/**
	 * Holds the receiver registered most recently; onResume overwrites it, so onPause unregisters
	 * the receiver from the latest resume and never the one from onCreate.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Keeps the onCreate receiver reachable after onResume has replaced the receiver field.
	 */
	private BroadcastReceiver receiverCreate;
	private IntentFilter intentFilter;
    
	@Override
	protected void onResume(){
		super.onResume();
		
		// A new receiver is built on every resume and stored in receiver; while resumed, this one
		// and the onCreate receiver are both registered, so a logout broadcast reaches both and
		// each calls finish on this activity.
		intentFilter = new IntentFilter();
	    intentFilter.addAction("com.package.ACTION_LOGOUT");
	      
	    receiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  Log.d("onReceive", "Logout in progress");
	    	  UserSettings.this.finish();
	      }
	    };
	      //registering our receiver
	    this.registerReceiver(receiver, intentFilter);

		// Re-read on each resume so a change to the flag made elsewhere while this screen was
		// paused shows up on return.
		notifications = pref.getBoolean("notifications", false);
		if (notifications) 
			ic_noti.setVisibility(View.VISIBLE);
		else
	     	 ic_noti.setVisibility(View.INVISIBLE);
	}

	
	@Override
	protected void onPause(){
		super.onPause();
		// Sets a fade for the transition now leaving this screen; the resume receiver is then
		// released so each pause balances exactly one registration from onResume.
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
	    	  UserSettings.this.finish();
	      }
	    };
	      //registering our receiver
	    this.registerReceiver(receiver, intentFilter);
	    // Copied before onResume can overwrite receiver; without this copy onDestroy would have no
	    // reference to the onCreate receiver to unregister.
	    receiverCreate = receiver;
        
        setContentView(R.layout.layout_user_settings);
        
        // Withdraw reads the same "pref" file for the "notifications" key.
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        // Initial value for the icon; onResume reads the key again right after creation.
        notifications = pref.getBoolean("notifications", false);
        
        home = (TextView) findViewById(R.id.home);
        diaries = (TextView) findViewById(R.id.diaries);
        record = (TextView) findViewById(R.id.record);
        friends = (TextView) findViewById(R.id.friends);
        more = (TextView) findViewById(R.id.more);
        ic_noti = (ImageView) findViewById(R.id.ic_noti);
        privacy_btn = (TextView) findViewById(R.id.privacy_btn);
        profile_btn = (TextView) findViewById(R.id.profile_btn);
        
        back = (Button) findViewById(R.id.back);
        picture_btn = (TextView) findViewById(R.id.picture_btn);
        account_btn = (TextView) findViewById(R.id.account_btn);
        withdraw_btn = (TextView) findViewById(R.id.withdraw_btn);
        

        // INVISIBLE hides the icon but keeps its space in the layout, so the bar does not shift
        // when the flag changes.
        if (notifications) 
			ic_noti.setVisibility(View.VISIBLE);
		else
	     	 ic_noti.setVisibility(View.INVISIBLE);
        
        // Bottom bar entries: each handler starts its target screen and then finishes this one, so
        // the settings menu is not left in the back stack.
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
    	
    	// Settings entries from here on start a sub-screen without finishing, so Back on that
    	// screen returns to this menu.
    	privacy_btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		privacy_OnClick();
        	}
        });
    	
    	profile_btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		profile_OnClick();
        	}
        });
    	
    	// The top back button does not just finish; it reopens More and closes this screen, the
    	// same as the more tab.
    	back.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		back_OnClick();
        	}
        });
    	
    	picture_btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		picture_btn_OnClick();
        	}
        });
    	
    	account_btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick( View v ) {
        		account_OnClick();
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
		// Finishing after the start removes this screen, so Back from Home does not lead back to
		// settings.
		finish();	
    }
    
    private void diaries_onClick() {
    	// No flag is set here, unlike Home and Friends, so a new Training instance is started each
    	// time.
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
    
    private void privacy_OnClick() {
    	Intent privacyIntent = new Intent(this, UserPrivacy.class);
    	startActivity(privacyIntent);
    }
    
    private void profile_OnClick() {
    	Intent profileIntent = new Intent(this, ModifyProfile.class);
    	startActivity(profileIntent);
    }
    
    private void back_OnClick() {
    	Intent intent_more = new Intent(this, More.class);
    	
    	startActivity(intent_more);	
		finish();
    }

    private void picture_btn_OnClick() {
    	Intent pictureIntent = new Intent(this, ModifyPicture.class);
    	startActivity(pictureIntent);
    }
    
    private void account_OnClick() {
    	Intent accountIntent = new Intent(this, ModifyAccount.class);
    	startActivity(accountIntent);
    }
    
    private void withdraw_OnClick() {
    	// Nothing is passed along; Withdraw reads the user id from pref itself.
    	Intent withdrawIntent = new Intent(this, Withdraw.class);
    	startActivity(withdrawIntent);
    }
}
