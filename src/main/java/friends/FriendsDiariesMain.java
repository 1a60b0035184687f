/*
 * Hosts the friends screen. onCreate binds the tab bar, the shortcut buttons and the two tab
 * headers, then shows the diaries tab. Switching tabs goes through showTab, which asks the
 * LocalActivityManager for the tab's activity by id and swaps its window into tab_content, while
 * setTabSelected repaints both headers. Leaving through the tab bar starts the target screen and
 * finishes this one, whereas the shortcut buttons start their screen on top of it. onResume
 * re-reads the notifications flag to show or hide ic_noti.
 */
package friends;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import home.Home;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

/**
 * The friends screen of the tab bar. It shows two tabs, the friends' diary feed
 * (FriendsDiariesTab) and the team list (Team); both are activities run inside this one by its
 * LocalActivityManager, and their windows are shown in tab_content. Above the tabs are the ways
 * to the friend list, friend requests, messages, the user search, invitations and team settings.
 */
public class FriendsDiariesMain extends ActivityGroup {

	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends_2;
	public TextView more;
	public TextView friend_list_btn, friend_requests_btn, messages_btn, invite_btn, team_settings_btn;
	public TextView tab_diaries, tab_teams;
	public EditText search_edit;
	public Button search_btn;
	private FrameLayout tab_content;

	SharedPreferences pref;
	/**
	 * Refreshed in every onResume, so a change made on another screen shows when the user returns
	 * here.
	 */
	boolean notifications;
	ImageView ic_noti;

	/**
	 * Finishes the screen on the logout broadcast; it is registered only between onResume and
	 * onPause.
	 */
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;

	/**
	 * LocalActivityManager ids of the two tabs.
	 */
	private static final String TAB_DIARIES = "diaries";
	/**
	 * Each id is passed to the LocalActivityManager, so it must stay distinct and fixed for its
	 * tab to be found again.
	 */
	private static final String TAB_TEAMS = "teams";

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);

		notifications = pref.getBoolean("notifications", false);
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the icon's space in the layout, so the other views do not shift when
			// it is hidden.
			ic_noti.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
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

		setContentView(R.layout.layout_friends_diaries_main);

		pref = getSharedPreferences("pref", MODE_PRIVATE);

		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends_2 = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);
		ic_noti = (ImageView) findViewById(R.id.ic_noti);

		friend_list_btn = (TextView) findViewById(R.id.friend_list_btn);
		friend_requests_btn = (TextView) findViewById(R.id.friend_requests_btn);
		messages_btn = (TextView) findViewById(R.id.messages_btn);
		invite_btn = (TextView) findViewById(R.id.invite_btn);
		team_settings_btn = (TextView) findViewById(R.id.team_settings_btn);
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_btn = (Button) findViewById(R.id.search_btn);
		tab_diaries = (TextView) findViewById(R.id.tab_diaries);
		tab_teams = (TextView) findViewById(R.id.tab_teams);
		tab_content = (FrameLayout) findViewById(R.id.tab_content);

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
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				more_onClick();
			}
		});
		// friends_2 is this screen, so it gets no listener.

		friend_list_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendsDiariesMain.this, ListFriendsMain.class);
				// The same ListFriendsMain serves this button and the requests button; only the
				// source extra differs, 1 here and 4 below.
				intent.putExtra("source", 1);
				startActivity(intent);
			}
		});
		friend_requests_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendsDiariesMain.this, ListFriendsMain.class);
				intent.putExtra("source", 4);
				startActivity(intent);
			}
		});
		messages_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FriendsDiariesMain.this, Messages.class));
			}
		});
		invite_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FriendsDiariesMain.this, InviteFriend.class));
			}
		});
		team_settings_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FriendsDiariesMain.this, TeamSettings.class));
			}
		});
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search_onClick();
			}
		});

		tab_diaries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(TAB_DIARIES);
			}
		});
		tab_teams.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(TAB_TEAMS);
			}
		});

		// The diaries tab is the one shown whenever the screen is created.
		showTab(TAB_DIARIES);
	}

	/**
	 * Shows the tab's activity in tab_content. Each tab's activity is started the first time it
	 * is shown and kept afterwards, so switching back finds it as it was; the tab left behind is
	 * paused.
	 */
	private void showTab(String tab) {
		Intent intent;
		if (TAB_TEAMS.equals(tab)) {
			intent = new Intent(this, Team.class);
		} else {
			intent = new Intent(this, FriendsDiariesTab.class);
		}

		// Because each tab's id and class never change, the manager hands back the activity it
		// already runs for that id instead of creating a new one.
		Window window = getLocalActivityManager().startActivity(tab, intent);
		// The old window is detached first; adding a view that still has a parent throws, which
		// would otherwise happen when the same tab is tapped twice.
		tab_content.removeAllViews();
		tab_content.addView(window.getDecorView(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Exactly one header is marked selected, the one matching the tab just shown.
		boolean teams = TAB_TEAMS.equals(tab);
		setTabSelected(tab_diaries, !teams);
		setTabSelected(tab_teams, teams);
	}

	/**
	 * Selected headers get the blue background with white text; the other gets the white button
	 * background with black text.
	 */
	private void setTabSelected(TextView tab, boolean selected) {
		if (selected) {
			tab.setBackgroundResource(R.drawable.blue_backgorund);
			tab.setTextColor(getResources().getColor(R.color.white));
		} else {
			tab.setBackgroundResource(R.drawable.button_white);
			tab.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * Opens the user search for the typed text.
	 */
	private void search_onClick() {
		Intent intent = new Intent(this, FriendsSearchResult.class);
		// The text is passed as typed, even when empty; FriendsSearchResult reads it from the
		// searchtxt extra.
		intent.putExtra("searchtxt", search_edit.getText().toString());
		startActivity(intent);
	}

	private void home_onClick() {
		Intent intent = new Intent(this, Home.class);
		// REORDER_TO_FRONT brings an existing Home forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		// This screen closes after starting the next one, so Back from there does not return here.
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

	private void more_onClick() {
		Intent intent = new Intent(this, More.class);
		startActivity(intent);
		finish();
	}
}
