/*
 * Robolectric tests that drive the diary screens end to end against the test server, checking
 * Home's period totals, the Training month list, editing in MyDiaries and PostDiaryActivity, the
 * digit pickers, photo upload and the picture viewer. The helpers log a user in, launch an
 * activity, take the intent it starts and read view texts. Loading finishes asynchronously, so
 * tests wait through awaitEquals and settleOnce instead of asserting straight away. User 1's
 * stored diaries and user 5's empty history are shared across tests, and loginAs must run before
 * the activity that needs it is launched.
 */
package jp.fenrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;


import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import common.Common;
import facebook.PostDiaryActivity;
import home.Home;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImgUpl;
import support.AppTest;
import support.PickedImage;

/** Home totals, the diaries list, own and new diaries, photos and the picture viewer. */
public class DiaryTest extends AppTest {

	/**
	 * Formats dates the way list rows and date fields show them, so 5 March 2023 becomes
	 * "2023/03/05".
	 */
	static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	/**
	 * Digit i of a picker value goes to the (i+1)th NumberPicker in this order. Distance uses the
	 * first five and time uses all six.
	 */
	static final int[] PICKERS = { R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3,
			R.id.numberPicker4, R.id.numberPicker5, R.id.numberPicker6 };

	// ------------------------------------------------------------------ helpers

	/** Views in the diary's first thumbnail row; 0 until the thumbnails have loaded. */
	static int firstThumbnailRow(MyDiaries m) {
		// Child 0 of gG is the first thumbnail row. It is null before any row is added, so the
		// method returns 0 rather than throwing.
		ViewGroup row = (ViewGroup) ((ViewGroup) m.findViewById(R.id.gG)).getChildAt(0);
		return row == null ? 0 : row.getChildCount();
	}

	/** Waits until the value equals the expected one, then asserts it. */
	static <T> void awaitEquals(T expected, Supplier<T> actual) {
		// Allows up to 2000 rounds of settleOnce, each a 20 ms looper advance plus a 15 ms sleep,
		// so roughly 70 s of looper time and 30 s of real time. Failing values are then reported
		// by the assert below.
		for (int i = 0; i < 2000 && !expected.equals(actual.get()); i++) {
			settleOnce();
		}
		assertEquals(expected, actual.get());
	}

