package com.facebook;

/**
 * Plain stand-in for the Facebook SDK's SessionState: only the states the stand-in Session takes.
 */
public enum SessionState {
	/**
	 * The SDK's other states, such as CREATED, OPENING and CLOSED_LOGIN_FAILED, are absent here.
	 */
	OPENED,
	CLOSED
}
