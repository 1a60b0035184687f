/*
 * Menu screen that links to the app's other sections and shows an unread-notification marker. The
 * marker follows the "notifications" boolean in the "pref" preferences, which is read when the
 * screen is created and again on every resume. Logout broadcasts are handled by two receivers. One
 * is made in onCreate and kept in receiverCreate until onDestroy. The other is made in each
 * onResume and released in the matching onPause. Most entries start their screen and finish this
 * one, while the event and logout entries leave it in place underneath.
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

import friends.FriendsDiariesMain;

import home.Home;

import slidingmenu.Logout;

import usersettings.UserSettings;

public class More extends Activity {

	private TextView home, diaries, record, friends, more, user_settings, logout, search_event_btn;
	private SharedPreferences pref;
	private boolean notifications; 
	private IntentFilter intentFilter;
	/**
	 * Holds the receiver from the latest onResume, which replaces the one from onCreate, so
	 * onPause unregisters the one registered last.
	 */
	private BroadcastReceiver receiver;
	private BroadcastReceiver receiverCreate;
	private ImageView ic_noti;

	
	@Override
	protected void onResume() {
		super.onResume();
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
		
		// pref and ic_noti are set in onCreate, which runs before the first onResume, and reading
		// again here picks up changes saved while another screen was in front.
		notifications = pref.getBoolean("notifications", false);
  		
  		if(notifications){
  			ic_noti.setVisibility(ImageView.VISIBLE);
  		}
  		else{
  			// INVISIBLE rather than GONE keeps the marker's space in the layout.
  			ic_noti.setVisibility(ImageView.INVISIBLE);
  		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate stays while this screen is paused, so a logout still
		// closes it; it is released here.
		unregisterReceiver(receiverCreate);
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
		
		registerReceiver(receiver, intentFilter);
		// Keeps a second reference because receiver is overwritten in onResume; without it this
		// registration could not be released in onDestroy.
		receiverCreate = receiver;
		
		setContentView(R.layout.layout_more);
		
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		notifications = pref.getBoolean("notifications", false);
		
		logout = (TextView)findViewById(R.id.logout);
		user_settings = (TextView)findViewById(R.id.user_settings_btn);
		search_event_btn = (TextView)findViewById(R.id.search_event_btn);
		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		friends = (TextView)findViewById(R.id.friends);
		more = (TextView)findViewById(R.id.more);
		ic_noti = (ImageView)findViewById(R.id.ic_noti);
				
		if(notifications){
  			ic_noti.setVisibility(ImageView.VISIBLE);
  		}
  		else{
  			ic_noti.setVisibility(ImageView.INVISIBLE);
  		}
		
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
		
		user_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				user_settings_onClick();
			}
		});
		
		 search_event_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					event_OnClick();
				}
			});
		
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen stays open under Logout; its receivers close it when a logout
				// broadcast arrives.
				Intent logout = new Intent(More.this, Logout.class);
				startActivity(logout);
			}
		});
	}
		
	private void user_settings_onClick(){
		Intent intent = new Intent(this, UserSettings.class);
		startActivity(intent);
		finish();
	}
	
	private void home_onClick(){
		Intent intent = new Intent(this, Home.class);
		// REORDER_TO_FRONT brings an existing Home instance forward instead of creating a new one,
		// and this screen then finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
		
	private void diaries_onClick(){
		Intent intent = new Intent(this, Training.class);
		startActivity(intent);
		finish();
	}
      
	private void record_onClick(){
		Intent intent = new Intent(this, Record.class);
		startActivity(intent);
		finish();	
	}
	
	private void friends_onClick(){
		Intent intent = new Intent(this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Tapping the entry for this same screen does nothing.
	 */
	private void more_onClick(){
	}
	
	private void event_OnClick(){
		Intent eventIntent = new Intent(this, WebBrowserEvent.class);
		// No finish here, so returning from the event page lands back on this menu.
		startActivity(eventIntent);
	}
}
