/*
 * Drives the launcher activity Main through splash, login and logout against the in-process
 * StubServer, checking where the app navigates and what it leaves in the Common.PREFERENCES store.
 * Each test seeds preferences, either with loginAs or with a direct edit, and then launches Main.
 * It follows the chain of started activities with follow and nextStarted, which must be called in
 * the order the app starts screens because each started intent is consumed once. Login results are
 * read back from the stored userid and username, and failures from the latest alert message. The
 * last test counts the logout broadcast receivers that Home and More register.
 */
package jp.fenrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import common.Common;
import home.Home;
import jp.fenrevex.login.Login;
import slidingmenu.Logout;
import support.AppTest;

/** Start (splash), log in and log out against the replacement server. */
public class StartLoginTest extends AppTest {

	/**
	 * Same preference file that AppTest.loginAs writes, so values seeded there are visible to
	 * these assertions.
	 */
	private static SharedPreferences pref() {
		return app().getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void splashWithoutUserOpensLogin() {
		// Main starts the next screen rather than showing one itself; with no stored userid that
		// screen is Login.
		launch(Main.class);
		assertTrue(follow() instanceof Login);
	}

	@Test
	public void splashWithUserReadsUnreadCountAndOpensHome() {
		// The test expects user 1 to have unread messages on the server, so the splash sets the
		// notifications flag and Home shows the ic_noti badge.
		loginAs("1", "Taro");
		launch(Main.class);
		Home home = follow();
		assertTrue(pref().getBoolean("notifications", false));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ic_noti).getVisibility());
	}

	@Test
	public void splashWithoutUnreadMessagesClearsTheBadgeFlag() {
		loginAs("3", "Jiro");
		// The flag is preset to true so the assertion proves the splash cleared it for user 3;
		// reading it with a default of true means a missing key would also fail.
		pref().edit().putBoolean("notifications", true).commit();
		launch(Main.class);
		follow();
		assertFalse(pref().getBoolean("notifications", true));
	}

	/**
	 * Opens Login through Main, fills both fields and taps send, leaving the caller to await the
	 * outcome with nextStarted or latestAlertMessage.
	 */
	private static Login typeAndSend(String mail, String password) {
		launch(Main.class);
		Login login = follow();
		((EditText) login.findViewById(R.id.editmail)).setText(mail);
		((EditText) login.findViewById(R.id.editpws)).setText(password);
		click(login, R.id.btnSave);
		return login;
	}

	@Test
	public void rightPasswordStoresTheUserAndReachesHome() {
		typeAndSend("taro@example.com", "pass1234");
		// A successful login restarts through Main rather than going straight to Home, so two hops
		// are followed.
		assertTrue(launch(nextStarted()) instanceof Main);
		assertTrue(follow() instanceof Home);
		assertEquals("1", pref().getString("userid", ""));
		// The name comes from the server reply, so only non-blank is checked.
		assertFalse(pref().getString("username", "").trim().isEmpty());
	}

	@Test
	public void loginKeepsNoPasswordAndDropsOneKeptBefore() {
		// Seeding a password first proves that Login removes the key, not merely that it never
		// writes one.
		pref().edit().putString("mailaddress", "taro@example.com").putString("password", "pass1234").commit();
		typeAndSend("taro@example.com", "pass1234");
		assertTrue(launch(nextStarted()) instanceof Main);
		assertEquals("1", pref().getString("userid", ""));
		assertFalse(pref().contains("password"));
		assertEquals("taro@example.com", pref().getString("mailaddress", ""));
	}

	@Test
	public void wrongPasswordShowsMessageError() {
		typeAndSend("taro@example.com", "wrong");
		assertEquals(app().getString(R.string.message_error), latestAlertMessage());
		// The empty default shows that nothing was stored on failure.
		assertEquals("", pref().getString("userid", ""));
	}

	@Test
	public void blankFieldSendsNothing() {
		// An empty password is rejected with the no_emailpws alert, and userid stays unset.
		typeAndSend("taro@example.com", "");
		assertEquals(app().getString(R.string.no_emailpws), latestAlertMessage());
		assertEquals("", pref().getString("userid", ""));
	}

	@Test
	public void logoutClearsTheUserAndReturnsToLogin() {
		loginAs("1", "Taro");
		// TEMP holds draft state such as trainid; logout must clear it as well as the user.
		app().getSharedPreferences("TEMP", Context.MODE_PRIVATE).edit().putString("trainid", "5").commit();
		More more = launch(More.class);
		// The More screen's logout button only opens Logout, whose own logout button does the
		// work.
		click(more, R.id.logout);
		Logout logout = launch(nextStarted());
		click(logout, R.id.logout);
		assertTrue(launch(nextStarted()) instanceof Main);
		assertEquals("", pref().getString("userid", ""));
		assertNull(app().getSharedPreferences("TEMP", Context.MODE_PRIVATE).getString("trainid", null));
		// After logout Main starts again and, with userid now empty, sends the user on to Login.
		assertTrue(follow() instanceof Login);
	}

	private static int logoutReceivers() {
		// Reads the shadow's registry of receivers registered on the application whose filters
		// match the logout action.
		return shadowOf((Application) app()).getReceiversForIntent(new Intent("com.package.ACTION_LOGOUT")).size();
	}

	/** Home and More, left and resumed: a resume adds no logout receiver, a logout closes them while paused, none stays after. */
	@Test
	public void homeAndMoreAddNoLogoutReceiverOnResumeAndLeaveNoneBehind() {
		loginAs("1", "Taro");
		for (Class<? extends Activity> screen : List.of(Home.class, More.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
			// Baseline taken after setup, so receivers registered at create or first resume are
			// allowed; only extra ones from later resumes fail the test.
			int registered = logoutReceivers();
			c.pause().resume().pause().resume();
			assertEquals(screen.getName(), registered, logoutReceivers());
			c.pause();
			// Sent while the screen is paused, so a receiver tied only to the resumed state would
			// miss it.
			app().sendBroadcast(new Intent("com.package.ACTION_LOGOUT"));
			// Idling the main looper delivers the queued broadcast before isFinishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.getName(), c.get().isFinishing());
			c.stop().destroy();
			// Zero after destroy means every receiver the screen registered was unregistered.
			assertEquals(screen.getName(), 0, logoutReceivers());
		}
	}
}
