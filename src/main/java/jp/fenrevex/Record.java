/*
 * Drives a screen with a bottom row of text tabs and a post button, each wired in onCreate to a
 * private handler that either does nothing (the record tab) or starts another activity. The home,
 * diaries, friends and more handlers also finish this activity, while the post handler does not. A
 * broadcast receiver for the logout action finishes the activity; it is registered in onCreate and
 * onResume and unregistered in onPause. The notification icon's visibility follows the
 * "notifications" flag in the "pref" preferences, read at creation and again on every resume, so a
 * flag changed elsewhere shows when the user returns.
 */
package jp.fenrevex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import facebook.PostDiaryActivity;

import friends.FriendsDiariesMain;

import home.Home;

public class Record extends Activity {

	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends;
	public TextView more;
	public TextView post;
	
	SharedPreferences pref;
	/**
	 * Cached copy of the "notifications" preference, refreshed in onCreate and onResume; it only
	 * drives the icon's visibility.
	 */
	boolean notifications;
	ImageView ic_noti;
	
	// receiver
	private BroadcastReceiver receiver;
	/**
	 * Matches only the logout action; built once in onCreate and reused for each registration in
	 * onResume.
	 */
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
			// INVISIBLE rather than GONE keeps the icon's space in the layout, so the surrounding
			// views keep their positions when the flag changes.
			ic_noti.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	    
	    // Replaces the system transition with a fade for whichever activity switch caused this
	    // pause.
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    
	    // Balances the registration in onResume, so the receiver is not kept while the screen is
	    // in the background.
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
				Log.d("onReceive", "Logout in progress");
				// Finishing removes this screen from the back stack, so after logout it cannot be
				// reached again with Back.
				finish();
			}
		};
		registerReceiver(receiver, intentFilter);
		
		setContentView(R.layout.layout_record);
		
		// Private "pref" file; an absent "notifications" key reads as false, which hides the icon.
		pref = this.getSharedPreferences("pref", MODE_PRIVATE);
		
		notifications = pref.getBoolean("notifications", false);
		
		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		friends = (TextView)findViewById(R.id.friends);
		more = (TextView)findViewById(R.id.more);
		post = (TextView)findViewById(R.id.post);
		ic_noti = (ImageView)findViewById(R.id.ic_noti);
		
		// show the notification icon when notifications are pending
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
		
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post_onClick();				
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
	}

	private void home_onClick() {
		Intent intent = new Intent(Record.this, Home.class);
		// REORDER_TO_FRONT brings an existing Home instance forward instead of stacking a new one,
		// and this screen is then finished so the tab screens do not pile up.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
	}

	private void diaries_onClick() {
		Intent intent = new Intent(Record.this, Training.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * The record tab is this screen, so tapping it leaves the activity as it is.
	 */
	private void record_onClick() {
		// do nothing
	}

	private void friends_onClick() {
		Intent intent = new Intent(Record.this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
	}

	private void more_onClick() {
		Intent intent = new Intent(Record.this, More.class);
		startActivity(intent);
		this.finish();
	}
	
	private void post_onClick() {
		Intent intent = new Intent(Record.this, PostDiaryActivity.class);
		// Unlike the tab handlers this does not finish, so returning from the post screen lands
		// back here.
		startActivity(intent);
	}
	
}
