/*
 * Gives every app test one StubServer shared across the JVM run, started by the first test and
 * reset before each later one, with its URL published in the fenrevex.server system property for
 * the app to read. The helpers drive screens the way a user would. launch builds and resumes an
 * activity, and nextStarted and follow pick up the next activity the app started. await and settle
 * pump the main looper while background work finishes on other threads.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import android.widget.TextView;
import common.Common;
import stubserver.StubServer;

/** Base of the app's tests: the replacement server in-process, the app pointed at it, and screen helpers. */
@RunWith(AppRunner.class)
public abstract class AppTest {
	/**
	 * Static so one server lives for the whole run; later tests reset its state rather than
	 * restarting it.
	 */
	protected static StubServer server;

	@Before
	public void startServer() throws Exception {
		// FriendsDiariesMain hosts its tabs through LocalActivityManager, which Robolectric's SDK 35
		// ActivityThread runs only with the SDK-sandbox activity context flag off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		// Installed before each test so the flag is off before any activity is built.
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		if (server == null) {
			// Port 0 lets the server pick a free port, and the system property tells the app where
			// it is.
			server = StubServer.start(0);
			System.setProperty("fenrevex.server", server.url());
		} else {
			server.reset();
		}
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores a logged-in user as Login does. */
	protected static void loginAs(String userid, String username) {
		app().getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("userid", userid).putString("username", username).commit();
	}

	/** Runs the main looper and lets background work finish until the condition holds. */
	public static void await(BooleanSupplier condition) {
		// At most 3000 rounds with 15 ms sleeps, about 45 seconds plus idle time, before the
		// assertion fails.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The sleep gives threads outside the looper time to post their results.
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("condition not reached");
	}

	public static void settle() {
		// A fixed 20 rounds, about 300 ms of sleep, with no condition; for cases where nothing
		// observable marks completion.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so the array keeps the one
		// that ended the wait.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		// An implicit intent without a component cannot be mapped to an activity class here.
		assertNotNull(intent.getComponent());
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, postCreate, resume and visible, matching a normal launch.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app(), cls));
	}

	/** Follows the app to the next screen it opens. */
	public static <T extends Activity> T follow() {
		return launch(nextStarted());
	}

	/** Answers the picker the activity opened with the image at the uri. */
	public static void answerPick(Activity a, Uri image) {
		Intent request = nextStarted();
		// Only an ACTION_PICK request is answered; the result reaches the activity's
		// onActivityResult with the image URI as data.
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
	}

	/** Waits for an alert (not a progress dialog) and returns its message. */
	public static String latestAlertMessage() {
		AlertDialog[] alert = new AlertDialog[1];
		// ProgressDialog extends AlertDialog, so it is excluded here; otherwise a loading dialog
		// could be returned in place of the message.
		await(() -> (alert[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& !(alert[0] instanceof ProgressDialog) && alert[0].isShowing());
		return shadowOf(alert[0]).getMessage().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// Fails with a clear assertion when the id is not in the current layout, instead of a
		// NullPointerException.
		assertNotNull(v);
		v.performClick();
	}
}
