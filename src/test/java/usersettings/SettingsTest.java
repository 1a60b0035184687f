/*
 * Exercises the settings screens reached from More, each test seeding a logged-in user and then
 * checking both the screen and what the server kept. A value counts as kept when it shows again on
 * a reloaded screen or on the profile seen by another user. Every update is sent in the background
 * and only shows up after await pumps the looper, so helpers wait on toasts, alerts or loaded
 * text. Password changes and withdrawal are proved by logging in again with logsIn, and visibility
 * rules by a friend search made as user 2.
 */
package usersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;



import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import common.Common;
import friends.FriendsDiariesMain;
import friends.FriendsSearchResult;
import friends.IndividualFriendView;
import home.Home;
import jp.fenrevex.Main;
import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.image.ImageUplSettings;
import jp.fenrevex.login.Login;
import slidingmenu.ConfirmWithdraw;
import slidingmenu.Confirm_restart_language;
import slidingmenu.FacebookLoginMenuActivity;
import support.AppTest;
import support.PickedImage;

/** Settings (More → UserSettings): privacy, Facebook posting, language, account, profile, picture, withdraw. */
public class SettingsTest extends AppTest {

	private static SharedPreferences pref() {
		return app().getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE);
	}

	/** More → settings → the entry, as the user goes. */
	private static <T extends Activity> T open(int entry) {
		More more = launch(More.class);
		click(more, R.id.user_settings_btn);
		UserSettings settings = follow();
		click(settings, entry);
		return follow();
	}

	/**
	 * Zero-based, so privacy code n sits at position n - 1; code 4 shows as 3.
	 */
	private static int pos(Activity a, int spinner) {
		return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
	}

	private static int checked(Activity a, int group) {
		return ((RadioGroup) a.findViewById(group)).getCheckedRadioButtonId();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void awaitToast(int res) {
		await(() -> app().getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A non-blocking check for await: false until a showing alert, not a progress dialog, carries
	 * the message.
	 */
	private static boolean alertIs(int res) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof ProgressDialog) && d.isShowing()
				&& app().getString(res).equals(shadowOf(d).getMessage().toString());
	}

	/** Logs in through the Login screen; true when Login stores the user. */
	private static boolean logsIn(String mail, String password) {
		// Clearing all preferences first stops a userid left by loginAs from making the check
		// pass.
		pref().edit().clear().commit();
		launch(Main.class);
		Login login = follow();
		type(login, R.id.editmail, mail);
		type(login, R.id.editpws, password);
		click(login, R.id.btnSave);
		// Stops on either outcome, a stored userid or the message_error alert; any other alert
		// leaves await to run to its limit.
		await(() -> !pref().getString("userid", "").isEmpty() || alertIs(R.string.message_error));
		return !pref().getString("userid", "").isEmpty();
	}

	/** Friends hub → search → the only row; returns the row, and the profile it opens in profile[0]. */
	private static View search(String name, IndividualFriendView[] profile) {
		FriendsDiariesMain hub = launch(FriendsDiariesMain.class);
		type(hub, R.id.search_edit, name);
		click(hub, R.id.search_btn);
		FriendsSearchResult result = follow();
		ListView list = result.findViewById(R.id.list_search_result);
		// Requires exactly one match, so the name must select a single seeded user.
		await(() -> list.getAdapter() != null && list.getCount() == 1);
		// Builds the row view straight from the adapter so its cells can be read without layout.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		profile[0] = follow();
		// The profile fills in after a background load; a non-empty surname marks it done.
		await(() -> text(profile[0], R.id.surname_txt).length() > 0);
		return row;
	}

	private static String cell(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void privacyLoadsAndStoresTheCodesAndHidesCodeFourFromOthers() {
		loginAs("1", "Taro");
		UserPrivacy p = open(R.id.privacy_btn);
		// seed: sex 1, birthday 4, prefecture 1, about 1; training 0, event 1, link 0
		await(() -> pos(p, R.id.dob_privacy) == 3);
		assertEquals(0, pos(p, R.id.sex_privacy));
		assertEquals(0, pos(p, R.id.prefecture_privacy));
		// Radio codes map 0 to the left button and 1 to the right: training 0 is left, event 1 is
		// right.
		assertEquals(R.id.training_left, checked(p, R.id.training_radioGroup));
		assertEquals(R.id.tournament_right, checked(p, R.id.tournament_radioGroup));
		assertEquals(R.id.lumina_left, checked(p, R.id.lumina_radioGroup));
		((Spinner) p.findViewById(R.id.prefecture_privacy)).setSelection(3);
		((Spinner) p.findViewById(R.id.about_privacy)).setSelection(2);
		click(p, R.id.training_right);
		click(p, R.id.update_btn);
		// The reload must wait for the update, or it could read the old values.
		awaitToast(R.string.update_complete);
		// A fresh instance loads from the server, so matching values prove they were stored.
		UserPrivacy again = launch(UserPrivacy.class);
		await(() -> pos(again, R.id.prefecture_privacy) == 3);
		assertEquals(2, pos(again, R.id.about_privacy));
		assertEquals(R.id.training_right, checked(again, R.id.training_radioGroup));

		loginAs("2", "Hanako");
		IndividualFriendView[] profile = new IndividualFriendView[1];
		// Prefecture was set to position 3, code 4, so user 2 sees it blank in both the search row
		// and the profile, while about, set to code 3, still shows.
		assertEquals("", cell(search("Yamada", profile), R.id.prefecture));
		assertEquals("", text(profile[0], R.id.prefecture_txt));
		assertEquals("Weekend triathlete from Tokyo", text(profile[0], R.id.about_txt));
	}

	@Test
	public void codesOneToThreeShowTheFieldAndFourHidesIt() {
		// seed user 3: sex 4, about 3; user 4: prefecture 4, about 4, sex 1
		loginAs("2", "Hanako");
		IndividualFriendView[] profile = new IndividualFriendView[1];
		// Sato's sex code 4 blanks only that field; Tanaka's prefecture and about at code 4 are
		// blank in the row and in the profile, while sex at code 1 shows.
		View row = search("Sato", profile);
		assertEquals("京都府", cell(row, R.id.prefecture));
		assertEquals("", text(profile[0], R.id.sex_txt));
		assertEquals("1978/12/24", text(profile[0], R.id.dob_txt));
		assertEquals("Cyclist & coffee lover", text(profile[0], R.id.about_txt));
		row = search("Tanaka", profile);
		assertEquals("", cell(row, R.id.prefecture));
		assertEquals("", cell(row, R.id.about_txt));
		assertEquals("女性", text(profile[0], R.id.sex_txt));
		assertEquals("", text(profile[0], R.id.prefecture_txt));
		assertEquals("", text(profile[0], R.id.about_txt));
	}

	@Test
	public void facebookPostingOnSignsInAndOffClearsTheFlag() {
		loginAs("1", "Taro");
		UserPrivacy p = open(R.id.privacy_btn);
		await(() -> pos(p, R.id.dob_privacy) == 3);
		// Choosing the left option opens FacebookLoginMenuActivity; settle lets it finish setting
		// up before its login button is pressed.
		click(p, R.id.rb_left);
		FacebookLoginMenuActivity fb = follow();
		settle();
		fb.findViewById(R.id.fb_login_btn).performClick();
		settle();
		// Login finishes the Facebook screen, stores facebookPostFlg and leaves the left option
		// checked.
		assertTrue(fb.isFinishing());
		assertTrue(pref().getBoolean("facebookPostFlg", false));
		assertEquals(R.id.rb_left, checked(p, R.id.selectRadio));

		// Turning posting off is handled on the spot: the flag clears and no further screen opens.
		click(p, R.id.rb_right);
		assertFalse(pref().getBoolean("facebookPostFlg", true));
	}

	@Test
	public void facebookCancelTurnsPostingBackOff() {
		loginAs("1", "Taro");
		UserPrivacy p = open(R.id.privacy_btn);
		click(p, R.id.rb_left);
		FacebookLoginMenuActivity fb = follow();
		// The cancel must still reach the privacy screen while it is paused and turn the radio
		// back to the right option.
		new Instrumentation().callActivityOnPause(p); // covered, as on a device
		settle();
		fb.findViewById(R.id.fb_cancel_btn).performClick();
		settle();
		new Instrumentation().callActivityOnResume(p);
		assertTrue(fb.isFinishing());
		assertFalse(pref().getBoolean("facebookPostFlg", true));
		assertEquals(R.id.rb_right, checked(p, R.id.selectRadio));
	}

	@Test
	public void languageSwitchRestartsThroughMainInEnglish() {
		loginAs("1", "Taro");
		launch(Main.class);
		Home home = follow();
		assertEquals("ホーム", text(home, R.id.home));
		UserPrivacy p = open(R.id.privacy_btn);
		((Spinner) p.findViewById(R.id.language_selection)).setSelection(1);
		Confirm_restart_language confirm = follow();
		click(confirm, R.id.restart_btn);
		// The new language index is stored before Main restarts, and the privacy screen is
		// finished so no screen in the old locale remains.
		assertEquals(1, pref().getInt("language", 0));
		assertTrue(launch(nextStarted()) instanceof Main);
		assertTrue(p.isFinishing());
		Home english = follow();
		// Home's label changes from ホーム to Home, showing that the restart applied the locale.
		assertEquals("Home", text(english, R.id.home));
	}

	@Test
	public void accountShowsNameAndMailAndStoresANewPassword() {
		loginAs("1", "Taro");
		ModifyAccount a = open(R.id.account_btn);
		// Name and mail come from the server; waiting on the name makes sure the load finished.
		await(() -> text(a, R.id.name_txt).equals("Yamada Taro"));
		assertEquals("taro@example.com", text(a, R.id.mail_txt));
		type(a, R.id.old_pass_edit, "pass1234");
		type(a, R.id.new_pass_edit, "newpass9");
		type(a, R.id.new_pass_confirm_edit, "newpass9");
		click(a, R.id.update_btn);
		awaitToast(R.string.update_complete);
		// Logging in with the new password proves the server kept it.
		assertTrue(logsIn("taro@example.com", "newpass9"));
	}

	@Test
	public void accountFieldChecks() {
		loginAs("1", "Taro");
		ModifyAccount a = open(R.id.account_btn);
		await(() -> text(a, R.id.mail_txt).equals("taro@example.com"));
		type(a, R.id.old_pass_edit, "pass1234");
		// Row i fills mail, mail confirm, new password and its confirm, and expects the toast at
		// index i of messages; e.g. row 0 has no @ and gives mail_format. These checks raise their
		// toast at once, so no wait is needed.
		String[][] cases = { // mail, confirm, new password, confirm → message
				{"taro.example.com", "taro.example.com", "", ""}, {"new@example.com", "old@example.com", "", ""},
				{"", "new@example.com", "", ""}, {"", "", "abc12345", "abc12346"}, {"", "", "", "abc12345"}};
		int[] messages = {R.string.mail_format, R.string.mail_different, R.string.mail_empty,
				R.string.pass_different, R.string.password_empty};
		for (int i = 0; i < cases.length; i++) {
			type(a, R.id.mail_edit, cases[i][0]);
			type(a, R.id.mail_confirm_edit, cases[i][1]);
			type(a, R.id.new_pass_edit, cases[i][2]);
			type(a, R.id.new_pass_confirm_edit, cases[i][3]);
			click(a, R.id.update_btn);
			assertEquals(app().getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		type(a, R.id.new_pass_edit, "");
		type(a, R.id.new_pass_confirm_edit, "");
		type(a, R.id.mail_edit, "other@example.com");
		type(a, R.id.mail_confirm_edit, "other@example.com");
		type(a, R.id.old_pass_edit, "");
		click(a, R.id.update_btn);
		// With a valid new mail and the old password empty, the message comes as an alert rather
		// than a toast.
		assertEquals(app().getString(R.string.password_empty), latestAlertMessage());
		type(a, R.id.old_pass_edit, "wrong");
		click(a, R.id.update_btn);
		// The wrong old password brings pass_incorrect, so the mail change must not reach the
		// account.
		await(() -> alertIs(R.string.pass_incorrect));
		// Logging in with the new mail fails, proving it was not stored.
		assertFalse(logsIn("other@example.com", "pass1234"));
	}

	@Test
	public void profileLoadsAndStoresTheServerValues() {
		loginAs("1", "Taro");
		ModifyProfile p = open(R.id.profile_btn);
		// The about text marks that the server values have loaded.
		await(() -> text(p, R.id.about_txt).equals("Weekend triathlete from Tokyo"));
		assertEquals("1985/04/12", text(p, R.id.dob_txt));
		assertEquals(0, pos(p, R.id.sex_spinner));
		assertEquals(12, pos(p, R.id.prefecture_spinner)); // 東京都
		assertEquals(R.id.newslet_yes, checked(p, R.id.newsletter_radioGroup));
		type(p, R.id.about_txt, "Swimmer now");
		type(p, R.id.dob_txt, "1986/05/13");
		((Spinner) p.findViewById(R.id.sex_spinner)).setSelection(1);
		((Spinner) p.findViewById(R.id.prefecture_spinner)).setSelection(26);
		click(p, R.id.newslet_no);
		click(p, R.id.update_btn);
		awaitToast(R.string.update_complete);

		// A fresh screen reloads from the server, proving each value was stored.
		ModifyProfile again = launch(ModifyProfile.class);
		await(() -> text(again, R.id.about_txt).equals("Swimmer now"));
		assertEquals("1986/05/13", text(again, R.id.dob_txt));
		assertEquals(1, pos(again, R.id.sex_spinner));
		assertEquals(26, pos(again, R.id.prefecture_spinner));
		assertEquals(R.id.newslet_no, checked(again, R.id.newsletter_radioGroup));

		// others see the stored values: the sex_check / prefectures_check entries, whatever the language
		loginAs("2", "Hanako");
		IndividualFriendView[] profile = new IndividualFriendView[1];
		search("Yamada", profile);
		assertEquals("女性", text(profile[0], R.id.sex_txt));
		assertEquals("大阪府", text(profile[0], R.id.prefecture_txt));
	}

	@Test
	public void settingsScreensFinishOnLogoutAndLeaveNoReceiverBehind() {
		loginAs("1", "Taro");
		// For each screen, logout must finish it, and after destroy no receiver may remain for the
		// logout or the Facebook action.
		Intent logout = new Intent("com.package.ACTION_LOGOUT"), facebook = new Intent("com.package.ACTION_FB");
		for (Class<? extends Activity> screen : List.of(UserSettings.class, UserPrivacy.class, ModifyAccount.class,
				ModifyProfile.class, ModifyPicture.class, Withdraw.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
			// Left paused after a resume cycle, so the broadcast arrives while the screen is not
			// in front.
			c.pause().resume().pause();
			app().sendBroadcast(logout);
			settle();
			assertTrue(screen.getSimpleName(), c.get().isFinishing());
			c.stop().destroy();
			// An empty list means the screen unregistered its receivers when destroyed.
			assertEquals(screen.getSimpleName(), List.of(), shadowOf((Application) app()).getReceiversForIntent(logout));
			assertEquals(screen.getSimpleName(), List.of(), shadowOf((Application) app()).getReceiversForIntent(facebook));
		}
	}

	private static int shownWidth(ImageView v) {
		// Returns -1 while no bitmap is set, so await keeps polling until an image arrives.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	@Test
	public void pictureShowsThePickedImageAfterUpload() throws Exception {
		// 37 by 23 differs from the 64-wide placeholder, so the final width check proves the
		// picked image is shown.
		Uri picked = PickedImage.make(37, 23, "png");

		loginAs("1", "Taro");
		ModifyPicture m = open(R.id.picture_btn);
		ImageView shown = m.findViewById(R.id.user_picture);
		await(() -> shownWidth(shown) == 64); // the seed's placeholder
		click(m, R.id.change_picture_btn);
		// Answers the ACTION_PICK request with the provider URI; ModifyPicture then opens the
		// upload screen.
		answerPick(m, picked);
		ImageUplSettings upl = follow();
		assertNotNull(((ImageView) upl.findViewById(R.id.imageView)).getDrawable());
		click(upl, R.id.btnUpload);
		awaitToast(R.string.update_complete);
		// After upload the app starts ModifyPicture again, which loads the new image from the
		// server.
		ModifyPicture after = follow();
		ImageView now = after.findViewById(R.id.user_picture);
		await(() -> shownWidth(now) == 37);
	}

	@Test
	public void withdrawDeletesTheAccountAndClearsDrafts() {
		loginAs("1", "Taro");
		// A draft in TEMP that withdrawal must clear.
		app().getSharedPreferences("TEMP", Context.MODE_PRIVATE).edit().putString("trainid", "5").commit();
		Withdraw w = open(R.id.withdraw_btn);
		// The left agreement option must be checked before the withdraw button goes on to
		// confirmation.
		click(w, R.id.agree_left);
		click(w, R.id.withdraw_btn);
		ConfirmWithdraw c = follow();
		type(c, R.id.pass_edit, "pass1234");
		click(c, R.id.withdraw_btn);
		// After confirming, Main restarts and, with userid cleared, moves on to Login.
		assertTrue(launch(nextStarted()) instanceof Main);
		assertEquals("", pref().getString("userid", ""));
		assertNull(app().getSharedPreferences("TEMP", Context.MODE_PRIVATE).getString("trainid", null));
		assertTrue(follow() instanceof Login);
		// The deleted account can no longer log in.
		assertFalse(logsIn("taro@example.com", "pass1234"));
	}

	@Test
	public void withdrawNeedsAgreementAndTheRightPassword() {
		loginAs("1", "Taro");
		Withdraw w = open(R.id.withdraw_btn);
		click(w, R.id.agree_right);
		click(w, R.id.withdraw_btn);
		// Without agreement only a toast shows; settle gives any start time to happen, so the null
		// check proves none did.
		assertEquals(app().getString(R.string.agree_terms_warning), ShadowToast.getTextOfLatestToast());
		settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(w, R.id.agree_left);
		click(w, R.id.withdraw_btn);
		ConfirmWithdraw c = follow();
		type(c, R.id.pass_edit, "wrong");
		click(c, R.id.withdraw_btn);
		// A wrong password brings the pass_incorrect alert, keeps the stored user and leaves the
		// account able to log in.
		assertEquals(app().getString(R.string.pass_incorrect), latestAlertMessage());
		assertEquals("1", pref().getString("userid", ""));
		assertTrue(logsIn("taro@example.com", "pass1234"));
	}
}
