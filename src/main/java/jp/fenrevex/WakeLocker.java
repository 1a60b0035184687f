/*
 * Keeps one static wake lock for the whole app. acquire replaces any held lock with a new full
 * wake lock that turns the screen on and keeps it lit a little after release. release drops the
 * lock and clears the field.
 */
package jp.fenrevex;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock for the whole app while a push message is being shown. Needs the WAKE_LOCK
 * permission.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Wakes the screen and keeps it on until release(). A lock still held from an earlier call is
	 * released first, so at most one is held.
	 */
	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "fenrevex:WakeLock");
		wakeLock.acquire();
	}

	/**
	 * Releases the lock taken by acquire(). Does nothing when none is held.
	 */
	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Cleared so that a second release does nothing.
		wakeLock = null;
	}
}