	static void settleOnce() {
		// idleFor moves the paused main looper's clock and runs tasks that come due. The real
		// sleep gives background threads wall time to post their results.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		try {
			Thread.sleep(15);
		} catch (InterruptedException e) {
			// Rethrown unchecked so the helper can be called from Supplier lambdas that cannot
			// throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/** Splash as the logged-in user, then Home as the splash opens it. */
	static ActivityController<Home> home(String userid) {
		// The login must happen before Main runs, so that the splash goes on to Home. nextStarted
		// hands back the intent Main started, and setup takes Home through create, start and
		// resume.
		loginAs(userid, "User " + userid);
		launch(Main.class);
		return Robolectric.buildActivity(Home.class, nextStarted()).setup();
	}

	/** The pager page at the current item (where a swipe's scroll comes to rest). */
	static View shownPage(ViewPager pager) {
		// Settles first so that pending layout and scrolling have run and the pager has a width.
		settleOnce();
		assertTrue(pager.getWidth() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View c = pager.getChildAt(i);
			// Pager children are not kept in page order. A page's left edge is its position times
			// the pager width, so with width 480 and current item 2 the shown page is the child
			// whose left is 960.
			if (c.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return c;
			}
		}
		throw new AssertionError("no page at the current item");
	}

	/** Texts of the shown Home page: swim, bike, run, other, total, each distance then time. */
	static String totals(Home h) {
		View p = shownPage((ViewPager) h.findViewById(R.id.data));
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.swimDis, R.id.swimTm, R.id.bikeDis, R.id.bikeTm, R.id.runDis, R.id.runTm,
				R.id.otherDis, R.id.otherTm, R.id.totalDis, R.id.totalTm }) {
			// Because of this fixed order, token 4 of the space-split result is the run distance
			// and token 5 is the run time.
			sb.append(((TextView) p.findViewById(id)).getText()).append(' ');
		}
		// trim drops the space appended after the last value.
		return sb.toString().trim();
	}

	/** Opens a date picker with its button or field and sets the date. */
	static void pickDate(Activity a, int opener, LocalDate d) {
		click(a, opener);
		settle();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so March is passed as 2.
		dlg.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Taps a picker field, sets the digits with each NumberPicker's "+", presses OK, hands the result back. */
	static void pick(Activity form, int field, int... digits) {
		click(form, field);
		// The intent the field click started is both launched and passed back to receiveResult, so
		// the form matches the result to its own request.
		Intent request = nextStarted();
		Activity picker = launch(request);
		setDigits(picker, digits);
		click(picker, R.id.btnOk);
		// Delivers the picker's result code and data to the form's activity result handling, as
		// the system would after the picker finishes.
		shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static void setDigits(Activity picker, int... digits) {
		for (int i = 0; i < digits.length; i++) {
			NumberPicker np = (NumberPicker) picker.findViewById(PICKERS[i]);
			for (int k = 0; k < digits[i]; k++) {
				// Child 0 is the "+" button. Starting from 0, n clicks set the digit to n, which
				// works for digits 0 to 9.
				np.getChildAt(0).performClick();
			}
		}
	}

	static List<String> rows(Training t) {
		ListView lv = (ListView) t.findViewById(R.id.menulist);
		List<String> l = new ArrayList<>();
		// The adapter is null until the list has loaded, and the method then returns an empty
		// list.
		if (lv.getAdapter() != null) {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				l.add(String.valueOf(lv.getAdapter().getItem(i)));
			}
		}
		return l;
	}

	static void tapRow(Training t, String row) {
		ListView lv = (ListView) t.findViewById(R.id.menulist);
		int i = rows(t).indexOf(row);
		assertTrue(row, i >= 0);
		// The row view is built by the adapter itself, and the row index is used as both position
		// and id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	static String date(int daysAgo) {
		// Uses the device's current date, so rows seeded relative to today match on any day.
		return LocalDate.now().minusDays(daysAgo).format(D);
	}

	/** Form POST to the server as the app sends it. */
	static String post(String url, String... kv) throws Exception {
		List<NameValuePair> l = new ArrayList<>();
		// kv alternates name and value. An odd length fails on the last name with an index error.
		for (int i = 0; i < kv.length; i += 2) {
			l.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		// Returns the server's raw reply text, which tests compare or test by prefix.
		return Common.connect(l, url);
	}

	/** MyDiaries as Training opens it. */
	static MyDiaries openDiary(String id) {
		// Passes only the diary id, under the extra name the tests read from Training's intent.
		return launch(new Intent(app(), MyDiaries.class).putExtra("trainingId", id));
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void homeShowsTotalsSwipesKeepsPageOnRefreshAndAsksBeforeQuitting() {
		// User 1's diaries are the fixed set the rest of this test checks.
		ActivityController<Home> c = home("1");
		Home home = c.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ic_noti).getVisibility());
		ViewPager pager = (ViewPager) home.findViewById(R.id.data);
		// Taro's only runs: today 10.00 in 0:55:00 (in every period) and one 400 days ago (in none).
		awaitEquals("10.00 00:55:00", () -> totals(home).split(" ", 7)[4] + " " + totals(home).split(" ", 7)[5]);
		// Page 0 is the week.
		assertEquals(app().getString(R.string.week), text(home, R.id.period));

		// Page 2 is the year. Its indicator p3 turns white while p1 stays gray.
		pager.setCurrentItem(2);
		String year = totals(home);
		assertEquals(app().getString(R.string.year), text(home, R.id.period));
		assertTrue(year.contains("10.00 00:55:00"));
		assertEquals(app().getDrawable(R.drawable.whitedot).getConstantState(),
				((ImageView) home.findViewById(R.id.p3)).getDrawable().getConstantState());
		assertEquals(app().getDrawable(R.drawable.dotgray).getConstantState(),
				((ImageView) home.findViewById(R.id.p1)).getDrawable().getConstantState());

		// The pager is rebuilt on resume, so the checks below prove the year page and its totals
		// survive the refresh.
		c.pause().resume(); // the refresh rebuilds the pager
		settle();
		awaitEquals(year, () -> totals(home));
		assertEquals(2, pager.getCurrentItem());
		assertEquals(app().getString(R.string.year), text(home, R.id.period));

		// Back does not finish at once. Home finishes only after the close prompt is confirmed.
		home.onBackPressed();
		assertEquals(app().getString(R.string.close_app), latestAlertMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void diariesListSearchesAMonthAndOpensADiary() {
		Home home = home("1").get();
		click(home, R.id.diaries);
		Training t = follow();
		// Five rows appear before any search, newest first, with today's run on top.
		awaitEquals(5, () -> rows(t).size());
		assertEquals(date(0) + " Morning run", rows(t).get(0));

		LocalDate old = LocalDate.now().minusDays(400);
		// A date 400 days back searches that month, and only "Old race" falls in it.
		pickDate(t, R.id.btnSearch, old);
		awaitEquals(List.of(old.format(D) + " Old race"), () -> rows(t));

		tapRow(t, old.format(D) + " Old race");
		Intent open = nextStarted();
		// The tapped row opens MyDiaries for diary 1005.
		assertEquals("1005", open.getStringExtra("trainingId"));
		MyDiaries m = launch(open);
		awaitEquals("Old race", () -> text(m, R.id.editTrainTitle));
	}

	/** The month picker outlives a rotation and still searches. */
	@Test
	public void monthPickerSurvivesRecreation() {
		loginAs("1", "Taro");
		ActivityController<Training> c = Robolectric.buildActivity(Training.class).setup();
		awaitEquals(5, () -> rows(c.get()).size());
		click(c.get(), R.id.btnSearch);
		settle();
		// Recreating destroys and rebuilds the activity, so the confirm below must reach the new
		// instance again.
		c.recreate(); // as a rotation does
		Training again = c.get();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		LocalDate old = LocalDate.now().minusDays(400);
		dlg.updateDate(old.getYear(), old.getMonthValue() - 1, old.getDayOfMonth());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitEquals(List.of(old.format(D) + " Old race"), () -> rows(again));
	}

	@Test
	public void ownDiaryLoadsPicksAndSaves() {
		Home home = home("1").get();
		click(home, R.id.diaries);
		Training t = follow();
		awaitEquals(5, () -> rows(t).size());
		tapRow(t, date(45) + " Long ride");
		MyDiaries m = follow();
		awaitEquals("Long ride", () -> text(m, R.id.editTrainTitle));
		assertEquals("Hills", text(m, R.id.editTrainContent));
		assertEquals("Yoga", text(m, R.id.editOther));
		assertEquals("60.00 02:30:00 0.50 01:00:00", text(m, R.id.editBikeDis) + " " + text(m, R.id.editBikeTm)
				+ " " + text(m, R.id.editOtherDis) + " " + text(m, R.id.editOtherTm));
		// The diary's two photos fill the first row once they have loaded.
		awaitEquals(2, () -> firstThumbnailRow(m));

		pickDate(m, R.id.editTrainDate, LocalDate.of(2023, 3, 5));
		assertEquals("2023/03/05", text(m, R.id.editTrainDate));
		// Digits 0,0,5,2,0 read as "5.20", and 0,1,2,3,4,5 read as "01:23:45".
		pick(m, R.id.editSwimDis, 0, 0, 5, 2, 0);
		pick(m, R.id.editSwimTm, 0, 1, 2, 3, 4, 5);
		assertEquals("5.20 01:23:45", text(m, R.id.editSwimDis) + " " + text(m, R.id.editSwimTm));
		((EditText) m.findViewById(R.id.editTrainTitle)).setText("Hill repeats");
		click(m, R.id.btnRegist);

		Training back = follow();
		assertEquals(app().getString(R.string.posted), ShadowToast.getTextOfLatestToast());
		// Saving returns to the list with a toast. The edited diary is then found under its new
		// date and title.
		awaitEquals(5, () -> rows(back).size());
		tapRow(back, "2023/03/05 Hill repeats");
		MyDiaries again = follow();
		// The bike values were not edited and still read 60.00, so saving keeps fields that were
		// left alone.
		awaitEquals("5.20 01:23:45 60.00", () -> text(again, R.id.editSwimDis) + " " + text(again, R.id.editSwimTm)
				+ " " + text(again, R.id.editBikeDis));
	}

	@Test
	public void newDiaryFromRecordIsSavedAndCountsInHomeTotals() {
		ActivityController<Home> c = home("5");
		Home home = c.get();
		// The last 14 characters are the total distance and time, which are zero for user 5 before
		// any diary.
		awaitEquals("00.00 00:00:00", () -> totals(home).substring(totals(home).length() - 14));
		click(home, R.id.record);
		Record record = follow();
		click(record, R.id.post);
		PostDiaryActivity p = follow();
		assertEquals(date(0), text(p, R.id.editTrainDate));
		((EditText) p.findViewById(R.id.editTrainTitle)).setText("First ride");
		// 0,1,2,3,4 gives "12.34", and the time becomes "01:23:45".
		pick(p, R.id.editBikeDis, 0, 1, 2, 3, 4);
		pick(p, R.id.editBikeTm, 0, 1, 2, 3, 4, 5);
		click(p, R.id.btnRegist);
		await(p::isFinishing);
		assertEquals(app().getString(R.string.posted), ShadowToast.getTextOfLatestToast());

		c.pause().resume();
		// Order is swim, bike, run, other, total. The new ride counts in bike and in total only.
		awaitEquals("00.00 00:00:00 12.34 01:23:45 00.00 00:00:00 00.00 00:00:00 12.34 01:23:45", () -> totals(home));
	}

	@Test
	public void photoIsUploadedShownAsThumbnailAndInTheViewer() throws Exception {
		// The 40×30 size lets the uploaded picture be recognised later by its 40-pixel width.
		Uri picked = PickedImage.make(40, 30, "png");

		Home home = home("1").get();
		click(home, R.id.diaries);
		Training t = follow();
		awaitEquals(5, () -> rows(t).size());
		tapRow(t, date(0) + " Morning run");
		MyDiaries m = follow();
		awaitEquals("Morning run", () -> text(m, R.id.editTrainTitle));
		click(m, R.id.btnImageUpd);
		answerPick(m, picked);
		ImgUpl upl = follow();
		click(upl, R.id.btnUpload);

		MyDiaries after = follow(); // back on the diary once the upload is done
		awaitEquals(2, () -> firstThumbnailRow(after));
		// Child 1 of the first row is the second thumbnail, the one just uploaded.
		ImageView thumb = (ImageView) ((ViewGroup) ((ViewGroup) after.findViewById(R.id.gG)).getChildAt(0)).getChildAt(1);
		// Reads 0 until the drawable is set, so the wait covers loading the bitmap.
		awaitEquals(40, () -> thumb.getDrawable() == null ? 0 : ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		thumb.performClick();
		GallerySelect g = follow();
		// The viewer counts from 1, so the second thumbnail shows "2 / 2".
		assertEquals("2 / 2", text(g, R.id.gallery_position));
		ViewPager pager = (ViewPager) g.findViewById(R.id.gallery_pager);
		awaitEquals(40, () -> {
			ImageView iv = (ImageView) shownPage(pager);
			return iv.getDrawable() == null ? 0 : ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth();
		});
		// Moving the pager updates the position label straight away.
		pager.setCurrentItem(0);
		assertEquals("1 / 2", text(g, R.id.gallery_position));
	}

	@Test
	public void photoGoneBeforeTheUploadIsReportedAndNothingIsSent() throws Exception {
		PickedImage.make(40, 30, "png");
		// Snapshot of diary 1001's picture list, compared after the failed upload to show nothing
		// reached the server.
		String pictures = post(Common.thumbnail(), "trainingid", "1001", "userid", "1");
		loginAs("1", "Taro");
		ImgUpl upl = launch(new Intent(app(), ImgUpl.class).putExtra("source", "1").putExtra("trainingId", "1001")
				.putExtra("fileFullPath", PickedImage.path));
		// Deleted after ImgUpl was given the path, so the file is missing at upload time.
		assertTrue(new java.io.File(PickedImage.path).delete());
		click(upl, R.id.btnUpload);
		assertEquals(app().getString(R.string.error_sending), latestAlertMessage());
		// On failure ImgUpl starts nothing and stays open with the error alert.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(pictures, post(Common.thumbnail(), "trainingid", "1001", "userid", "1"));
	}

	// ------------------------------------------------------------------ rules

	/** Week Monday to Sunday containing today, calendar month and year; sums with carried minutes; total of the four. */
	@Test
	public void totalsFollowTheCalendarPeriodsAndSumEverySport() throws Exception {
		// with(MONDAY) stays in the same ISO week, so mon is the first day of the week containing
		// today.
		LocalDate today = LocalDate.now(), mon = today.with(DayOfWeek.MONDAY);
		// Each date sits just inside or just outside a period edge: week start, the day before it,
		// next week, month start, the day before it, year start and the day before it. The last
		// two fall on today.
		LocalDate[] dates = { mon, mon.minusDays(1), mon.plusDays(7), today.withDayOfMonth(1),
				today.withDayOfMonth(1).minusDays(1), today.withDayOfYear(1), today.withDayOfYear(1).minusDays(1), today,
				today };
		// sport index, distance, seconds
		int[][] v = { { 0, 25, 2700 }, { 0, 50, 1800 }, { 0, 3200, 60 }, { 1, 100, 1200 }, { 1, 200, 2400 },
				{ 3, 400, 3600 }, { 3, 800, 7200 }, { 2, 1600, 3000 }, { 2, 5, 1500 } };
		String[] sportDis = { "swimdis", "bikedis", "rundis", "otherdis" }, sportTm = { "swimtm", "biketm", "runtm", "othertm" };
		// Indexed by period (week, month, year), then row (four sports, then total at 4), then
		// distance in hundredths or time in seconds.
		long[][][] sum = new long[3][5][2];
		for (int i = 0; i < dates.length; i++) {
			// Distance is kept in hundredths, so 3200 becomes "32.00" and 25 becomes "0.25".
			String dis = String.format(Locale.ROOT, "%d.%02d", v[i][1] / 100, v[i][1] % 100);
			// 2700 seconds becomes "00:45:00".
			String tm = String.format(Locale.ROOT, "%02d:%02d:%02d", v[i][2] / 3600, v[i][2] / 60 % 60, v[i][2] % 60);
			// The server's reply is checked to begin with "0,".
			assertTrue(post(Common.postDiary(), "userid", "5", "trainingdate", dates[i].format(D), "trainingttl", "d" + i,
					sportDis[v[i][0]], dis, sportTm[v[i][0]], tm).startsWith("0,"));
			LocalDate d = dates[i];
			// Week means Monday to Sunday, month means the same month of the same year, and year
			// means the same calendar year.
			boolean[] in = { !d.isBefore(mon) && !d.isAfter(mon.plusDays(6)),
					d.getYear() == today.getYear() && d.getMonth() == today.getMonth(), d.getYear() == today.getYear() };
			for (int p = 0; p < 3; p++) {
				if (in[p]) {
					// Each diary counts in its own sport and in the total row.
					for (int s : new int[] { v[i][0], 4 }) {
						sum[p][s][0] += v[i][1];
						sum[p][s][1] += v[i][2];
					}
				}
			}
		}
		Home home = home("5").get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.data);
		for (int p = 0; p < 3; p++) {
			StringBuilder sb = new StringBuilder();
			for (long[] s : sum[p]) {
				// Sums carry into the next unit. Swim seconds 2700 + 1800 = 4500 show as 01:15:00,
				// and 25 + 50 hundredths show as "00.75".
				sb.append(String.format(Locale.ROOT, "%02d.%02d %02d:%02d:%02d ", s[0] / 100, s[0] % 100, s[1] / 3600, s[1] / 60 % 60,
						s[1] % 60));
			}
			// Pages follow the period index: 0 week, 1 month, 2 year.
			pager.setCurrentItem(p);
			awaitEquals(sb.toString().trim(), () -> totals(home));
		}
	}

	@Test
	public void distanceAndTimePickersBuildTheirTextFromTheDigits() {
		// Five digits make three integer places and two decimals, so "10005" gives "100.05".
		String[][] cases = { { "00520", "5.20" }, { "01234", "12.34" }, { "10005", "100.05" }, { "00000", "0.00" },
				{ "90000", "900.00" } };
		for (String[] c : cases) {
			Select_distance s = launch(Select_distance.class);
			for (int i = 0; i < 5; i++) {
				NumberPicker np = (NumberPicker) s.findViewById(PICKERS[i]);
				int digit = c[0].charAt(i) - '0';
				// 9 is reached through the wrap below 0
				View button = np.getChildAt(digit == 9 ? 2 : 0);
				// Other digits take n clicks on "+". For 9, the button at child 2 is clicked once.
				for (int k = 0; k < (digit == 9 ? 1 : digit); k++) {
					button.performClick();
				}
			}
			click(s, R.id.btnOk);
			assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
			// The picker returns its text in the "select_distance" extra with RESULT_OK.
			assertEquals(c[1], shadowOf(s).getResultIntent().getStringExtra("select_distance"));
		}
		Select_tm tm = launch(Select_tm.class);
		// This sets 01:23:45, then the loop below pushes the last digit from 5 through 9 back to
		// 0.
		setDigits(tm, 0, 1, 2, 3, 4, 5);
		NumberPicker last = (NumberPicker) tm.findViewById(R.id.numberPicker6);
		for (int k = 0; k < 5; k++) {
			last.getChildAt(0).performClick(); // 5 + 5 wraps past 9 to 0
		}
		click(tm, R.id.btnOk);
		// The wrap changes only the last digit, so the result is 01:23:40.
		assertEquals("01:23:40", shadowOf(tm).getResultIntent().getStringExtra("select_tm"));

		Select_tm cancelled = launch(Select_tm.class);
		click(cancelled, R.id.btnCancel);
		// Cancel returns RESULT_CANCELED and no data intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
	}

	/** "count,path,path," → rows of four thumbnails; each opens the viewer on its full-size picture. */
	@Test
	public void thumbnailListIsParsedIntoRowsOfFourOpeningFullSizePictures() throws Exception {
		// A multipart body with a fixed boundary, sent three times as picture uploads to diary
		// 1004. The server answers "0" each time.
		String part = "--0xKhTmLbOuNdArY\r\nContent-Disposition: form-data; name=\"";
		for (int i = 0; i < 3; i++) {
			assertEquals("0", Common.connect(part + "trainingid\"\r\n\r\n1004\r\n" + part + "userid\"\r\n\r\n1\r\n" + part
					+ "uploadFile\"; filename=\"p.jpg\"\r\nContent-Type: image/jpg\r\n\r\nx\r\n--0xKhTmLbOuNdArY--\r\n",
					Common.imageup()).trim());
		}
		String reply = Common.doPost(Common.thumbnail(),
				List.of(new BasicNameValuePair("trainingid", "1004"), new BasicNameValuePair("userid", "1")));
		// The reply is a count followed by comma-separated paths, so paths[1] to paths[5] are the
		// five thumbnails.
		String[] paths = reply.split(",");
		assertEquals("5", paths[0]);

		loginAs("1", "Taro");
		MyDiaries m = openDiary("1004");
		LinearLayout gG = (LinearLayout) m.findViewById(R.id.gG);
		// Five thumbnails make a row of four and a row of one.
		awaitEquals(2, gG::getChildCount);
		assertEquals(4, ((ViewGroup) gG.getChildAt(0)).getChildCount());
		assertEquals(1, ((ViewGroup) gG.getChildAt(1)).getChildCount());

		((ViewGroup) gG.getChildAt(1)).getChildAt(0).performClick();
		Intent viewer = nextStarted();
		assertEquals(GallerySelect.class.getName(), viewer.getComponent().getClassName());
		// The fifth thumbnail opens the viewer at index 4, with all five full-size files.
		assertEquals(4, viewer.getIntExtra("position", -1));
		String[] files = viewer.getStringArrayExtra("arrayFile");
		assertEquals(5, files.length);
		// Each full-size URL is the server URL plus the thumbnail path, without its first three
		// characters and without "_sq_s".
		assertEquals(server.url() + paths[5].substring(3).replace("_sq_s", ""), files[4]);
		assertEquals(server.url() + paths[1].substring(3).replace("_sq_s", ""), files[0]);
	}

	@Test
	public void monthWithoutDiariesShowsNoData() {
		loginAs("1", "Taro");
		Training t = launch(Training.class);
		awaitEquals(5, () -> rows(t).size());
		// January 2001 has no diaries. An alert appears and the list keeps its current five rows.
		pickDate(t, R.id.btnSearch, LocalDate.of(2001, 1, 15));
		assertEquals(app().getString(R.string.no_data), latestAlertMessage());
		assertEquals(5, rows(t).size());
	}

	@Test
	public void emptyTitleIsRefusedAndNothingIsSent() throws Exception {
		loginAs("1", "Taro");
		MyDiaries m = openDiary("1001");
		awaitEquals("Morning run", () -> text(m, R.id.editTrainTitle));
		((EditText) m.findViewById(R.id.editTrainTitle)).setText("  ");
		((EditText) m.findViewById(R.id.editRunDis)).setText("99.00");
		click(m, R.id.btnRegist);
		assertEquals(app().getString(R.string.no_title), latestAlertMessage());
		// The run distance typed just before stays in the field.
		assertFalse(m.isFinishing()); // the entry stays to be corrected
		assertEquals("99.00", text(m, R.id.editRunDis));
		assertNull(ShadowToast.getTextOfLatestToast());
		// Reopening shows the stored title and run distance, so the refused save sent nothing.
		MyDiaries again = openDiary("1001");
		awaitEquals("Morning run 10.00", () -> text(again, R.id.editTrainTitle) + " " + text(again, R.id.editRunDis));

		loginAs("5", "Ken");
		PostDiaryActivity p = launch(PostDiaryActivity.class);
		((EditText) p.findViewById(R.id.editSwimDis)).setText("1.00");
		click(p, R.id.btnRegist);
		assertEquals(app().getString(R.string.no_title), latestAlertMessage());
		assertFalse(p.isFinishing());
		// User 5's history reply still starts with ["1", so the refused post added nothing there.
		assertTrue(post(Common.history(), "userid", "5", "firstsearchflg", "1").startsWith("[\"1\""));
	}
}
