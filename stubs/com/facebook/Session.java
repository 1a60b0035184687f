package com.facebook;

import android.app.Activity;

/**
 * Plain stand-in for the Facebook SDK's Session: Facebook sign-in can't be had here. It holds
 * only the members the app calls, makes no network call, and opening always gives an opened
 * session.
 */
public class Session {

	/**
	 * Reports changes of a session's state.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	/**
	 * Every session starts out opened here; in the Facebook SDK a new Session starts in CREATED
	 * and opens only through an open call.
	 */
	private SessionState state = SessionState.OPENED;

	/**
	 * The session opened last, or null when none has been opened.
	 */
	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Opens a session at once, makes it the active one and tells the callback (which may be
	 * null) that it is opened.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session();
		activeSession = session;
		if (callback != null) {
			callback.call(session, session.state, null);
		}
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void close() {
		state = SessionState.CLOSED;
	}

	/**
	 * Closes the session; the stand-in stores no token, so there is nothing else to clear.
	 */
	public void closeAndClearTokenInformation() {
		close();
	}
}
