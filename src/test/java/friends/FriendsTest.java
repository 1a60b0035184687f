/*
 * Robolectric tests for the friends screens. Each test logs in, launches a screen or follows into
 * the next one, taps views, and uses await for background loads. It then checks views, started
 * intents, preferences and shown alerts. Feed views are found by numeric ids built from diary and
 * comment numbers, and helpers climb from those views to rows and cells, so they depend on the
 * feed's view nesting. Fixture data in the inherited server object is read or changed by
 * reflection. Failing-network tests point the static Common.server at an unreachable port and
 * restore it in finally, so later tests are unaffected.
 */
package friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import common.Common;
import home.Home;
import jp.fenrevex.Comment;
import jp.fenrevex.Main;
import jp.fenrevex.MyDiaries;
import jp.fenrevex.R;
import jp.fenrevex.SendMessage;
import jp.fenrevex.Training;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImgUpl;
import slidingmenu.EditMenu;
import support.AppTest;
import support.PickedImage;

/** Friends hub, the friends' diary feed and its actions, friend list, profiles, search, invite. */
public class FriendsTest extends AppTest {

	private static FriendsDiariesMain hub() {
		// Logs in first because a hub with no stored id shows the no_id alert instead of the feed,
		// as feedLoadFailuresOfferLoginOrARetry checks.
		loginAs("1", "Yamada Taro");
		return launch(FriendsDiariesMain.class);
	}

	private static FriendsDiariesTab feed(FriendsDiariesMain hub) {
		// The feed is an embedded activity of the hub under the tag "diaries"; waiting for a first
		// row makes sure the first page has loaded before anything is tapped.
		FriendsDiariesTab tab = (FriendsDiariesTab) hub.getLocalActivityManager().getActivity("diaries");
		await(() -> rows(tab) > 0);
		return tab;
	}

	private static int rows(FriendsDiariesTab tab) {
		// One child of lLfD per diary, so paging and reloads show up as changes in this count.
		return ((ViewGroup) tab.findViewById(R.id.lLfD)).getChildCount();
	}

	/** Feed views carry ids built from the diary's bbsId: like label "1"+bbs, like text bbs, comment like "1"/"2"+bbs+no. */
	private static TextView v(Activity a, String id) {
		// parseInt turns the joined string back into a view id. For diary 1006 the like label is
		// "1"+"1006" = 11006 and its text is 1006. For comment 1 of that diary, the label is
		// 110061 and its text is 210061.
		return (TextView) a.findViewById(Integer.parseInt(id));
	}

	/** The row of like / comment / picture buttons of a diary. */
	private static ViewGroup actions(Activity tab, int bbs) {
		// The parent of the like label is the action row; the tests use its child 1 to open
		// Comment and its child 2 to add a picture.
		return (ViewGroup) v(tab, "1" + bbs).getParent();
	}

	private static ViewGroup cell(Activity tab, int bbs) {
		// One level above the action row is the diary cell. The tests click child 0 of its first
		// child for a friend's profile and child 2 of the same child for an own diary.
		return (ViewGroup) actions(tab, bbs).getParent();
	}

	private static ViewGroup commentColumn(Activity tab, int bbs, int no) {
		// Two levels above a comment's like label is the comment column; child 1 holds its text
		// and child 2 its picture gallery.
		return (ViewGroup) v(tab, "1" + bbs + no).getParent().getParent();
	}

	private static String commentText(Activity tab, int bbs, int no) {
		return ((TextView) commentColumn(tab, bbs, no).getChildAt(1)).getText().toString();
	}

	private static int commentPictures(Activity tab, int bbs, int no) {
		ViewGroup gallery = (ViewGroup) commentColumn(tab, bbs, no).getChildAt(2);
		// An empty gallery has no children; otherwise the pictures sit in its first child, so a
		// comment with one picture gives 1.
		return gallery.getChildCount() == 0 ? 0 : ((ViewGroup) gallery.getChildAt(0)).getChildCount();
	}

