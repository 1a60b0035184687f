/*
 * Fragment with a login button and a cancel button. Login opens the active Facebook session with
 * its login UI, and the session callback ends the screen once the session is opened or closed;
 * cancel ends it directly. Both paths meet in finishLogin, which writes the result, broadcasts it
 * and closes the host activity.
 */
package slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import jp.fenrevex.R;

/**
 * Facebook sign-in for diary posting, shown by FacebookLoginMenuActivity after UserPrivacy has
 * turned posting on. A session that opens keeps the "facebookPostFlg" preference on; cancelling
 * or a failed sign-in turns it off. Either way the ACTION_FB broadcast makes UserPrivacy show the
 * stored value, and the activity closes.
 */
public class FacebookLoginMenu extends Fragment {

	/**
	 * The same callback instance is passed to openActiveSession, so every state change of that
	 * session reaches onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sliding_menu_facebook_login, container, false);

		Button login = (Button) view.findViewById(R.id.fb_login_btn);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login_onClick();
			}
		});

		Button cancel = (Button) view.findViewById(R.id.fb_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishLogin(false);
			}
		});

		return view;
	}

	private void login_onClick() {
		// true lets the SDK show its login UI when the session cannot open without it.
		Session.openActiveSession(getActivity(), true, callback);
	}

	/**
	 * Waits while the session is opening; an opened session keeps posting on, a closed one (login
	 * failed or refused) turns it off.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {
			finishLogin(true);
		} else if (session.isClosed()) {
			finishLogin(false);
		}
	}

	private void finishLogin(boolean loggedIn) {
		SharedPreferences sp = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("facebookPostFlg", loggedIn);
		// commit writes the flag before the broadcast is sent, so a receiver that reads the
		// preference right away sees the new value.
		editor.commit();

		// UserPrivacy re-reads facebookPostFlg when this arrives.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.package.ACTION_FB");
		getActivity().sendBroadcast(broadcastIntent);

		// Closes the host activity on both outcomes, so the user never stays on this screen after
		// an answer.
		getActivity().finish();
	}
}