	/** Drags the list as a finger would: down from the top or up at the bottom, then lets go. */
	private static void pull(FriendsDiariesTab tab, boolean fromEnd) {
		shadowOf(Looper.getMainLooper()).idle(); // lays the list out after a change of mode or rows
		PullToRefreshScrollView ptr = (PullToRefreshScrollView) tab.findViewById(R.id.sV);
		ScrollView sv = ptr.getRefreshableView();
		// Moving to the very bottom (the content height) or top first places the list at the edge
		// the pull starts from.
		sv.scrollTo(0, fromEnd ? sv.getChildAt(0).getHeight() : 0);
		// dir is -1 for an upward drag at the end and +1 for a downward drag at the start. Twenty
		// moves of 20 px reach 400 px from the touch point, the same offset ACTION_UP is sent at.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f, dir = fromEnd ? -1 : 1;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dir * i * 20, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dir * 400, 0));
	}

	private static String nextClass() {
		// Used where only the opened screen matters, not its extras.
		return nextStarted().getComponent().getClassName();
	}

	@Test
	public void hubShowsTheFeedPagesItAndLeadsToTheFriendScreens() {
		loginAs("1", "Yamada Taro");
		// The notifications preference stored before launch is what the ic_noti check below
		// expects to see as VISIBLE.
		app().getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("notifications", true).commit();
		Home home = launch(Home.class);
		click(home, R.id.friends);
		FriendsDiariesMain hub = follow();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.ic_noti).getVisibility());
		FriendsDiariesTab tab = feed(hub);
		// own and friends' diaries, newest first, five at a time
		assertEquals(5, rows(tab));
		// A pull at the end loads the next page, taking the feed from 5 to 8 rows.
		pull(tab, true);
		await(() -> rows(tab) == 8);
		PullToRefreshScrollView ptr = (PullToRefreshScrollView) tab.findViewById(R.id.sV);
		// A second end pull finds no more rows. The tab's finish field turns true and the mode
		// drops to PULL_FROM_START, so the third end pull changes nothing and the count stays 8.
		pull(tab, true);
		await(() -> tab.finish && !ptr.isRefreshing());
		pull(tab, true);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
		assertEquals(8, rows(tab));
		// A pull from the start reloads only the first page (5 rows) and turns paging at the end
		// back on (Mode.BOTH).
		pull(tab, false);
		await(() -> rows(tab) == 5);
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());

		// own diary opens MyDiaries, a friend's avatar the profile, a thumbnail the viewer
		((ViewGroup) cell(tab, 1001).getChildAt(0)).getChildAt(2).performClick();
		Intent diary = nextStarted();
		assertEquals(MyDiaries.class.getName(), diary.getComponent().getClassName());
		assertEquals("1001", diary.getStringExtra("trainingId"));
		((ViewGroup) cell(tab, 1006).getChildAt(0)).getChildAt(0).performClick();
		Intent profile = nextStarted();
		assertEquals(IndividualFriendView.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("trainingId"));
		cell(tab, 1001).findViewById(1).performClick();
		Intent viewer = nextStarted();
		assertEquals(GallerySelect.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getStringArrayExtra("arrayFile")[0].endsWith("upload/1.jpg"));

		// Each hub button is checked right after its click, against the intent that click started.
		click(hub, R.id.friend_list_btn);
		assertEquals(ListFriendsMain.class.getName(), nextClass());
		click(hub, R.id.messages_btn);
		assertEquals(Messages.class.getName(), nextClass());
		click(hub, R.id.invite_btn);
		assertEquals(InviteFriend.class.getName(), nextClass());
		click(hub, R.id.team_settings_btn);
		assertEquals(TeamSettings.class.getName(), nextClass());
		((EditText) hub.findViewById(R.id.search_edit)).setText("Yuki");
		click(hub, R.id.search_btn);
		assertEquals("Yuki", nextStarted().getStringExtra("searchtxt"));
		// The teams tab is an embedded activity rather than a started intent, so it is read from
		// the LocalActivityManager.
		click(hub, R.id.tab_teams);
		assertTrue(hub.getLocalActivityManager().getActivity("teams") instanceof Team);
		// The diaries button starts Training and also finishes the hub.
		click(hub, R.id.diaries);
		assertEquals(Training.class.getName(), nextClass());
		assertTrue(hub.isFinishing());
	}

	@Test
	public void hubTabsReadInTheLanguageMainApplies() {
		loginAs("1", "Yamada Taro");
		// Goes through Main and Home for each language so the stored setting is applied before the
		// hub builds its texts; 0 gives the Japanese like label and 1 the English one.
		for (int language = 0; language < 2; language++) {
			app().getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE).edit().putInt("language", language).commit();
			launch(Main.class);
			Home home = follow();
			click(home, R.id.friends);
			assertEquals(language == 0 ? "いいね！" : "Like", like(feed(follow()), "11002"));
		}
	}

	/** The gallery picker's answer: a content row holding a picture file's path. */
	private static Intent picked() throws Exception {
		// The picture is an 8 by 8 jpg; ImgUpl later stores its path under select_pict in the TEMP
		// preferences, which the next test checks.
		return new Intent().setData(PickedImage.make(8, 8, "jpg"));
	}

	/**
	 * Types the text, taps send and returns whatever screen the send opened, typed by the caller's
	 * expected class.
	 */
	private static <T extends Activity> T send(Activity a, int editId, String typed, int sendId) {
		((EditText) a.findViewById(editId)).setText(typed);
		click(a, sendId);
		return follow();
	}

	@Test
	public void feedLikesCommentsEditsAndAddsAPictureWithAComment() throws Exception {
		FriendsDiariesTab tab = feed(hub());
		// 11002 is the like label of diary 1002, which starts with no likes.
		click(tab, 11002);
		assertEquals("\u266aYou like this", v(tab, "1002").getText().toString());
		actions(tab, 1008).getChildAt(1).performClick();
		Comment comment = follow();
		tab = feed((FriendsDiariesMain) send(comment, R.id.editComment, "Fast!", R.id.send));
		assertEquals("Fast!", commentText(tab, 1008, 1));
		// The like given before commenting survives the round trip; its label now reads
		// cancel_like.
		assertEquals(app().getString(R.string.cancel_like), v(tab, "11002").getText().toString());

		// own comment: EditMenu -> Comment with the text to change
		((ViewGroup) v(tab, "110061").getParent()).getChildAt(2).performClick();
		EditMenu menu = follow();
		click(menu, R.id.editcomm);
		comment = follow();
		// Editing starts from the stored comment text.
		assertEquals("Brave!", ((EditText) comment.findViewById(R.id.editComment)).getText().toString());
		tab = feed((FriendsDiariesMain) send(comment, R.id.editComment, "Braver!", R.id.send));
		assertEquals("Braver!", commentText(tab, 1006, 1));

		// picture button -> picker -> ImgUpl -> Comment -> ImgUpl -> upload -> back to the hub
		actions(tab, 1003).getChildAt(2).performClick();
		Intent pick = nextStarted();
		// The picker's answer is delivered to the tab as an OK result, which makes the tab open
		// ImgUpl.
		shadowOf(tab).receiveResult(pick, Activity.RESULT_OK, picked());
		ImgUpl upl = follow();
		assertEquals(PickedImage.path, app().getSharedPreferences("TEMP", Context.MODE_PRIVATE).getString("select_pict", ""));
		click(upl, R.id.comment);
		// Comment returns to ImgUpl, so the typed text goes up with the picture.
		upl = send(follow(), R.id.editComment, "Finish line", R.id.send);
		click(upl, R.id.btnUpload);
		Intent back = nextStarted();
		// The intent back to the feed carries the diary number as trainingId; launching it shows
		// the new comment with its one picture.
		assertEquals("1003", back.getStringExtra("trainingId"));
		tab = feed(launch(back));
		assertEquals("Finish line", commentText(tab, 1003, 1));
		assertEquals(1, commentPictures(tab, 1003, 1));
	}

	@Test
	public void pictureFromEditMenuJoinsTheOwnComment() throws Exception {
		// The picture from EditMenu joins own comment 1 of diary 1006 and keeps its text "Brave!";
		// comment 2 of the same diary still shows one picture.
		FriendsDiariesTab tab = feed(hub());
		((ViewGroup) v(tab, "110061").getParent()).getChildAt(2).performClick();
		EditMenu menu = follow();
		click(menu, R.id.editpics);
		shadowOf(menu).receiveResult(nextStarted(), Activity.RESULT_OK, picked());
		ImgUpl upl = follow();
		click(upl, R.id.btnUpload);
		tab = feed(follow());
		assertEquals("Brave!", commentText(tab, 1006, 1));
		assertEquals(1, commentPictures(tab, 1006, 1));
		assertEquals(1, commentPictures(tab, 1006, 2));
	}

	private static String like(Activity tab, String id) {
		return v(tab, id).getText().toString();
	}

	@Test
	public void likeTextsFollowTheTapsAndTheServerKeepsThem() {
		FriendsDiariesTab tab = feed(hub());
		// a friend's like: "name likes this" -> "you and 1 other" -> back to the name
		assertEquals("\u266aSuzuki Hanako likes this", like(tab, "1001"));
		click(tab, 11001);
		assertEquals("\u266aYou and 1 other like this", like(tab, "1001"));
		click(tab, 11001);
		// The locally built text after an unlike says "like this", unlike the server's "likes
		// this" at the start; the reload at the end brings the server form back.
		assertEquals("\u266aSuzuki Hanako like this", like(tab, "1001"));
		// own like with one more: unliking leaves the other liker's name
		assertEquals("\u266aYou and 1 more person like this", like(tab, "1006"));
		click(tab, 11006);
		assertEquals("\u266aSato Jiro like this", like(tab, "1006"));
		// no likes: the row shows only while there is a text
		assertEquals(View.GONE, ((View) v(tab, "1002").getParent()).getVisibility());
		click(tab, 11002);
		assertEquals("\u266aYou like this", like(tab, "1002"));
		assertEquals(View.VISIBLE, ((View) v(tab, "1002").getParent()).getVisibility());
		click(tab, 11002);
		assertEquals("", like(tab, "1002"));
		assertEquals(View.GONE, ((View) v(tab, "1002").getParent()).getVisibility());
		// comment likes count everyone: own only like removed, then given back; two others plus one
		assertEquals("\u266a1 person like this", like(tab, "210011"));
		click(tab, 110011);
		assertEquals("", like(tab, "210011"));
		click(tab, 110011);
		// A given-back like reads "1 people", while the server's text at the start was "1 person";
		// the reload below shows "1 person" again.
		assertEquals("\u266a1 people like this", like(tab, "210011"));
		assertEquals("\u266a2 people like this", like(tab, "210061"));
		click(tab, 110061);
		assertEquals("\u266a3 people like this", like(tab, "210061"));

		// A pull from the start reloads from the server, and every like and unlike made above is
		// still in effect.
		pull(tab, false);
		await(() -> v(tab, "1006") != null && like(tab, "1006").equals("\u266aSato Jiro likes this"));
		assertEquals("\u266aSuzuki Hanako likes this", like(tab, "1001"));
		assertEquals("", like(tab, "1002"));
		assertEquals("\u266a1 person like this", like(tab, "210011"));
		assertEquals("\u266a3 people like this", like(tab, "210061"));
	}

	@Test
	public void failedCommentLikeRestoresItsOwnText() {
		FriendsDiariesTab tab = feed(hub());
		String server = Common.server;
		// Port 1 on the local host refuses connections, so the like request fails; finally puts
		// back the shared static address for later tests.
		Common.server = "http://127.0.0.1:1/";
		try {
			click(tab, 110061);
			await(() -> alerts().contains(app().getString(R.string.error_sending)));
		} finally {
			Common.server = server;
		}
		// After the failure, the comment like text is back to its earlier value and the diary's
		// own like text is untouched.
		assertEquals("\u266a2 people like this", like(tab, "210061"));
		assertEquals("\u266aYou and 1 more person like this", like(tab, "1006"));
	}

	private static ListView list(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		// Lists get their adapter only after a background load, so callers wait for it before
		// reading rows.
		await(() -> list.getAdapter() != null);
		return list;
	}

	private static View row(ListView list, int i) {
		// Passing no recycled view makes getView build a fresh row, so checks see exactly what it
		// binds for position i.
		return list.getAdapter().getView(i, null, list);
	}

	private static void tap(ListView list, int i) {
		list.performItemClick(row(list, i), i, i);
	}

	@Test
	public void friendListKeepsItsModeAfterTheComposePicker() {
		click(hub(), R.id.friend_list_btn);
		ActivityController<ListFriendsMain> first = Robolectric.buildActivity(ListFriendsMain.class, nextStarted()).setup();
		ListView list = list(first.get(), R.id.list);
		first.pause();
		click(launch(Messages.class), R.id.compose_btn);
		list((ListFriendsMain) follow(), R.id.list);
		first.resume();
		tap(list, 0);
		assertEquals(IndividualFriendView.class.getName(), nextClass());
	}

	@Test
	public void friendListAndSearchLeadToProfilesCommonFriendsAndInvites() {
		FriendsDiariesMain hub = hub();
		click(hub, R.id.friend_list_btn);
		ListFriendsMain friends = follow();
		ListView list = list(friends, R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Sato", text(row(list, 0), R.id.surname_friend));
		assertEquals("1", text(row(list, 0), R.id.relation));
		tap(list, 0);
		IndividualFriendView sato = follow();
		await(() -> text(sato, R.id.surname_txt).equals("Sato"));
		assertEquals("", text(sato, R.id.sex_txt));
		assertEquals("1978/12/24", text(sato, R.id.dob_txt));
		assertEquals("Lake Swimmers\r\n", text(sato, R.id.team_txt));
		click(sato, R.id.message_btn);
		Intent message = nextStarted();
		assertEquals(SendMessage.class.getName(), message.getComponent().getClassName());
		assertEquals("3", message.getStringExtra("friendid"));
		// SendMessage gets friend id 3 and source 1 from the profile's message button.
		assertEquals(1, message.getIntExtra("source", 0));

		((EditText) hub.findViewById(R.id.search_edit)).setText("Yuki");
		click(hub, R.id.search_btn);
		FriendsSearchResult result = follow();
		ListView found = list(result, R.id.list_search_result);
		assertEquals("1", text(result, R.id.num_result));
		tap(found, 0);
		IndividualFriendView yuki = follow();
		await(() -> text(yuki, R.id.surname_txt).equals("Tanaka"));
		// For the searched user the message button is gone and the prefecture and about fields are
		// empty.
		assertEquals(View.GONE, yuki.findViewById(R.id.message_btn).getVisibility());
		assertEquals("", text(yuki, R.id.prefecture_txt));
		assertEquals("", text(yuki, R.id.about_txt));
		assertEquals("Mountain Trail\r\n", text(yuki, R.id.team_txt));
		// The relation cell of a search row opens ListFriendsMain with the common friends: here
		// only Suzuki, whose relation icon is invisible.
		row(found, 0).findViewById(R.id.table_relation_search).performClick();
		ListFriendsMain common = follow();
		ListView shared = list(common, R.id.list);
		assertEquals(1, shared.getAdapter().getCount());
		assertEquals("Suzuki", text(row(shared, 0), R.id.surname_friend));
		assertEquals(View.INVISIBLE, row(shared, 0).findViewById(R.id.relation_friends).getVisibility());

		click(hub, R.id.invite_btn);
		InviteFriend invite = follow();
		((EditText) invite.findViewById(R.id.email_txt)).setText("coach@example.org");
		click(invite, R.id.send_btn);
		// An address no user has gets the invite_sent alert.
		assertEquals(app().getString(R.string.invite_sent), latestAlertMessage());
	}

	@Test
	public void namesWithMarkupShowInTheFriendListSearchAndCommonFriends() {
		Map<Integer, Object> users = ReflectionHelpers.getField(server, "users");
		// Fixture user 2's surname is changed by reflection to contain & and < >, and each list
		// below must show it exactly as stored.
		ReflectionHelpers.setField(users.get(2), "sur", "Suzuki & <Co>");
		FriendsDiariesMain hub = hub();
		click(hub, R.id.friend_list_btn);
		ListView list = list(follow(), R.id.list);
		assertEquals("Suzuki & <Co>", text(row(list, 1), R.id.surname_friend));

		((EditText) hub.findViewById(R.id.search_edit)).setText("Suzuki");
		click(hub, R.id.search_btn);
		ListView found = list(follow(), R.id.list_search_result);
		assertEquals("Suzuki & <Co>", text(row(found, 0), R.id.surname_friend));

		((EditText) hub.findViewById(R.id.search_edit)).setText("Yuki");
		click(hub, R.id.search_btn);
		row(list(follow(), R.id.list_search_result), 0).findViewById(R.id.table_relation_search).performClick();
		ListView shared = list(follow(), R.id.list);
		assertEquals("Suzuki & <Co>", text(row(shared, 0), R.id.surname_friend));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void searchRowsHidePrivateFieldsRestoreMarkupAndOpenCommonFriendsOnlyWhenThereAreSome() {
		FriendsDiariesMain hub = hub();
		((EditText) hub.findViewById(R.id.search_edit)).setText("i");
		click(hub, R.id.search_btn);
		FriendsSearchResult result = follow();
		ListView list = list(result, R.id.list_search_result);
		// The query "i" matches four users. Row 1 keeps the & in its about text, while row 2 shows
		// an empty prefecture and about and no star.
		assertEquals("4", text(result, R.id.num_result));
		View hanako = row(list, 0);
		assertEquals(View.VISIBLE, hanako.findViewById(R.id.ic_star_yellow).getVisibility());
		assertEquals("Cyclist & coffee lover", text(row(list, 1), R.id.about_txt));
		View yuki = row(list, 2);
		assertEquals("", text(yuki, R.id.prefecture));
		assertEquals("", text(yuki, R.id.about_txt));
		assertEquals(View.INVISIBLE, yuki.findViewById(R.id.ic_star_yellow).getVisibility());
		// a row recycled for a user with no common friends loses the previous user's link
		View ken = list.getAdapter().getView(3, hanako, list);
		assertEquals("0", text(ken, R.id.relation));
		// A recycled row whose relation is "0" must have no click listener left on its relation
		// cell.
		assertFalse(ken.findViewById(R.id.table_relation_search).hasOnClickListeners());
	}

	/** Messages of the alerts shown so far (progress dialogs left out). */
	private static List<String> alerts() {
		// ProgressDialog extends AlertDialog, so it is left out explicitly; String.valueOf turns a
		// missing message into "null", so the list never holds null.
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}
		return messages;
	}

	@Test
	public void invitingAnExistingUserOrNoAddressIsRefused() {
		loginAs("1", "Yamada Taro");
		InviteFriend invite = launch(InviteFriend.class);
		((EditText) invite.findViewById(R.id.email2_txt)).setText("JIRO@example.com");
		click(invite, R.id.send_btn);
		await(() -> alerts().contains(app().getString(R.string.user_exist)));
		((EditText) invite.findViewById(R.id.email2_txt)).setText("no address");
		// Counting before the second send limits the check to alerts raised by it, each of which
		// must be error_sending.
		int before = alerts().size();
		click(invite, R.id.send_btn);
		await(() -> alerts().size() > before);
		assertTrue(alerts().subList(before, alerts().size()).stream().allMatch(m -> m.equals(app().getString(R.string.error_sending))));
		assertFalse(alerts().contains(app().getString(R.string.invite_sent)));
	}

	@Test
	public void anInviteWhoseScreenWasLeftBeforeTheReplyShowsNothing() {
		loginAs("1", "Yamada Taro");
		InviteFriend invite = launch(InviteFriend.class);
		((EditText) invite.findViewById(R.id.email_txt)).setText("coach@example.org");
		click(invite, R.id.send_btn);
		// The screen is finished before the reply. The test waits until the server holds the
		// invite and settle lets the reply be handled, then expects no alert at all.
		invite.finish();
		List<String[]> invites = ReflectionHelpers.getField(server, "invites");
		await(() -> !invites.isEmpty());
		settle();
		assertEquals(new ArrayList<String>(), alerts());
	}

	private static void pressOk(String message) {
		// Waits for the alert, then presses OK on each alert with that message that is still
		// showing.
		await(() -> alerts().contains(message));
		for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
	}

	@Test
	public void feedLoadFailuresOfferLoginOrARetry() {
		// With no login stored, the hub shows no_id, and its OK opens Login.
		launch(FriendsDiariesMain.class);
		pressOk(app().getString(R.string.no_id));
		assertEquals(jp.fenrevex.login.Login.class.getName(), nextClass());

		String server = Common.server;
		Common.server = "http://127.0.0.1:1/";
		FriendsDiariesTab tab;
		try {
			tab = (FriendsDiariesTab) hub().getLocalActivityManager().getActivity("diaries");
			await(() -> alerts().contains(app().getString(R.string.data_error)));
		} finally {
			Common.server = server;
		}
		// The failed load leaves the feed empty; OK on data_error, pressed after the address is
		// restored, loads the first page of five rows.
		assertEquals(0, rows(tab));
		pressOk(app().getString(R.string.data_error));
		await(() -> rows(tab) == 5);
	}
}
